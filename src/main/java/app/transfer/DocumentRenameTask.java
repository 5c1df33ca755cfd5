/*
 * Finish step of a download into a chosen folder: renames the hidden .part document to the first
 * name that no document in the folder has yet.
 */
package app.transfer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.util.HashSet;

import app.downloads.DownloadStore;
import kotlin.jvm.functions.Function0;

public final class DocumentRenameTask implements Function0<Uri> {
    public final Uri tree;
    public final String rootId;
    public final DownloadStore store;
    public final String name;
    public final Uri document;

    public DocumentRenameTask(Uri tree, String rootId, DownloadStore store, String name, Uri document) {
        this.tree = tree;
        this.rootId = rootId;
        this.store = store;
        this.name = name;
        this.document = document;
    }

    @Override
    public Uri invoke() {
        ContentResolver resolver = (ContentResolver) store.storage;
        HashSet<String> taken = new HashSet<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootId);
        try (Cursor cursor = resolver.query(children, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                taken.add(cursor.getString(0));
            }
        }
        String free = DownloadStore.uniqueFileName(name, taken::contains);
        try {
            Uri renamed = DocumentsContract.renameDocument(resolver, document, free);
            // A provider that keeps the document's id answers null: the URI stays valid.
            return renamed == null ? document : renamed;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
