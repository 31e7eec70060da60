/*
 * The start command (README): starts MainActivity under Robolectric, as a phone would, and runs
 * the calls in the file named by -Dcalls, one a line:
 *   Plugin method {options}            a call; a picker it opens is cancelled
 *   Plugin method {options} < path     the picker is answered with that file or folder of this
 *                                      machine, through the storage stand-in (a new file for a
 *                                      document to create)
 *   install package                    installs that emulator app (see Host.installEmulator)
 *   release                            releases the app's persisted folder grants, as when the
 *                                      phone's owner takes the access back
 * "$id" in options stands for the id of the last save record an answer gave, as the web layer
 * keeps it from importSave. Lines starting with # are skipped. Prints each answer and each
 * activity the app started. It is excluded from the test run and runs only when named with
 * -Dtest=Start.
 */
package br.com.torravo.retro;

import br.com.torravo.retro.stubs.FolderDocumentsProvider;
import br.com.torravo.retro.stubs.WikimediaServer;

import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    File calls = new File(System.getProperty("calls", "calls.txt"));
    Host host = new Host();
    FolderDocumentsProvider storage = FolderDocumentsProvider.register(new File("/"));
    WikimediaServer wikimedia = WikimediaServer.start(new File("stubs/wikimedia"), new File("target/wikimedia/server.p12"));
    try {
      run(host, storage, calls);
    } finally {
      wikimedia.stop();
    }
  }

  private void run(Host host, FolderDocumentsProvider storage, File calls) throws Exception {
    String lastId = "";
    for (String line : Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] words = line.split("\\s+", 3);
      if (words[0].equals("install")) {
        Host.installEmulator(words[1]);
        continue;
      }
      if (words[0].equals("release")) {
        for (UriPermission grant : new ArrayList<>(host.activity.getContentResolver().getPersistedUriPermissions())) {
          host.activity.getContentResolver().releasePersistableUriPermission(grant.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        continue;
      }
      String options = (words.length > 2 ? words[2] : "{}").replace("$id", lastId);
      Uri picked = null;
      int arrow = options.lastIndexOf(" < ");
      if (arrow >= 0) {
        File file = new File(options.substring(arrow + 3).trim());
        if (!file.isAbsolute()) file = new File(calls.getAbsoluteFile().getParentFile(), file.getPath());
        if (!file.exists()) file.createNewFile();
        picked = storage.uriFor(file);
        options = options.substring(0, arrow).trim();
      }
      JSONObject answer = host.call(words[0], words[1], options, picked);
      for (Intent started : host.started) {
        System.out.println("started " + started.toUri(0)
          + (started.getClipData() == null ? "" : " clip " + started.getClipData().getItemAt(0).getUri()));
      }
      host.started.clear();
      JSONObject data = answer.optJSONObject("data");
      JSONObject record = data == null ? null : data.optJSONObject("record");
      if (record != null) lastId = record.getString("id");
      JSONObject printed = new JSONObject().put("success", answer.getBoolean("success"));
      if (data != null) printed.put("data", data);
      if (answer.has("error")) printed.put("error", answer.get("error"));
      System.out.println(printed.toString(2));
    }
  }
}
