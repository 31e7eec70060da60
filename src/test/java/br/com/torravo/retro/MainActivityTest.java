/*
 * Checks that a fresh MainActivity puts both RetroFiles and RetroSaveVault on the bridge, that
 * listSaves on a new vault succeeds with an empty saves array, and that openEmulator for GBA
 * answers with a failure rather than hanging or throwing.
 */
package br.com.torravo.retro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithBothPluginsOnTheBridge() throws Exception {
    Host host = new Host();
    assertTrue(host.hasPlugin("RetroFiles"));
    assertTrue(host.hasPlugin("RetroSaveVault"));
    JSONObject answer = host.call("RetroSaveVault", "listSaves", "{}");
    assertTrue(answer.getBoolean("success"));
    assertEquals(0, answer.getJSONObject("data").getJSONArray("saves").length());
    assertFalse(host.call("RetroFiles", "openEmulator", "{\"platform\":\"GBA\"}").getBoolean("success"));
  }
}
