/*
 * Keeps independent copies of emulator save files in an app-private no-backup folder. Each copy is
 * a pair: an <id>.bak file with the content and an <id>.json file recording name, size, SHA-256,
 * UTC creation time and a format tag. Import streams a picked document into the folder while
 * hashing it. Export re-checks size and hash before asking for a destination and copying the file
 * out. listSaves returns the valid records newest first, and auditSaves sorts every pair into
 * health states. All folder work runs on one background thread, and pickers are launched from the
 * UI thread.
 */
package br.com.torravo.retro;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "RetroSaveVault")
public class SaveVaultPlugin extends Plugin {
  /**
   * 32 × 1024 × 1024 = 33,554,432 bytes, enforced while copying on import and checked again by
   * record().
   */
  private static final long LIMIT = 32L * 1024L * 1024L;
  /**
   * Written into every metadata file; record() rejects any file whose tag differs.
   */
  private static final String FORMAT = "pe-retro-save-vault-v1";
  /**
   * Matched case-insensitively against the text after the last dot, so "Game.SRM" passes.
   */
  private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
    "mcr", "mcd", "mc", "srm", "sav", "state", "st0", "st1", "gme", "vmp", "psv", "mem", "dsv", "saf", "srm1", "srm2"
  ));
  /**
   * A single thread runs tasks one at a time in submission order, so an import, audit or export
   * never touches the folder concurrently with another.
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
   * Creates the folder on first use. It throws only when the folder is absent and cannot be
   * created. Every vault operation calls this rather than caching the File.
   */
  private File vault() throws IOException {
    File dir = new File(getContext().getNoBackupFilesDir(), "torravo-retro-save-vault");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Pasta privada indisponível.");
    return dir;
  }

  /**
   * Example: "C:\saves\my:game.srm " becomes "C:/saves/my:game.srm ", then "my:game.srm " after
   * stripping everything up to the last slash, then "my_game.srm" after replacement and trim. Long
   * names keep their last 120 characters so the extension survives. Null gives "", which
   * allowedName rejects.
   */
  private static String cleanName(String value) {
    if (value == null) return "";
    String name = value.replace('\\', '/').replaceAll("^.*/", "").replaceAll("[<>:\"/\\\\|?*\\p{Cntrl}]", "_").trim();
    return name.length() > 120 ? name.substring(name.length() - 120) : name;
  }

  /**
   * Requiring dot > 0 rejects a bare ".srm" and names with no dot, where lastIndexOf gives -1.
   */
  private static boolean allowedName(String name) {
    int dot = name.lastIndexOf('.');
    return dot > 0 && EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
  }

  /**
   * Any query failure or empty cursor leaves the name null, which ends as "" and fails the
   * extension check on import.
   */
  private String displayName(Uri uri) {
    String name = null;
    try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
    } catch (Exception e) {
      // The name stays null.
    }
    return cleanName(name);
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    // Masking with 255 turns a signed byte such as -1 into 255, giving "ff". A 32-byte digest
    // therefore yields the 64 lowercase hex characters that record() expects.
    for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 255));
    return out.toString();
  }

  private static MessageDigest digest() throws Exception {
    // A new instance is made per call because MessageDigest keeps running state and must not be
    // shared between hashes.
    return MessageDigest.getInstance("SHA-256");
  }

  private static String timestamp() {
    // A fresh formatter is created each time because SimpleDateFormat is not thread-safe. Its
    // fixed-width UTC text sorts in time order, which listSaves relies on.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  private static boolean goodId(String value) {
    // The id becomes part of a file name. The regex allows only canonical 8-4-4-4-12 hex, so no
    // path separators can appear. The UUID round trip must then reproduce the same text.
    if (value == null || !value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) return false;
    try {
      return UUID.fromString(value).toString().equalsIgnoreCase(value);
    } catch (Exception e) {
      return false;
    }
  }

  private JSONObject record(String id) throws Exception {
    if (!goodId(id)) throw new IOException("Identificador de backup inválido.");
    File meta = new File(vault(), id + ".json");
    // The 4096-byte cap bounds the buffer below and also makes the int cast exact.
    if (!meta.isFile() || meta.length() > 4096L) throw new IOException("Metadados ausentes ou inválidos.");
    byte[] raw = new byte[(int) meta.length()];
    try (InputStream in = new FileInputStream(meta)) {
      int offset = 0;
      while (offset < raw.length) {
        int count = in.read(raw, offset, raw.length - offset);
        // read may return fewer bytes than asked. The loop stops at end of stream, and the check
        // after it turns a short read into an error.
        if (count <= 0) break;
        offset += count;
      }
      if (offset != raw.length) throw new IOException("Leitura incompleta.");
    }

    JSONObject item = new JSONObject(new String(raw, StandardCharsets.UTF_8));
    // optString gives "" and optLong gives 0 for missing keys, so an absent field fails these
    // checks. The id inside the file must also equal the file's own name.
    if (
      !id.equals(item.optString("id")) ||
      !FORMAT.equals(item.optString("format")) ||
      !allowedName(item.optString("name")) ||
      !item.optString("sha256").matches("[a-fA-F0-9]{64}") ||
      item.optLong("size") < 1 ||
      item.optLong("size") > LIMIT ||
      !item.optString("createdAt").matches("\\d{4}-\\d{2}-\\d{2}T.*Z")
    ) {
      throw new IOException("Registro inválido.");
    }
    return item;
  }

  private void verify(String id, JSONObject record) throws Exception {
    File file = new File(vault(), id + ".bak");
    // The size is compared first because it is cheap, so a truncated copy fails without hashing.
    if (!file.isFile() || file.length() != record.getLong("size")) throw new IOException("Tamanho do backup incorreto.");
    MessageDigest sha = digest();
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) sha.update(buffer, 0, count);
    }
    if (!hex(sha.digest()).equalsIgnoreCase(record.getString("sha256"))) throw new IOException("Integridade SHA-256 inválida.");
  }

  @PluginMethod
  public void listSaves(PluginCall call) {
    worker.execute(() -> {
      try {
        // Only metadata files are listed, so a .bak with no .json never appears here.
        File[] files = vault().listFiles((dir, name) -> name.endsWith(".json"));
        List<JSONObject> items = new ArrayList<>();
        if (files != null) {
          for (File file : files) {
            try {
              // Strips the 5-character ".json" suffix. A bad id or record throws inside record()
              // and is skipped by the catch below.
              String id = file.getName().substring(0, file.getName().length() - 5);
              items.add(record(id));
            } catch (Exception e) {
              // Invalid records are skipped.
            }
          }
        }
        // Plain string comparison of createdAt, reversed, puts the newest first because the
        // timestamps are fixed-width UTC.
        items.sort(Comparator.comparing(object -> object.optString("createdAt"), Comparator.reverseOrder()));
        JSArray list = new JSArray();
        for (JSONObject item : items) list.put(item);
        JSObject out = new JSObject();
        out.put("saves", list);
        call.resolve(out);
      } catch (Exception e) {
        call.reject("Não foi possível consultar o cofre: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void auditSaves(PluginCall call) {
    worker.execute(() -> {
      try {
        File[] files = vault().listFiles();
        int healthy = 0, missing = 0, corrupted = 0, invalid = 0, orphaned = 0;
        long bytes = 0;
        JSArray items = new JSArray();
        Set<String> recorded = new HashSet<>();
        // More than 6000 folder entries rejects the whole audit instead of returning a partial
        // one.
        if (files != null && files.length > 6000) throw new IOException("Muitos arquivos para auditoria única.");
        if (files != null) {
          for (File file : files) {
            String fileName = file.getName();
            if (!fileName.endsWith(".json")) continue;
            String id = fileName.substring(0, fileName.length() - 5);
            // Files whose base name is not a canonical id are skipped entirely and not counted as
            // invalid.
            if (!goodId(id)) continue;
            // The id is marked as recorded before parsing, so a .bak paired with an unreadable
            // .json is counted as invalid rather than orphaned.
            recorded.add(id);
            JSONObject metadata = null;
            // A placeholder made from the first 8 id characters is used until the metadata
            // supplies a name.
            String name = "Registro " + id.substring(0, 8);
            String status;
            try {
              // A failing record() gives "invalid", an absent .bak gives "missing", and a failing
              // size or hash check gives "corrupted".
              metadata = record(id);
              name = metadata.getString("name");
              File backup = new File(vault(), id + ".bak");
              if (!backup.exists()) {
                status = "missing";
              } else {
                try {
                  verify(id, metadata);
                  status = "healthy";
                } catch (Exception verificationFailure) {
                  status = "corrupted";
                }
              }
            } catch (Exception invalidRecord) {
              status = "invalid";
            }
            switch (status) {
              case "healthy":
                healthy += 1;
                // metadata is non-null here because "healthy" is set only after record() succeeds.
                // Only healthy copies add to the byte total.
                bytes += metadata.optLong("size");
                break;
              case "missing":
                missing += 1;
                break;
              case "corrupted":
                corrupted += 1;
                break;
              default:
                invalid += 1;
                break;
            }
            JSObject item = new JSObject();
            item.put("id", id);
            item.put("name", name);
            item.put("status", status);
            items.put(item);
          }
        }
        if (files != null) {
          for (File file : files) {
            String fileName = file.getName();
            if (!fileName.endsWith(".bak")) continue;
            String id = fileName.substring(0, fileName.length() - 4);
            // Any .bak whose id had a .json file in the first pass is skipped. The remaining ones
            // have no record at all.
            if (!goodId(id) || recorded.contains(id)) continue;
            orphaned += 1;
            JSObject item = new JSObject();
            item.put("id", id);
            item.put("name", "Cópia sem registro " + id.substring(0, 8));
            item.put("status", "orphaned");
            items.put(item);
          }
        }
        JSObject totals = new JSObject();
        totals.put("healthy", healthy);
        totals.put("missing", missing);
        totals.put("corrupted", corrupted);
        totals.put("invalid", invalid);
        totals.put("orphaned", orphaned);
        totals.put("bytes", bytes);
        JSObject response = new JSObject();
        response.put("totals", totals);
        response.put("items", items);
        response.put("checkedAt", timestamp());
        call.resolve(response);
      } catch (Exception e) {
        call.reject("Falha na auditoria: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void importSave(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The picker result is routed by method name to saveSelected.
    startActivityForResult(call, intent, "saveSelected");
  }

  @ActivityCallback
  private void saveSelected(PluginCall call, ActivityResult result) {
    // With no saved call there is nothing to answer, so the method returns silently.
    if (call == null) return;
    // Cancelling the picker resolves with cancelled: true rather than rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      JSObject out = new JSObject();
      out.put("cancelled", true);
      call.resolve(out);
      return;
    }
    Uri selected = result.getData().getData();
    worker.execute(() -> {
      File backup = null;
      File metadata = null;
      try {
        String name = displayName(selected);
        // The name is checked before anything is created, so an unsupported file leaves nothing in
        // the folder.
        if (!allowedName(name)) throw new IOException("Selecione um arquivo de save suportado (ex.: .mcr, .srm, .sav).");
        String id = UUID.randomUUID().toString();
        backup = new File(vault(), id + ".bak");
        metadata = new File(vault(), id + ".json");
        // createNewFile fails if the file already exists, so an existing copy is never
        // overwritten.
        if (!backup.createNewFile()) throw new IOException("Falha ao criar versão independente.");
        MessageDigest sha = digest();
        long size = 0;
        try (
          InputStream in = getContext().getContentResolver().openInputStream(selected);
          OutputStream out = new FileOutputStream(backup)
        ) {
          if (in == null) throw new IOException("Não foi possível ler o arquivo escolhido.");
          byte[] buffer = new byte[8192];
          int count;
          while ((count = in.read(buffer)) != -1) {
            size += count;
            // The total is checked before the chunk is written, so at most LIMIT bytes reach the
            // disk. The throw leads to the catch below, which deletes the partial file.
            if (size > LIMIT) throw new IOException("O limite é 32 MB por arquivo.");
            sha.update(buffer, 0, count);
            out.write(buffer, 0, count);
          }
          out.flush();
        }
        // An empty source is refused only after the copy, and its empty .bak is removed by the
        // catch.
        if (size < 1) throw new IOException("Arquivo de save vazio.");
        JSONObject entry = new JSONObject();
        entry.put("id", id);
        entry.put("name", name);
        entry.put("size", size);
        entry.put("sha256", hex(sha.digest()));
        entry.put("createdAt", timestamp());
        entry.put("format", FORMAT);
        // Metadata is written only after the content and hash are complete. If the process stops
        // between the two writes, the audit reports the .bak as orphaned.
        if (!metadata.createNewFile()) throw new IOException("Metadados já existentes.");
        try (OutputStream out = new FileOutputStream(metadata)) {
          out.write(entry.toString(2).getBytes(StandardCharsets.UTF_8));
          out.flush();
        }
        JSObject out = new JSObject();
        out.put("cancelled", false);
        out.put("record", entry);
        call.resolve(out);
      } catch (Exception e) {
        // Both files of the pair are removed on any failure, so no half-made pair remains.
        if (backup != null) backup.delete();
        if (metadata != null) metadata.delete();
        call.reject("Não foi possível proteger o save: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void exportSave(PluginCall call) {
    String id = call.getString("id");
    // The id is validated on the calling thread, so a malformed id is rejected before any folder
    // access.
    if (!goodId(id)) {
      call.reject("Backup inválido.");
      return;
    }
    worker.execute(() -> {
      try {
        JSONObject record = record(id);
        verify(id, record);
        // Digits of "yyyy-MM-ddTHH:mm:ss.SSSZ" give 17 characters, and the first 14 are
        // yyyyMMddHHmmss. record() allows shorter text, in which case substring throws and the
        // export is rejected.
        String date = record.getString("createdAt").replaceAll("[^0-9]", "").substring(0, 14);
        String name = "PE-Backup-" + date + "-" + id.substring(0, 8) + "-" + record.getString("name");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // startActivityForResult is posted to the UI thread because this code runs on the worker.
        getActivity().runOnUiThread(() -> startActivityForResult(call, intent, "saveDestinationSelected"));
      } catch (Exception e) {
        call.reject("Backup corrompido ou inacessível: " + e.getMessage());
      }
    });
  }

  @ActivityCallback
  private void saveDestinationSelected(PluginCall call, ActivityResult result) {
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      JSObject out = new JSObject();
      out.put("cancelled", true);
      call.resolve(out);
      return;
    }
    Uri destination = result.getData().getData();
    worker.execute(() -> {
      try {
        // The id is read back from the saved call, and the record and hash are checked again
        // because the copy may have changed while the picker was open.
        String id = call.getString("id");
        JSONObject item = record(id);
        verify(id, item);
        try (
          InputStream in = new FileInputStream(new File(vault(), id + ".bak"));
          OutputStream out = getContext().getContentResolver().openOutputStream(destination, "w")
        ) {
          if (out == null) throw new IOException("Destino indisponível.");
          byte[] buffer = new byte[8192];
          int count;
          while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
          out.flush();
        }
        JSObject response = new JSObject();
        response.put("ok", true);
        // The response reports the stored hash, which was just re-verified against the copy.
        response.put("sha256", item.getString("sha256"));
        call.resolve(response);
      } catch (Exception e) {
        call.reject("Falha na exportação: " + e.getMessage());
      }
    });
  }
}
