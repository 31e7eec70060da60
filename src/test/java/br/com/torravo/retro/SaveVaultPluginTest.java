/*
 * Tests the RetroSaveVault plugin through Host: saves are imported by answering the picker with a
 * file under a temporary folder, then listed, exported to another picked file and audited. Some
 * tests reach into the vault folder under the app's no-backup files directory to alter, delete or
 * plant backup and record files, then check how audit, list and export respond.
 */
package br.com.torravo.retro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.torravo.retro.stubs.FolderDocumentsProvider;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveVaultPluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Host host;
  private FolderDocumentsProvider storage;

  @Before
  public void start() {
    host = new Host();
    storage = FolderDocumentsProvider.register(folder.getRoot());
  }

  /**
   * Writes the bytes under the temporary folder and answers importSave's picker with that file's
   * document URI.
   */
  private JSONObject importFile(String name, byte[] content) throws Exception {
    File save = new File(folder.getRoot(), name);
    Files.write(save.toPath(), content);
    return host.call("RetroSaveVault", "importSave", "{}", storage.uriFor(save));
  }

  @Test
  public void importsListsAndExports() throws Exception {
    // The record keeps the picked name and the byte size, 9 for save-data; its id is the key that
    // listSaves and exportSave use.
    JSONObject imported = importFile("Game.srm", "save-data".getBytes());
    assertTrue(imported.toString(), imported.getBoolean("success"));
    JSONObject record = imported.getJSONObject("data").getJSONObject("record");
    assertEquals("Game.srm", record.getString("name"));
    assertEquals(9, record.getLong("size"));

    JSONObject listed = host.call("RetroSaveVault", "listSaves", "{}").getJSONObject("data");
    assertEquals(record.getString("id"), listed.getJSONArray("saves").getJSONObject(0).getString("id"));

    File copy = folder.newFile("copy.srm");
    JSONObject exported = host.call("RetroSaveVault", "exportSave",
      "{\"id\":\"" + record.getString("id") + "\"}", storage.uriFor(copy));
    assertTrue(exported.toString(), exported.getJSONObject("data").getBoolean("ok"));
    assertEquals("save-data", new String(Files.readAllBytes(copy.toPath())));
  }

  @Test
  public void refusesUnsupportedEmptyAndOversizedSaves() throws Exception {
    // A .txt name, a name that is only the extension, an empty file and a file one byte over 32
    // MiB are each refused, and none leaves an entry in the vault folder.
    assertFalse(importFile("notes.txt", "text".getBytes()).getBoolean("success"));
    assertFalse(importFile(".srm", "data".getBytes()).getBoolean("success"));
    assertFalse(importFile("Empty.sav", new byte[0]).getBoolean("success"));
    File big = new File(folder.getRoot(), "Big.mcr");
    try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
      // 32 * 1024 * 1024 + 1 bytes, set as a length rather than written out, just past the size
      // the import accepts.
      file.setLength(32L * 1024 * 1024 + 1);
    }
    assertFalse(host.call("RetroSaveVault", "importSave", "{}", storage.uriFor(big)).getBoolean("success"));
    assertEquals(0, vault().list().length);
    // Game.SRM is accepted, so the extension check ignores case; an id with a parent step is
    // refused on export.
    assertTrue(importFile("Game.SRM", "x".getBytes()).getBoolean("success"));
    assertFalse(host.call("RetroSaveVault", "exportSave", "{\"id\":\"../Game\"}").getBoolean("success"));
  }

  @Test
  public void auditsEveryStateAndRefusesCorruptedExports() throws Exception {
    // After three imports, on disk: B's backup gets one changed byte at the same length, C's
    // backup is deleted, a backup with no record is added, and a record whose id field does not
    // match its file name is added.
    String healthy = importFile("A.srm", "aaaa".getBytes()).getJSONObject("data").getJSONObject("record").getString("id");
    String corrupted = importFile("B.srm", "bbbb".getBytes()).getJSONObject("data").getJSONObject("record").getString("id");
    String missing = importFile("C.srm", "cccc".getBytes()).getJSONObject("data").getJSONObject("record").getString("id");
    String orphaned = "00000000-0000-4000-8000-000000000001";
    String invalid = "00000000-0000-4000-8000-000000000002";
    Files.write(new File(vault(), corrupted + ".bak").toPath(), "bbbB".getBytes());
    new File(vault(), missing + ".bak").delete();
    Files.write(new File(vault(), orphaned + ".bak").toPath(), "dddd".getBytes());
    Files.write(new File(vault(), invalid + ".json").toPath(), "{\"id\":\"other\"}".getBytes());

    JSONObject audit = host.call("RetroSaveVault", "auditSaves", "{}").getJSONObject("data");
    JSONObject totals = audit.getJSONObject("totals");
    // Each status is counted once, and bytes totals 4 even though three .bak files hold 4 bytes
    // each, so only one of them is summed.
    assertEquals("1 1 1 1 1 4", totals.getInt("healthy") + " " + totals.getInt("missing") + " " + totals.getInt("corrupted")
      + " " + totals.getInt("invalid") + " " + totals.getInt("orphaned") + " " + totals.getLong("bytes"));
    JSONArray items = audit.getJSONArray("items");
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.getJSONObject(index);
      String id = item.getString("id");
      String expected = id.equals(healthy) ? "healthy" : id.equals(corrupted) ? "corrupted" : id.equals(missing) ? "missing"
        : id.equals(orphaned) ? "orphaned" : "invalid";
      assertEquals(expected, item.getString("status"));
    }

    // listSaves still returns all three imported records, including the one whose backup is gone,
    // and lists that one first; the orphan backup and the mismatched record are left out.
    JSONArray saves = host.call("RetroSaveVault", "listSaves", "{}").getJSONObject("data").getJSONArray("saves");
    assertEquals(3, saves.length());
    assertEquals(missing, saves.getJSONObject(0).getString("id"));
    // Export refuses the save whose backup no longer matches its record.
    assertFalse(host.call("RetroSaveVault", "exportSave", "{\"id\":\"" + corrupted + "\"}", storage.uriFor(folder.newFile("out.srm"))).getBoolean("success"));
  }

  /**
   * Resolved from the activity's no-backup directory on each use, so the test alters the same
   * files the plugin reads.
   */
  private File vault() {
    return new File(host.activity.getNoBackupFilesDir(), "torravo-retro-save-vault");
  }
}
