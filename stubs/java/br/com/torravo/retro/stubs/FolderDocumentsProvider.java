/*
 * Stand-in for the device's storage provider (the one behind the system pickers): a
 * DocumentsProvider over one folder of this machine, with one root, tree and child documents,
 * display name, size and MIME type, open for read and write ("r", "w", "wt") and create. The tests
 * and the start command register it under AUTHORITY and hand its URIs back from the pickers.
 * Robolectric's content resolver calls a provider's pre-O query(uri, projection, selection, ...),
 * which DocumentsProvider refuses, so a small Transport stands where the device's binder would and
 * hands each call on in the form DocumentsProvider takes.
 */
package br.com.torravo.retro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public class FolderDocumentsProvider extends android.provider.DocumentsProvider {
  public static final String AUTHORITY = "br.com.torravo.retro.stubs.storage";
  private static final String ROOT = "root";
  private static final String[] ROOT_COLUMNS = {
    Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS
  };
  private static final String[] DOCUMENT_COLUMNS = {
    Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
    Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS
  };

  /** The folder that register() was given; the provider is created with no arguments. */
  private static File base;

  /** Registers a provider over {@code base} under AUTHORITY, as the device's storage would be. */
  public static FolderDocumentsProvider register(File base) {
    FolderDocumentsProvider.base = base;
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    FolderDocumentsProvider provider = new FolderDocumentsProvider();
    provider.attachInfo(RuntimeEnvironment.getApplication(), info);
    ProviderInfo transportInfo = new ProviderInfo();
    transportInfo.authority = AUTHORITY;
    transportInfo.exported = true;
    Transport transport = new Transport(provider);
    transport.attachInfo(RuntimeEnvironment.getApplication(), transportInfo);
    ShadowContentResolver.registerProviderInternal(AUTHORITY, transport);
    return provider;
  }

  /** Hands the resolver's calls on to the provider as the device's binder transport would. */
  private static class Transport extends ContentProvider {
    private final FolderDocumentsProvider provider;

    Transport(FolderDocumentsProvider provider) {
      this.provider = provider;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Selection, its arguments and the sort order are dropped here, so a caller's requested
      // order has no effect and child listings always come back sorted by path.
      return provider.query(uri, projection, (Bundle) null, null);
    }

    @Override
    public String getType(Uri uri) {
      return provider.getType(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return provider.openFile(uri, mode);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      return provider.call(method, arg, extras);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }
  }

  /** The URI the system picker gives for {@code file}: a tree for a folder, else a document. */
  public Uri uriFor(File file) {
    String id = idOf(file);
    return file.isDirectory()
      ? DocumentsContract.buildTreeDocumentUri(AUTHORITY, id)
      : DocumentsContract.buildDocumentUri(AUTHORITY, id);
  }

  private String idOf(File file) {
    Path root = base.getAbsoluteFile().toPath().normalize();
    Path relative = root.relativize(file.getAbsoluteFile().toPath().normalize());
    if (relative.startsWith("..")) throw new IllegalArgumentException(file + " is not under " + base);
    return relative.toString().isEmpty() ? ROOT : ROOT + "/" + relative;
  }

  private File fileOf(String id) throws FileNotFoundException {
    if (!id.equals(ROOT) && !id.startsWith(ROOT + "/") || id.contains("/../")) {
      throw new FileNotFoundException("No document " + id);
    }
    File file = id.equals(ROOT) ? base : new File(base, id.substring(ROOT.length() + 1));
    if (!file.exists()) throw new FileNotFoundException("No document " + id);
    return file;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    MatrixCursor roots = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
    roots.newRow()
      .add(Root.COLUMN_ROOT_ID, ROOT)
      .add(Root.COLUMN_DOCUMENT_ID, ROOT)
      .add(Root.COLUMN_TITLE, base.getName())
      .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
    return roots;
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
    addRow(cursor, documentId, fileOf(documentId));
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
      throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
    File[] children = fileOf(parentDocumentId).listFiles();
    if (children != null) {
      Arrays.sort(children);
      for (File child : children) addRow(cursor, parentDocumentId + "/" + child.getName(), child);
    }
    return cursor;
  }

  private void addRow(MatrixCursor cursor, String id, File file) {
    // Folders are flagged only for create and files only for write; the device's file-backed
    // storage provider also sets delete, rename and move flags on writable documents.
    cursor.newRow()
      .add(Document.COLUMN_DOCUMENT_ID, id)
      .add(Document.COLUMN_DISPLAY_NAME, id.equals(ROOT) ? base.getName() : file.getName())
      .add(Document.COLUMN_SIZE, file.isFile() ? file.length() : null)
      .add(Document.COLUMN_MIME_TYPE, mimeOf(file))
      .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
      .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
  }

  private static String mimeOf(File file) {
    if (file.isDirectory()) return Document.MIME_TYPE_DIR;
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    String mime = dot < 0 ? null : MimeTypeMap.getSingleton()
      .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    return mime != null ? mime : "application/octet-stream";
  }

  @Override
  public boolean isChildDocument(String parentDocumentId, String documentId) {
    return documentId.startsWith(parentDocumentId + "/");
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
      throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String createDocument(String parentDocumentId, String mimeType, String displayName)
      throws FileNotFoundException {
    File file = new File(fileOf(parentDocumentId), displayName);
    try {
      // An existing name fails here with FileNotFoundException, where the device's file-backed
      // storage provider would create the document under a new unique name instead.
      boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
      if (!made) throw new FileNotFoundException("Exists: " + displayName);
    } catch (IOException error) {
      throw new FileNotFoundException(error.getMessage());
    }
    return parentDocumentId + "/" + displayName;
  }
}
