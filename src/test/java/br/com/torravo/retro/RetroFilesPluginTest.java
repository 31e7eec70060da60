/*
 * Drives the RetroFiles plugin end to end through Host, as the web layer would. Each test posts
 * calls, and any system picker a call opens is answered with a file or folder under a JUnit
 * temporary folder. FolderDocumentsProvider, registered over that folder before each test, turns
 * that file into the document or tree URI the plugin receives. The tests cover picking, scanning
 * and rescanning a ROM folder with its permission states, sidecar image reads and URI audits,
 * catalog saving and collection opening, emulator and Bluetooth settings launches, and public
 * image and metadata fetches served by WikimediaServer from files under stubs/wikimedia.
 */
package br.com.torravo.retro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.torravo.retro.stubs.FolderDocumentsProvider;
import br.com.torravo.retro.stubs.WikimediaServer;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetroFilesPluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Host host;
  /**
   * Registered fresh over each test's temporary folder, so every file handed to uriFor must lie
   * under folder.getRoot(), or uriFor throws IllegalArgumentException.
   */
  private FolderDocumentsProvider storage;

  @Before
  public void start() {
    host = new Host();
    storage = FolderDocumentsProvider.register(folder.getRoot());
  }

  /**
   * Paths are relative to the temporary folder and parent folders are created first, so nested
   * names such as roms/sub/Ridge.iso can be written in one call.
   */
  private File write(String name, String content) throws Exception {
    File file = new File(folder.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * A non-null picked file becomes the picker's answer through its provider URI; null makes Host
   * cancel any picker the call opens.
   */
  private JSONObject files(String method, String options, File picked) throws Exception {
    return host.call("RetroFiles", method, options, picked == null ? null : storage.uriFor(picked));
  }

  /**
   * Collects each item's name into a sorted set, so assertions ignore the order the plugin lists
   * entries in; a repeated name would collapse into one.
   */
  private static Set<String> names(JSONArray items) throws Exception {
    Set<String> names = new TreeSet<>();
    for (int index = 0; index < items.length(); index++) names.add(items.getJSONObject(index).getString("name"));
    return names;
  }

  @Test
  public void picksScansAndRescansTheRomFolder() throws Exception {
    // Before any folder is picked, the last folder reports not_configured and a rescan fails,
    // while a cancelled pick still succeeds, with cancelled set to true.
    assertEquals("not_configured", files("lastRomFolder", "{}", null).getJSONObject("data").getString("permission"));
    assertFalse(files("rescanRomFolder", "{}", null).getBoolean("success"));
    assertTrue(files("pickRomFolder", "{}", null).getJSONObject("data").getBoolean("cancelled"));

    // The fixture mixes games, a cue sheet with two bin files, a nested folder, an image, a note,
    // a hidden .nomedia file and two gamelist.xml files, the nested one empty.
    write("roms/Mario.gba", "gba");
    write("roms/Game.cue", "FILE \"Game.bin\" BINARY");
    write("roms/Game.bin", "bin");
    write("roms/Game Track 2.bin", "bin");
    write("roms/sub/Ridge.iso", "iso");
    write("roms/cover.png", "png");
    write("roms/notes.md", "md");
    write("roms/.nomedia", "");
    write("roms/gamelist.xml", "<gameList/>");
    write("roms/sub/gamelist.xml", "");
    File roms = new File(folder.getRoot(), "roms");

    // As asserted below, Game.bin, which the cue sheet references, is not listed while Game Track
    // 2.bin is; Ridge.iso from sub is found; .nomedia appears in neither list; one gamelist.xml
    // comes back with its text and one is counted as ignored.
    JSONObject scan = files("pickRomFolder", "{}", roms).getJSONObject("data");
    assertEquals(new TreeSet<>(java.util.Arrays.asList("Game Track 2.bin", "Game.cue", "Mario.gba", "Ridge.iso")),
      names(scan.getJSONArray("games")));
    assertEquals(4, scan.getInt("count"));
    assertEquals(new TreeSet<>(java.util.Arrays.asList("cover.png", "notes.md")), names(scan.getJSONArray("assets")));
    assertEquals(2, scan.getInt("assetCount"));
    assertEquals("<gameList/>", scan.getJSONArray("metadataFiles").getJSONObject(0).getString("xml"));
    assertEquals(1, scan.getInt("metadataIgnored"));
    assertFalse(scan.getBoolean("truncated"));
    // The successful pick leaves a persisted grant behind, so the stored folder now reports
    // granted.
    assertEquals("granted", files("lastRomFolder", "{}", null).getJSONObject("data").getString("permission"));

    // Rescan works on the stored folder with no picker: adding Zelda.nes raises the game count
    // from 4 to 5.
    write("roms/Zelda.nes", "nes");
    assertEquals(5, files("rescanRomFolder", "{}", null).getJSONObject("data").getInt("count"));

    // Releasing the read grant, as the phone's owner would, makes the stored folder report revoked
    // and unavailable, and a rescan then fails.
    host.activity.getContentResolver().releasePersistableUriPermission(storage.uriFor(roms), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    JSONObject last = files("lastRomFolder", "{}", null).getJSONObject("data");
    assertEquals("revoked", last.getString("permission"));
    assertFalse(last.getBoolean("available"));
    assertFalse(files("rescanRomFolder", "{}", null).getBoolean("success"));
  }

  @Test
  public void readsSidecarImagesAndAuditsUris() throws Exception {
    // The upper-case .PNG extension still gives image/png, and the file's bytes come back
    // Base64-encoded.
    File cover = write("Cover.PNG", "image-bytes");
    Uri uri = storage.uriFor(cover);
    JSONObject image = files("readSidecarImage", new JSONObject().put("uri", uri.toString()).put("name", "Cover.PNG").toString(), null);
    assertEquals("image/png", image.getJSONObject("data").getString("mime"));
    assertArrayEquals("image-bytes".getBytes(StandardCharsets.UTF_8),
      Base64.decode(image.getJSONObject("data").getString("base64"), Base64.DEFAULT));
    assertFalse(files("readSidecarImage", new JSONObject().put("uri", uri.toString()).put("name", "cover.gif").toString(), null).getBoolean("success"));
    assertFalse(files("readSidecarImage", "{\"uri\":\"file://" + cover + "\",\"name\":\"Cover.png\"}", null).getBoolean("success"));

    // One item for each audit status: an existing document, a document ID whose file was never
    // written, a file URI, and a provider URI that is not shaped as a document URI.
    JSONArray items = new JSONArray()
      .put(new JSONObject().put("id", "here").put("uri", uri.toString()))
      .put(new JSONObject().put("id", "gone").put("uri", storage.uriFor(new File(folder.getRoot(), "gone.gba")).toString()))
      .put(new JSONObject().put("id", "file").put("uri", cover.toURI().toString()))
      .put(new JSONObject().put("id", "odd").put("uri", "content://" + FolderDocumentsProvider.AUTHORITY + "/other"));
    JSONArray results = files("auditRomUris", new JSONObject().put("items", items).toString(), null)
      .getJSONObject("data").getJSONArray("results");
    // Read in pairs by the loop below, so result 1 must have id gone and status missing; results
    // are expected in the order the items were sent.
    String[] expected = { "here", "accessible", "gone", "missing", "file", "invalid", "odd", "unavailable" };
    for (int index = 0; index < 4; index++) {
      assertEquals(expected[index * 2], results.getJSONObject(index).getString("id"));
      assertEquals(expected[index * 2 + 1], results.getJSONObject(index).getString("status"));
    }
    JSONArray many = new JSONArray();
    // A batch of 151 items fails as a whole, although each item on its own would pass the audit.
    for (int index = 0; index < 151; index++) many.put(new JSONObject().put("id", "x").put("uri", uri.toString()));
    assertFalse(files("auditRomUris", new JSONObject().put("items", many).toString(), null).getBoolean("success"));
  }

  @Test
  public void savesCatalogAndOpensCollections() throws Exception {
    // The destination starts longer than the new JSON, so the exact-content check below also shows
    // the old tail was cut off rather than left in place.
    File destination = write("catalog.json", "older and longer content");
    // A filename with a parent step fails, and so does an empty json value.
    assertFalse(files("saveCatalog", "{\"json\":\"{}\",\"filename\":\"../x.json\"}", destination).getBoolean("success"));
    assertFalse(files("saveCatalog", "{\"json\":\"\"}", destination).getBoolean("success"));
    // The escaped json decodes to {"games":[]}; the picker answers with the same destination
    // document.
    JSONObject saved = files("saveCatalog", "{\"json\":\"{\\\"games\\\":[]}\",\"filename\":\"proxima-era-retro-colecao-2026-12-25T10-00-00Z.json\"}", destination);
    assertTrue(saved.toString(), saved.getJSONObject("data").getBoolean("ok"));
    assertEquals("{\"games\":[]}", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));

    assertEquals("{\"games\":[]}", files("openCollectionDocument", "{}", destination).getJSONObject("data").getString("json"));
    // An empty document opened as a collection fails instead of returning empty text.
    assertFalse(files("openCollectionDocument", "{}", write("empty.json", "")).getBoolean("success"));
  }

  @Test
  public void launchesEmulatorsAndBluetoothSettings() throws Exception {
    String rom = storage.uriFor(write("Ridge.iso", "iso")).toString();
    assertFalse(files("launchPsp", "{\"uri\":\"file:///sdcard/Ridge.iso\"}", null).getBoolean("success"));
    assertFalse(files("launchPsp", "{\"uri\":\"" + rom + "\"}", null).getBoolean("success"));
    assertFalse(files("openEmulator", "{\"platform\":\"NDS\"}", null).getBoolean("success"));

    // Host adds a launcher for each package and, for the org.ppsspp. package, also the VIEW
    // activity on content URIs that launchPsp is expected to target.
    Host.installEmulator("org.ppsspp.ppsspp");
    Host.installEmulator("me.magnum.melonds");
    JSONObject launched = files("launchPsp", "{\"uri\":\"" + rom + "\"}", null).getJSONObject("data");
    assertEquals("org.ppsspp.ppsspp", launched.getString("emulator"));
    // The launch intent must name that activity and carry the ROM URI both as data and as the
    // first clip item, with the read grant flag set.
    Intent psp = host.started.remove(0);
    assertEquals("org.ppsspp.ppsspp.PpssppActivity", psp.getComponent().getClassName());
    assertEquals(rom, psp.getData().toString());
    assertEquals(rom, psp.getClipData().getItemAt(0).getUri().toString());
    assertTrue((psp.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // The launchPsp intent was removed above, so the first two remaining started intents are the
    // launchers for NDS and PSP, each a MAIN intent with NEW_TASK.
    assertEquals("me.magnum.melonds", files("openEmulator", "{\"platform\":\"NDS\"}", null).getJSONObject("data").getString("emulator"));
    assertEquals("org.ppsspp.ppsspp", files("openEmulator", "{\"platform\":\"PSP\"}", null).getJSONObject("data").getString("emulator"));
    for (Intent launcher : host.started.subList(0, 2)) {
      assertEquals(Intent.ACTION_MAIN, launcher.getAction());
      assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
    host.started.clear();

    // Host installs the settings activity that answers this action, so the started intent can be
    // checked by its action.
    assertTrue(files("openBluetoothSettings", "{}", null).getJSONObject("data").getBoolean("ok"));
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.started.get(0).getAction());
  }

  @Test
  public void fetchesPublicImagesAndMetadata() throws Exception {
    // The server serves the files under stubs/wikimedia using the key store file in
    // target/wikimedia; stopping it in finally keeps a failed assertion from leaving it running.
    WikimediaServer wikimedia = WikimediaServer.start(new File("stubs/wikimedia"), new File("target/wikimedia/server.p12"));
    try {
      String image = "https://upload.wikimedia.org/wikipedia/commons/4/4a/Retro_console.png";
      JSONObject fetched = files("publicImage", "{\"url\":\"" + image + "\"}", null).getJSONObject("data");
      assertEquals("image/png", fetched.getString("mime"));
      assertArrayEquals(Files.readAllBytes(new File("stubs/wikimedia/upload/wikipedia/commons/4/4a/Retro_console.png").toPath()),
        Base64.decode(fetched.getString("base64"), Base64.DEFAULT));
      // A missing image gives an answer containing HTTP 404; plain http on the same host and any
      // other host both give the plugin's refusal text for image sources.
      assertTrue(files("publicImage", "{\"url\":\"" + image.replace("Retro", "Gone") + "\"}", null).toString().contains("HTTP 404"));
      assertTrue(files("publicImage", "{\"url\":\"" + image.replace("https", "http") + "\"}", null).toString().contains("Fonte de imagem não autorizada"));
      assertTrue(files("publicImage", "{\"url\":\"https://example.org/a.png\"}", null).toString().contains("Fonte de imagem não autorizada"));

      // Metadata answers nest the service's JSON under data.data; search, entity and image info
      // requests each read a field held in the served files.
      JSONObject search = files("publicMetadata", "{\"provider\":\"wikidata\",\"params\":{\"action\":\"wbsearchentities\",\"search\":\"retro\",\"language\":\"en\",\"limit\":5}}", null);
      assertEquals("Q1001", search.getJSONObject("data").getJSONObject("data").getJSONArray("search").getJSONObject(0).getString("id"));
      JSONObject entity = files("publicMetadata", "{\"provider\":\"wikidata\",\"params\":{\"action\":\"wbgetentities\",\"ids\":\"Q1002\",\"languages\":\"pt\"}}", null);
      assertEquals("jogo eletrônico de corrida", entity.getJSONObject("data").getJSONObject("data").getJSONObject("entities")
        .getJSONObject("Q1002").getJSONObject("descriptions").getJSONObject("pt").getString("value"));
      JSONObject info = files("publicMetadata", "{\"provider\":\"commons\",\"params\":{\"action\":\"query\",\"titles\":\"File:Retro console.png\",\"prop\":\"imageinfo\",\"iiprop\":\"url|size\"}}", null);
      // Android's org.json escapes each slash on output, so the image URL is searched for with
      // every / written as \/.
      assertTrue(info.toString(), info.toString().contains(image.replace("/", "\\/")));
      // An xml format request and a Wikidata action sent to the commons provider are both refused.
      assertFalse(files("publicMetadata", "{\"provider\":\"wikidata\",\"params\":{\"action\":\"wbgetentities\",\"ids\":\"Q1\",\"format\":\"xml\"}}", null).getBoolean("success"));
      assertFalse(files("publicMetadata", "{\"provider\":\"commons\",\"params\":{\"action\":\"wbgetentities\"}}", null).getBoolean("success"));
    } finally {
      wikimedia.stop();
    }
  }
}
