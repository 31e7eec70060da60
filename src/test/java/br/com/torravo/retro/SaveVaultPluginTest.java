package br.com.torravo.retro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.torravo.retro.stubs.FolderDocumentsProvider;

import java.io.File;
import java.nio.file.Files;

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

  private JSONObject importFile(String name, byte[] content) throws Exception {
    File save = new File(folder.getRoot(), name);
    Files.write(save.toPath(), content);
    return host.call("RetroSaveVault", "importSave", "{}", storage.uriFor(save));
  }

  @Test
  public void importsListsAndExports() throws Exception {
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
}
