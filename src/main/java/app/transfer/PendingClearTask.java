/*
 * Finish step of a MediaStore download: clears IS_PENDING so the file shows to other apps.
 */
package app.transfer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import app.downloads.DownloadStore;
import kotlin.jvm.functions.Function0;

public final class PendingClearTask implements Function0<Uri> {
    public final DownloadStore store;
    public final Uri uri;

    public PendingClearTask(DownloadStore store, Uri uri) {
        this.store = store;
        this.uri = uri;
    }

    @Override
    public Uri invoke() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.IS_PENDING, 0);
        ((ContentResolver) store.storage).update(uri, values, null, null);
        return uri;
    }
}
