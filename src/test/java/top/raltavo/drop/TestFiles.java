/*
 * A content provider of named files for the tests: each has bytes, or only a declared size.
 */
package top.raltavo.drop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public final class TestFiles extends ContentProvider {
    /**
     * Both maps are static, so the provider instance that Robolectric creates sees what the test
     * put in.
     */
    static final Map<String, byte[]> DATA = new HashMap<>();
    static final Map<String, Long> SIZES = new HashMap<>();

    /**
     * Names added before this call are erased, so install must come first.
     */
    public static void install() {
        DATA.clear();
        SIZES.clear();
        Robolectric.setupContentProvider(TestFiles.class, "test.files");
    }

    public static Uri file(String name, byte[] bytes) {
        DATA.put(name, bytes);
        SIZES.put(name, (long) bytes.length);
        return Uri.parse("content://test.files/" + name);
    }

    public static Uri declared(String name, long size) {
        SIZES.put(name, size);
        return Uri.parse("content://test.files/" + name);
    }

    @Override public boolean onCreate() { return true; }

    /**
     * The projection is ignored. Each query returns one row of display name and size, and a name
     * that was never added gets a null size.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{uri.getLastPathSegment(), SIZES.get(uri.getLastPathSegment())});
        return cursor;
    }

    /**
     * Every open writes the bytes to a new temporary file. A name added only through declared()
     * has no bytes, so Files.write throws NullPointerException rather than FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = File.createTempFile("test", ".bin");
            Files.write(file.toPath(), DATA.get(uri.getLastPathSegment()));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
