/*
 * Stand-in for Android's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks, over a folder of this machine:
 * document "primary:PATH" is the file PATH under that folder. It does only what saving into a
 * chosen folder asks of it: create, rename and delete a document, list a folder's documents and
 * tell a document's name and size, and open a document. install(root) registers it as the device would
 * have it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class ExternalStorageDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    static File root;

    public static void install(File folder) {
        root = folder;
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = ExternalStorageDocuments.class.getName();
        info.packageName = context.getPackageName();
        info.exported = true;
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        try {
            shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                    new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(ExternalStorageDocuments.class, AUTHORITY);
    }

    /** The tree URI a folder picker gives for PATH under the folder. */
    public static Uri tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    static File file(String documentId) {
        return new File(root, documentId.substring("primary:".length()));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        String id = DocumentsContract.getDocumentId(uri);
        String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        File file = file(id);
        File created = null;
        try {
            switch (method) {
                case "android:createDocument":
                    created = new File(file, name);
                    // A name that already exists makes this stub throw, unlike the device's
                    // provider, which picks a unique name. The MIME type is also ignored, so a
                    // plain file is made even where the device would make a folder.
                    if (!created.createNewFile()) throw new IllegalStateException("Exists: " + created);
                    id = id.endsWith(":") ? id + name : id + "/" + name;
                    break;
                case "android:renameDocument":
                    created = new File(file.getParentFile(), name);
                    if (created.exists() || !file.renameTo(created)) throw new IllegalStateException("Cannot rename to " + name);
                    id = id.substring(0, Math.max(id.lastIndexOf('/'), id.indexOf(':')) + 1) + name;
                    break;
                case "android:deleteDocument":
                    if (!file.delete()) throw new IllegalStateException("Cannot delete " + id);
                    return new Bundle();
                default:
                    throw new UnsupportedOperationException(method);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.isTreeUri(uri)
                ? DocumentsContract.buildDocumentUriUsingTree(uri, id) : DocumentsContract.buildDocumentUri(AUTHORITY, id));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only name and size columns are returned, whatever the projection asks. The device's
        // provider also gives document id, MIME type, flags and last-modified time.
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE});
        File file = file(DocumentsContract.getDocumentId(uri));
        if (uri.getPath().endsWith("/children")) {
            String[] names = file.list();
            for (String name : names == null ? new String[0] : names) {
                cursor.addRow(new Object[]{name, new File(file, name).length()});
            }
        } else if (file.exists()) {
            cursor.addRow(new Object[]{file.getName(), file.length()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    /**
     * The device's provider reports each document's MIME type here, while this stub always gives
     * null.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
