/*
 * Stand-in for the Wikimedia hosts that RetroFiles.publicImage and publicMetadata reach, which
 * these machines cannot: one HTTPS server on 127.0.0.1:443 for upload.wikimedia.org,
 * www.wikidata.org and commons.wikimedia.org (the JVM finds it through -Djdk.net.hosts.file and
 * trusts its self-signed certificate through -Djavax.net.ssl.trustStore, both made at build time
 * by build/resources.sh). upload.wikimedia.org serves the image files under stubs/wikimedia/upload;
 * /w/api.php answers wbsearchentities, wbgetentities and query with imageinfo, computed from the
 * request and from stubs/wikimedia/data.json (a few entities, and file titles with their paths).
 */
package br.com.torravo.retro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class WikimediaServer {
  private final HttpsServer server;
  private final File folder;
  private final JSONObject data;

  /** Starts serving {@code folder} (stubs/wikimedia) with the key store made at build time. */
  public static WikimediaServer start(File folder, File keyStore) throws Exception {
    return new WikimediaServer(folder, keyStore);
  }

  private WikimediaServer(File folder, File keyStore) throws Exception {
    this.folder = folder;
    data = new JSONObject(new String(Files.readAllBytes(new File(folder, "data.json").toPath()), StandardCharsets.UTF_8));
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(keyStore)) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
      String path = exchange.getRequestURI().getPath();
      if (host.equals("upload.wikimedia.org")) {
        File image = new File(new File(folder, "upload"), path).getCanonicalFile();
        String mime = mimeOf(image.getName());
        if (!image.toPath().startsWith(new File(folder, "upload").getCanonicalPath()) || !image.isFile() || mime == null) {
          send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else {
          send(exchange, 200, mime, Files.readAllBytes(image.toPath()));
        }
        return;
      }
      Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
      JSONObject answer;
      if (!path.equals("/w/api.php")) {
        answer = null;
      } else if (host.equals("www.wikidata.org") && "wbsearchentities".equals(query.get("action"))) {
        answer = search(query);
      } else if (host.equals("www.wikidata.org") && "wbgetentities".equals(query.get("action"))) {
        answer = entities(query);
      } else if (host.equals("commons.wikimedia.org") && "query".equals(query.get("action"))) {
        answer = imageInfo(query);
      } else {
        answer = new JSONObject().put("error", new JSONObject().put("code", "badvalue").put("info", "Unrecognized action."));
      }
      if (answer == null) send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
      else send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception error) {
      send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
    }
  }

  private JSONObject search(Map<String, String> query) throws Exception {
    String text = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
    String language = query.getOrDefault("language", "en");
    int limit = Integer.parseInt(query.getOrDefault("limit", "7"));
    JSONArray found = new JSONArray();
    JSONArray entities = data.getJSONArray("entities");
    for (int index = 0; index < entities.length() && found.length() < limit; index++) {
      JSONObject entity = entities.getJSONObject(index);
      String label = entity.getJSONObject("labels").optString(language, "");
      if (text.isEmpty() || !label.toLowerCase(Locale.ROOT).contains(text)) continue;
      found.put(new JSONObject()
        .put("id", entity.getString("id"))
        .put("concepturi", "http://www.wikidata.org/entity/" + entity.getString("id"))
        .put("label", label)
        .put("description", entity.getJSONObject("descriptions").optString(language, "")));
    }
    return new JSONObject()
      .put("searchinfo", new JSONObject().put("search", query.getOrDefault("search", "")))
      .put("search", found)
      .put("success", 1);
  }

  private JSONObject entities(Map<String, String> query) throws Exception {
    List<String> ids = Arrays.asList(query.getOrDefault("ids", "").split("\\|"));
    List<String> props = Arrays.asList(query.getOrDefault("props", "labels|descriptions|claims").split("\\|"));
    List<String> languages = query.containsKey("languages") ? Arrays.asList(query.get("languages").split("\\|")) : null;
    JSONObject out = new JSONObject();
    JSONArray entities = data.getJSONArray("entities");
    for (String id : ids) {
      JSONObject entity = null;
      for (int index = 0; index < entities.length(); index++) {
        if (entities.getJSONObject(index).getString("id").equals(id)) entity = entities.getJSONObject(index);
      }
      if (entity == null) {
        out.put(id, new JSONObject().put("id", id).put("missing", ""));
        continue;
      }
      JSONObject item = new JSONObject().put("type", "item").put("id", id);
      for (String prop : new String[] { "labels", "descriptions" }) {
        if (!props.contains(prop)) continue;
        JSONObject values = new JSONObject();
        JSONObject source = entity.getJSONObject(prop);
        for (java.util.Iterator<String> names = source.keys(); names.hasNext();) {
          String language = names.next();
          if (languages != null && !languages.contains(language)) continue;
          values.put(language, new JSONObject().put("language", language).put("value", source.getString(language)));
        }
        item.put(prop, values);
      }
      // Only a P18 image statement is ever built, from the entity's "image" field. Wikidata
      // returns every statement an item has, with ids, qualifiers and references, so code that
      // reads any other property or statement field finds nothing here.
      if (props.contains("claims")) {
        JSONObject claims = new JSONObject();
        if (entity.has("image")) {
          JSONObject snak = new JSONObject().put("snaktype", "value").put("property", "P18").put("datatype", "commonsMedia")
            .put("datavalue", new JSONObject().put("value", entity.getString("image")).put("type", "string"));
          claims.put("P18", new JSONArray().put(new JSONObject().put("mainsnak", snak).put("type", "statement").put("rank", "normal")));
        }
        item.put("claims", claims);
      }
      out.put(id, item);
    }
    return new JSONObject().put("entities", out).put("success", 1);
  }

  private JSONObject imageInfo(Map<String, String> query) throws Exception {
    JSONObject pages = new JSONObject();
    // The default asks for timestamp and user, as the real API does, but this stub never writes
    // either field. Only url, size and mime are answered.
    List<String> iiprop = Arrays.asList(query.getOrDefault("iiprop", "timestamp|user").split("\\|"));
    int missing = -1;
    for (String title : query.getOrDefault("titles", "").split("\\|")) {
      String name = title.replaceFirst("^(?i)file:", "").replace('_', ' ');
      String path = data.getJSONObject("files").optString(name, null);
      JSONObject page = new JSONObject().put("ns", 6).put("title", "File:" + name);
      // Without prop=imageinfo, every title is reported as missing, even files listed in
      // data.json. The real API still lists an existing page, just without imageinfo.
      if (path == null || !"imageinfo".equals(query.get("prop"))) {
        pages.put(String.valueOf(missing--), page.put("missing", "").put("imagerepository", ""));
        continue;
      }
      File image = new File(new File(folder, "upload"), path);
      String url = "https://upload.wikimedia.org/" + path;
      JSONObject info = new JSONObject();
      java.awt.image.BufferedImage pixels = ImageIO.read(image);
      if (iiprop.contains("url")) {
        info.put("url", url).put("descriptionurl", "https://commons.wikimedia.org/wiki/File:" + name.replace(' ', '_'));
        // No larger thumbnail than the file: the file itself stands for it.
        if (query.containsKey("iiurlwidth")) {
          info.put("thumburl", url).put("thumbwidth", Math.min(pixels.getWidth(), Integer.parseInt(query.get("iiurlwidth"))));
        }
      }
      if (iiprop.contains("size")) {
        info.put("size", image.length()).put("width", pixels.getWidth()).put("height", pixels.getHeight());
      }
      if (iiprop.contains("mime")) info.put("mime", mimeOf(image.getName()));
      page.put("imagerepository", "local").put("imageinfo", new JSONArray().put(info));
      // The page key is the absolute hash of the file path, not the file's real Commons page id,
      // so ids differ from Commons. Two paths with the same hash would also overwrite each other's
      // entry.
      pages.put(String.valueOf(Math.abs(path.hashCode())), page);
    }
    return new JSONObject().put("batchcomplete", "").put("query", new JSONObject().put("pages", pages));
  }

  private static Map<String, String> parameters(String raw) throws Exception {
    Map<String, String> values = new HashMap<>();
    if (raw == null) return values;
    for (String pair : raw.split("&")) {
      int equals = pair.indexOf('=');
      if (equals < 0) continue;
      values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
    }
    return values;
  }

  private static String mimeOf(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    if (lower.endsWith(".png")) return "image/png";
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
    if (lower.endsWith(".webp")) return "image/webp";
    return null;
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }
}
