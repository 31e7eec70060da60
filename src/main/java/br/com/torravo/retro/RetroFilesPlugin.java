/*
 * Exposes a Capacitor plugin that lets the web layer pick and rescan a ROM folder through the
 * Storage Access Framework, fetch images and JSON from a few Wikimedia hosts, read sidecar images,
 * check stored content URIs, export and import catalog JSON, and open external emulator apps.
 * Methods that show a system picker start an activity, and the work finishes in a matching
 * @ActivityCallback, which resolves {cancelled:true} when the user backs out. Folder walks,
 * network requests and stream reads and writes all run on one single-thread executor, so these
 * jobs queue and run one at a time, each resolving or rejecting its own PluginCall from that
 * thread. The chosen folder URI is kept in the "retro_import" preferences under "rom_tree", where
 * lastRomFolder and rescanRomFolder read it back.
 */
package br.com.torravo.retro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "RetroFiles")
public class RetroFilesPlugin extends Plugin {
  /**
   * Extensions are stored lower-case without the dot and are matched against the text after a file
   * name's last dot. "md" is also in SIDE_ASSETS, which scanTree checks first, so .md files are
   * reported as assets and never as games.
   */
  private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
    "cue", "chd", "bin", "iso", "pbp", "cso", "z64", "n64", "v64", "nds", "dsi",
    "3ds", "cia", "cxi", "gba", "gbc", "gb", "sfc", "smc", "nes", "fds", "md",
    "gen", "smd", "gg", "sms", "32x", "gdi", "cdi", "gcm", "rvz", "wbfs",
    "wud", "wux", "xci", "nsp", "nsz", "xcz", "nro", "vpk", "xiso", "a26",
    "a52", "a78", "lnx", "j64", "jag", "ngp", "ngc", "pce", "sgx", "ws", "wsc",
    "d64", "adf", "hdf", "z80", "tzx", "dsk", "rom", "img", "m3u", "ccd", "zip", "7z"
  ));
  /**
   * Extensions that scanTree reports as sidecar assets rather than games; this set is checked
   * before EXTENSIONS.
   */
  private static final Set<String> SIDE_ASSETS = new HashSet<>(Arrays.asList(
    "jpg", "jpeg", "png", "webp", "pdf", "txt", "nfo", "md"
  ));
  /**
   * Caps both the number of directories scanTree visits and the length of its pending queue;
   * reaching it marks the scan as truncated.
   */
  private static final int MAX_DIRECTORIES = 450;
  /**
   * Caps the number of game records one scan returns; reaching it ends the walk and marks the
   * result truncated.
   */
  private static final int MAX_GAMES = 3000;

  /**
   * A single thread means a slow download delays any scan or file read queued after it, because
   * jobs run strictly in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  /**
   * The bridge calls this when the activity is destroyed; queued tasks still finish, then the
   * thread ends instead of outliving this plugin instance.
   */
  @Override
  protected void handleOnDestroy() {
    worker.shutdown();
  }

  /**
   * Opens the system folder picker; the persistable flag lets folderSelected keep read access
   * after the app restarts.
   */
  @PluginMethod
  public void pickRomFolder(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(
      Intent.FLAG_GRANT_READ_URI_PERMISSION |
      Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
    );
    // The string must match the callback method's name exactly, so renaming folderSelected means
    // changing it here too.
    startActivityForResult(call, intent, "folderSelected");
  }

  /**
   * Keeps a long-lived read grant on the chosen tree, stores its URI, then scans it and resolves
   * this same call with the scan result.
   */
  @ActivityCallback
  private void folderSelected(PluginCall call, ActivityResult result) {
    // The callback can arrive with no saved call; there is nothing to resolve then.
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      JSObject cancelled = new JSObject();
      cancelled.put("cancelled", true);
      call.resolve(cancelled);
      return;
    }

    Uri tree = result.getData().getData();
    try {
      // Throws SecurityException when the provider offers no persistable grant; the URI is not
      // stored in that case, so lastRomFolder keeps its previous answer.
      getContext().getContentResolver().takePersistableUriPermission(
        tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      );
    } catch (SecurityException error) {
      call.reject("Não foi possível manter acesso à pasta. Escolha outra pasta.");
      return;
    }

    // Stored only after the grant was taken, so the URI later found here has a matching entry in
    // getPersistedUriPermissions. apply() writes in the background.
    getContext()
      .getSharedPreferences("retro_import", Context.MODE_PRIVATE)
      .edit()
      .putString("rom_tree", tree.toString())
      .apply();

    scanTree(call, tree);
  }

  /**
   * Reports folder state without scanning: configured means a non-empty stored URI, permitted
   * means a persisted read grant whose URI equals it. Example: a stored URI whose grant was
   * released gives available false, configured true, permission "revoked".
   */
  @PluginMethod
  public void lastRomFolder(PluginCall call) {
    String raw = getContext()
      .getSharedPreferences("retro_import", Context.MODE_PRIVATE)
      .getString("rom_tree", null);
    boolean configured = raw != null && !raw.isEmpty();
    boolean permitted = false;
    if (configured) {
      try {
        Uri stored = Uri.parse(raw);
        // Compares parsed Uri objects, so the stored string must round-trip to the same URI the
        // grant was taken on.
        for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
          if (permission.getUri().equals(stored) && permission.isReadPermission()) {
            permitted = true;
            break;
          }
        }
      } catch (Exception ignored) {
        // Any failure while parsing or listing grants is reported as "revoked" rather than
        // rejecting the call.
        permitted = false;
      }
    }

    JSObject answer = new JSObject();
    answer.put("available", configured && permitted);
    answer.put("configured", configured);
    answer.put("permission", !configured ? "not_configured" : (permitted ? "granted" : "revoked"));
    call.resolve(answer);
  }

  /**
   * Same grant check as lastRomFolder, but it rejects instead of reporting and then rescans the
   * stored tree without showing a picker.
   */
  @PluginMethod
  public void rescanRomFolder(PluginCall call) {
    SharedPreferences prefs = getContext().getSharedPreferences("retro_import", Context.MODE_PRIVATE);
    String raw = prefs.getString("rom_tree", null);
    if (raw == null || raw.isEmpty()) {
      call.reject("Escolha primeiro uma pasta de ROMs.");
      return;
    }
    Uri tree = Uri.parse(raw);
    boolean persistedReadPermission = false;
    for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
      if (permission.getUri().equals(tree) && permission.isReadPermission()) {
        persistedReadPermission = true;
        break;
      }
    }
    if (!persistedReadPermission) {
      call.reject("Permissão da pasta anterior não está mais disponível. Escolha novamente.");
      return;
    }
    scanTree(call, tree);
  }

  @PluginMethod
  public void publicImage(PluginCall call) {
    String rawUrl = call.getString("url", "");
    try {
      // Length is checked before parsing; a malformed URL throws here too and lands in the outer
      // catch as "Imagem pública inválida".
      if (rawUrl.length() > 1400) throw new IllegalArgumentException("URL muito grande.");
      URL url = new URL(rawUrl);
      if (!"https".equals(url.getProtocol()) ||
          !"upload.wikimedia.org".equals(url.getHost()) ||
          !url.getPath().toLowerCase(Locale.ROOT).matches(".*\\.(?:jpg|jpeg|png|webp)") ||
          url.getUserInfo() != null) {
        throw new IllegalArgumentException("Fonte de imagem não autorizada.");
      }

      worker.execute(() -> {
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) url.openConnection();
          connection.setConnectTimeout(8500);
          connection.setReadTimeout(13000);
          // Redirects are not followed, so a 3xx reply ends as "HTTP 3xx" below instead of loading
          // bytes from another host.
          connection.setInstanceFollowRedirects(false);
          connection.setRequestProperty("User-Agent", "GameShelf/0.3.11 (https://gameshelf.example)");
          int status = connection.getResponseCode();
          if (status != 200) throw new IOException("HTTP " + status);
          String mime = connection.getContentType();
          if (mime == null) throw new IOException("Formato desconhecido.");
          // Drops parameters, e.g. "image/jpeg; charset=binary" becomes "image/jpeg" before the
          // allow-list check.
          mime = mime.split(";")[0].trim();
          if (!"image/png".equals(mime) && !"image/jpeg".equals(mime) && !"image/webp".equals(mime)) {
            throw new IOException("Formato não permitido.");
          }
          // A missing length header gives -1 and passes this check; the read loop enforces the
          // same 10 MiB limit on the bytes actually received.
          long declared = connection.getContentLengthLong();
          if (declared > 10485760) throw new IOException("Imagem maior que 10 MB.");
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          long total = 0;
          try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
              // Counted before writing, so the chunk that crosses 10485761 bytes aborts the whole
              // download and nothing partial is returned.
              total += read;
              if (total > 10485760) throw new IOException("Imagem maior que 10 MB.");
              bytes.write(buffer, 0, read);
            }
          }
          if (bytes.size() == 0) throw new IOException("Imagem vazia.");
          JSObject answer = new JSObject();
          answer.put("mime", mime);
          // NO_WRAP produces one base64 line with no newlines, ready to embed in a data URL.
          answer.put("base64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
          call.resolve(answer);
        } catch (Exception error) {
          call.reject("Falha ao ler imagem pública: " + error.getMessage());
        } finally {
          if (connection != null) connection.disconnect();
        }
      });
    } catch (Exception error) {
      call.reject("Imagem pública inválida: " + error.getMessage());
    }
  }

  @PluginMethod
  public void publicMetadata(PluginCall call) {
    String provider = call.getString("provider", "");
    JSObject raw = call.getObject("params");
    // The size cap is measured on the serialized params object, not on the final URL.
    if (raw == null || raw.toString().length() > 1600) {
      call.reject("Parâmetros de consulta inválidos.");
      return;
    }
    // A missing action becomes "" and falls through to the rejecting branch.
    String action = raw.optString("action", "");
    Set<String> allowed;
    String endpoint = null;
    if ("wikidata".equals(provider) && "wbsearchentities".equals(action)) {
      allowed = new HashSet<>(Arrays.asList(
        "action", "search", "language", "uselang", "limit"
      ));
      endpoint = "https://www.wikidata.org/w/api.php";
    } else if ("wikidata".equals(provider) && "wbgetentities".equals(action)) {
      allowed = new HashSet<>(Arrays.asList(
        "action", "ids", "props", "languages"
      ));
      endpoint = "https://www.wikidata.org/w/api.php";
    } else if ("commons".equals(provider) && "query".equals(action)) {
      allowed = new HashSet<>(Arrays.asList(
        "action", "titles", "prop", "iiprop", "iiurlwidth"
      ));
      endpoint = "https://commons.wikimedia.org/w/api.php";
    } else {
      call.reject("Fonte ou ação online não autorizada.");
      return;
    }

    try {
      // format and origin are always added; a params key named "format" or "origin" is rejected,
      // because no allow-list contains it.
      StringBuilder query = new StringBuilder(endpoint + "?format=json&origin=*");
      Iterator<String> iterator = raw.keys();
      while (iterator.hasNext()) {
        String name = iterator.next();
        if (!allowed.contains(name)) throw new IllegalArgumentException("Parâmetro não autorizado.");
        Object value = raw.opt(name);
        // Booleans, null, nested objects and arrays are rejected; numbers are sent in their
        // String.valueOf form, e.g. limit 5 becomes "5".
        if (!(value instanceof String) && !(value instanceof Number)) {
          throw new IllegalArgumentException("Valor não autorizado.");
        }
        query
          .append("&")
          .append(URLEncoder.encode(name, "UTF-8"))
          .append("=")
          .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
      }
      String address = query.toString();
      worker.execute(() -> {
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) new URL(address).openConnection();
          connection.setConnectTimeout(8500);
          connection.setReadTimeout(11000);
          connection.setRequestProperty("Accept", "application/json");
          connection.setRequestProperty("User-Agent", "GameShelf/0.3.11 (https://gameshelf.example)");
          if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
          }
          long declared = connection.getContentLengthLong();
          // Same two-stage cap as publicImage: the declared length first, then the running byte
          // count.
          if (declared > 550000) throw new IOException("Resposta muito grande.");
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          long total = 0;
          try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
              total += read;
              if (total > 550000) throw new IOException("Resposta muito grande.");
              bytes.write(buffer, 0, read);
            }
          }
          JSObject answer = new JSObject();
          // The body must parse as a JSON object; an array or invalid text throws JSONException
          // and becomes a "Consulta pública indisponível" rejection.
          answer.put("data", new JSONObject(bytes.toString("UTF-8")));
          call.resolve(answer);
        } catch (Exception error) {
          call.reject("Consulta pública indisponível: " + error.getMessage());
        } finally {
          if (connection != null) connection.disconnect();
        }
      });
    } catch (Exception error) {
      call.reject("Parâmetros inválidos: " + error.getMessage());
    }
  }

  /**
   * Resolves as soon as the settings screen starts, not when the user returns from it.
   */
  @PluginMethod
  public void openBluetoothSettings(PluginCall call) {
    try {
      Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
      getActivity().startActivity(intent);
      JSObject answer = new JSObject();
      answer.put("ok", true);
      call.resolve(answer);
    } catch (ActivityNotFoundException | SecurityException error) {
      call.reject("Configurações de Bluetooth indisponíveis neste aparelho.");
    }
  }

  /**
   * Walks the tree breadth-first on the worker. For each directory, a first pass collects .cue
   * stems and a second pass queues subdirectories, reads gamelist.xml files within byte budgets,
   * records side assets, and records game files. Everything is resolved at the end as one object.
   */
  private void scanTree(PluginCall call, Uri tree) {
    worker.execute(() -> {
      try {
        // fromTreeUri returns null or a non-directory when the URI no longer points to a readable
        // tree.
        DocumentFile root = DocumentFile.fromTreeUri(getContext(), tree);
        if (root == null || !root.isDirectory()) {
          call.reject("Pasta de ROMs inválida ou inacessível.");
          return;
        }
        ArrayDeque<DocumentFile> directories = new ArrayDeque<>();
        directories.add(root);
        int visitedDirectories = 0;
        int total = 0;
        JSArray files = new JSArray();
        JSArray sidecarAssets = new JSArray();
        JSArray metadataFiles = new JSArray();
        long metadataBytes = 0;
        int metadataDocuments = 0;
        int metadataIgnored = 0;
        int sidecarTotal = 0;
        // Stops when the queue empties, when MAX_DIRECTORIES directories have been visited, or
        // once MAX_GAMES games are recorded.
        while (!directories.isEmpty() && visitedDirectories < MAX_DIRECTORIES && total < MAX_GAMES) {
          DocumentFile current = directories.removeFirst();
          visitedDirectories++;
          DocumentFile[] children = current.listFiles();
          // Holds lower-cased names without ".cue" for this directory only. Example: "Game (Disc
          // 1).CUE" adds "game (disc 1)", so "Game (Disc 1).bin" is skipped below while "Game
          // (Disc 1) Track 2.bin" is still listed.
          Set<String> cueStems = new HashSet<>();
          for (DocumentFile child : children) {
            String entryName = child.getName();
            if (
              entryName != null &&
              child.isFile() &&
              entryName.toLowerCase(Locale.ROOT).endsWith(".cue")
            ) {
              cueStems.add(
                entryName.substring(0, entryName.length() - 4).toLowerCase(Locale.ROOT)
              );
            }
          }
          for (DocumentFile child : children) {
            if (child.isDirectory()) {
              // The queue length is capped too, so a very wide tree cannot grow it without bound.
              if (directories.size() < MAX_DIRECTORIES) directories.add(child);
              continue;
            }
            if (!child.isFile()) continue;
            String name = child.getName();
            if (name == null) continue;
            // Matched case-insensitively in every directory. At most 60 documents of up to 500 KiB
            // each and 6,000,000 bytes in total are kept; anything over a limit or unreadable only
            // raises metadataIgnored and never fails the scan.
            if (name.equalsIgnoreCase("gamelist.xml")) {
              long declared = child.length();
              if (
                metadataDocuments >= 60 ||
                declared > 500 * 1024 ||
                metadataBytes + Math.max(0, declared) > 6000000
              ) {
                metadataIgnored++;
                continue;
              }
              try (InputStream input = getContext().getContentResolver().openInputStream(child.getUri())) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                long read = 0;
                if (input != null) {
                  byte[] buffer = new byte[8192];
                  int count;
                  while ((count = input.read(buffer)) != -1) {
                    read += count;
                    // Example: with 5,800,000 bytes already kept, a 300,000-byte file aborts once
                    // its own read passes 200,000, and none of it is kept.
                    if (read > 500 * 1024 || metadataBytes + read > 6000000) {
                      throw new IOException("gamelist.xml grande demais.");
                    }
                    bytes.write(buffer, 0, count);
                  }
                } else {
                  throw new IOException("Arquivo inacessível.");
                }
                // An empty file counts as ignored instead of adding an empty document.
                if (read == 0) throw new IOException("gamelist.xml vazio.");
                JSObject document = new JSObject();
                // Tagged with the containing directory URI, the same value used as parent in game
                // and asset records.
                document.put("parent", current.getUri().toString());
                document.put("xml", bytes.toString("UTF-8"));
                metadataFiles.put(document);
                metadataDocuments += 1;
                // The total budget grows only after a whole file was read, so failed reads never
                // use it up.
                metadataBytes += read;
              } catch (Exception ignored) {
                metadataIgnored++;
              }
              continue;
            }
            int dot = name.lastIndexOf('.');
            // A dot at index 0 or no dot means there is no usable extension, e.g. ".nomedia" is
            // skipped; "a.b.iso" yields "iso".
            if (dot < 1) continue;
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (SIDE_ASSETS.contains(extension)) {
              // Assets past 3000 are skipped without stopping the walk and without setting
              // truncated; assetCount never exceeds 3000.
              if (sidecarTotal < 3000) {
                JSObject sidecar = new JSObject();
                sidecar.put("name", name);
                sidecar.put("uri", child.getUri().toString());
                sidecar.put("parent", current.getUri().toString());
                sidecar.put("size", child.length());
                sidecarAssets.put(sidecar);
                sidecarTotal++;
              }
              continue;
            }
            if (!EXTENSIONS.contains(extension)) continue;
            // ignora .bin que já tem um .cue de mesmo nome na pasta
            if (
              "bin".equals(extension) &&
              cueStems.contains(name.substring(0, dot).toLowerCase(Locale.ROOT))
            ) continue;
            JSObject record = new JSObject();
            record.put("name", name);
            record.put("uri", child.getUri().toString());
            record.put("parent", current.getUri().toString());
            record.put("size", child.length());
            files.put(record);
            total++;
            // break ends only this directory's loop; the while condition then stops the walk
            // because total has reached MAX_GAMES.
            if (total >= MAX_GAMES) break;
          }
        }
        JSObject answer = new JSObject();
        answer.put("cancelled", false);
        answer.put("games", files);
        answer.put("assets", sidecarAssets);
        answer.put("metadataFiles", metadataFiles);
        answer.put("metadataIgnored", metadataIgnored);
        answer.put("assetCount", sidecarTotal);
        answer.put("count", total);
        // True when either cap was reached or directories were still queued.
        answer.put("truncated", visitedDirectories >= MAX_DIRECTORIES || total >= MAX_GAMES || !directories.isEmpty());
        call.resolve(answer);
      } catch (Exception error) {
        // Any failure while listing or reading entries rejects the whole scan and discards the
        // partial results.
        call.reject("Falha ao ler pasta: " + error.getMessage());
      }
    });
  }

  /**
   * The MIME type comes only from the extension of the given name, not from the file content.
   * Example: "Cover.JPEG" gives "image/jpeg", and "cover.gif" is rejected before any read.
   */
  @PluginMethod
  public void readSidecarImage(PluginCall call) {
    String uriValue = call.getString("uri", "");
    String name = call.getString("name", "").toLowerCase(Locale.ROOT);
    String mime = null;
    if (name.endsWith(".jpg") || name.endsWith(".jpeg")) mime = "image/jpeg";
    else if (name.endsWith(".png")) mime = "image/png";
    else if (name.endsWith(".webp")) mime = "image/webp";
    // Only content URIs up to 8192 characters are read; file or http addresses are refused.
    if (!uriValue.startsWith("content://") || uriValue.length() > 8192 || mime == null) {
      call.reject("Arquivo de imagem não autorizado.");
      return;
    }
    final String finalMime = mime;
    worker.execute(() -> {
      try (InputStream input = getContext().getContentResolver().openInputStream(Uri.parse(uriValue));
           ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
        if (input == null) throw new IOException("Imagem inacessível.");
        byte[] buffer = new byte[16384];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // The cap keeps the int counter far below overflow and the in-memory buffer at most 10
          // MiB.
          if (total > 10 * 1024 * 1024) throw new IOException("Capa maior que 10 MB.");
          bytes.write(buffer, 0, read);
        }
        if (total == 0) throw new IOException("Imagem vazia.");
        JSObject answer = new JSObject();
        answer.put("mime", finalMime);
        answer.put("base64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        call.resolve(answer);
      } catch (Exception error) {
        call.reject("Não foi possível ler a imagem escolhida: " + error.getMessage());
      }
    });
  }
  /**
   * Checks up to 150 stored URIs per call and returns one result per input entry, in the same
   * order. The status is "invalid" for a bad id or URI, "accessible" when a read descriptor opens,
   * "missing" on FileNotFoundException, and "unavailable" for a null descriptor or any other
   * failure.
   */
  @PluginMethod
  public void auditRomUris(PluginCall call) {
    JSArray input = call.getArray("items");
    if (input == null || input.length() > 150) {
      call.reject("A auditoria aceita no máximo 150 arquivos por lote.");
      return;
    }
    worker.execute(() -> {
      try {
        JSArray output = new JSArray();
        for (int index = 0; index < input.length(); index++) {
          // Entries that are not objects give an empty id and "invalid", so the output length
          // always matches the input.
          JSONObject source = input.optJSONObject(index);
          String id = source == null ? "" : source.optString("id", "");
          String uriValue = source == null ? "" : source.optString("uri", "");
          String status = "invalid";
          // An id longer than 120 characters is blanked, which also makes that entry "invalid".
          if (id.length() > 120) id = "";
          if (!id.isEmpty() && uriValue.startsWith("content://") && uriValue.length() <= 8192) {
            try {
              Uri uri = Uri.parse(uriValue);
              if ("content".equals(uri.getScheme())) {
                // The descriptor only probes readability and is closed at once by
                // try-with-resources.
                try (ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(uri, "r")) {
                  status = descriptor == null ? "unavailable" : "accessible";
                }
              }
            } catch (FileNotFoundException error) {
              status = "missing";
            } catch (SecurityException error) {
              status = "unavailable";
            } catch (Exception error) {
              status = "unavailable";
            }
          }
          JSObject answer = new JSObject();
          answer.put("id", id);
          answer.put("status", status);
          output.put(answer);
        }
        JSObject answer = new JSObject();
        answer.put("results", output);
        call.resolve(answer);
      } catch (Exception error) {
        call.reject("Não foi possível verificar a biblioteca: " + error.getMessage());
      }
    });
  }

  /**
   * Checks the catalog text and the file name before the picker opens. The name must be one of two
   * fixed names or the timestamped form whose suffix has 20 to 40 digits, hyphens, T or Z.
   * Example: a suffix with a colon or dot fails, while "proxima-era-retro-colecao-" plus 24 such
   * characters passes.
   */
  @PluginMethod
  public void saveCatalog(PluginCall call) {
    String catalog = call.getString("json");
    // The limit counts Java string characters, not encoded bytes.
    if (catalog == null || catalog.isEmpty() || catalog.length() > 8_000_000) {
      call.reject("Catálogo vazio ou muito grande para exportar.");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/json");
    String filename = call.getString("filename", "proxima-era-retro-catalogo.json");
    if (
      !filename.equals("proxima-era-retro-catalogo.json") &&
      !filename.equals("proxima-era-retro-colecao.json") &&
      !filename.matches("proxima-era-retro-colecao-[0-9TZ-]{20,40}\\.json")
    ) {
      call.reject("Nome de arquivo não autorizado.");
      return;
    }
    intent.putExtra(Intent.EXTRA_TITLE, filename);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // The catalog stays in the saved call's data; catalogDestinationSelected reads "json" from it
    // again rather than receiving it here.
    startActivityForResult(call, intent, "catalogDestinationSelected");
  }

  @ActivityCallback
  private void catalogDestinationSelected(PluginCall call, ActivityResult result) {
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      JSObject answer = new JSObject();
      answer.put("cancelled", true);
      call.resolve(answer);
      return;
    }
    Uri destination = result.getData().getData();
    String catalog = call.getString("json", "");
    worker.execute(() -> {
      // Mode "wt" truncates an existing document, so a shorter catalog leaves no trailing bytes
      // from older content.
      try (OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")) {
        if (output == null) throw new IOException("Destino indisponível.");
        output.write(catalog.getBytes(StandardCharsets.UTF_8));
        output.flush();
        JSObject answer = new JSObject();
        answer.put("ok", true);
        call.resolve(answer);
      } catch (Exception error) {
        call.reject("Não foi possível salvar o catálogo: " + error.getMessage());
      }
    });
  }

  @PluginMethod
  public void openCollectionDocument(PluginCall call) {
    // Opens the system picker for one JSON document; collectionDocumentSelected reads it.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/json");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivityForResult(call, intent, "collectionDocumentSelected");
  }

  /**
   * Reads the chosen document into memory up to 7,500,000 bytes and returns it as a UTF-8 string;
   * the JSON is not parsed here.
   */
  @ActivityCallback
  private void collectionDocumentSelected(PluginCall call, ActivityResult result) {
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      JSObject cancelled = new JSObject();
      cancelled.put("cancelled", true);
      call.resolve(cancelled);
      return;
    }

    Uri selected = result.getData().getData();
    worker.execute(() -> {
      try (
        InputStream input = getContext().getContentResolver().openInputStream(selected);
        ByteArrayOutputStream output = new ByteArrayOutputStream()
      ) {
        if (input == null) throw new IOException("Documento inacessível.");
        byte[] buffer = new byte[16_384];
        int read;
        long total = 0;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // Checked before writing, so an oversized file is rejected without returning a partial
          // document.
          if (total > 7_500_000) throw new IOException("Arquivo maior que 7,5 MB.");
          output.write(buffer, 0, read);
        }
        String json = output.toString("UTF-8");
        // A zero-byte file decodes to "" and is rejected rather than returned.
        if (json.isEmpty()) throw new IOException("Documento vazio.");
        JSObject answer = new JSObject();
        answer.put("cancelled", false);
        answer.put("json", json);
        call.resolve(answer);
      } catch (Exception error) {
        call.reject("Falha ao abrir arquivo de coleção: " + error.getMessage());
      }
    });
  }

  /**
   * Tries each listed package in order with an explicit activity, handing over the ROM's content
   * URI with a read grant; the first one that starts resolves the call with its package name.
   */
  @PluginMethod
  public void launchPsp(PluginCall call) {
    String value = call.getString("uri");
    if (value == null || !value.startsWith("content://")) {
      call.reject("ROM PSP inválida. Importe novamente a pasta usando o seletor de arquivos.");
      return;
    }

    // Only content URIs reach here, because the receiving app can read them through the grant
    // given below.
    Uri uri = Uri.parse(value);
    String[] packages = new String[] {
      "org.ppsspp.ppsspp",
      "org.ppsspp.ppssppgold",
      "org.ppsspp.ppsspplegacy"
    };
    for (String packageName : packages) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setComponent(new ComponentName(packageName, "org.ppsspp.ppsspp.PpssppActivity"));
      intent.setData(uri);
      // The read grant covers URIs in both the data and the clip data, so the other app can open
      // the ROM even without its own storage access.
      intent.setClipData(ClipData.newUri(getContext().getContentResolver(), "ROM PSP", uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        getActivity().startActivity(intent);
        JSObject answer = new JSObject();
        answer.put("ok", true);
        answer.put("emulator", packageName);
        call.resolve(answer);
        return;
      } catch (ActivityNotFoundException | SecurityException ignored) {
        // tenta a próxima distribuição conhecida do PPSSPP
      }
    }
    call.reject("PPSSPP não encontrado ou integração indisponível. Instale o PPSSPP para jogar PSP.");
  }

  /**
   * Opens the emulator's own launcher screen with no ROM attached. "NDS" maps to one package and
   * "PSP" to three; any other platform is rejected.
   */
  @PluginMethod
  public void openEmulator(PluginCall call) {
    String platform = call.getString("platform", "");
    String[] packages;
    switch (platform) {
      case "NDS":
        packages = new String[] { "me.magnum.melonds" };
        break;
      case "PSP":
        packages = new String[] { "org.ppsspp.ppsspp", "org.ppsspp.ppssppgold", "org.ppsspp.ppsspplegacy" };
        break;
      default:
        call.reject("Abertura direta ainda não habilitada para esse console.");
        return;
    }

    for (String packageName : packages) {
      try {
        // Returns null when the package is not installed or has no launcher activity, which moves
        // the loop on to the next package.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
          // Starts the emulator in its own task, apart from this app's activity stack.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getActivity().startActivity(intent);
          JSObject answer = new JSObject();
          answer.put("ok", true);
          answer.put("emulator", packageName);
          call.resolve(answer);
          return;
        }
      } catch (ActivityNotFoundException | SecurityException ignored) {
        // tenta a próxima opção conhecida
      }
    }
    call.reject("Emulador compatível não encontrado. Instale-o e tente novamente.");
  }
}
