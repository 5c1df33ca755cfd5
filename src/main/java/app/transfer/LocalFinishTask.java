/*
 * Finish step of a local download: renames the .part file to the first free name in its folder.
 */
package app.transfer;

import android.net.Uri;

import java.io.File;

import app.downloads.DownloadStore;
import kotlin.jvm.functions.Function0;

public final class LocalFinishTask implements Function0<Uri> {
    public final File dir;
    public final DownloadStore store;
    public final String name;
    public final File part;

    public LocalFinishTask(File dir, DownloadStore store, String name, File part) {
        this.dir = dir;
        this.store = store;
        this.name = name;
        this.part = part;
    }

    @Override
    public Uri invoke() {
        File target = new File(dir, DownloadStore.uniqueFileName(name, candidate -> new File(dir, candidate).exists()));
        if (!part.renameTo(target)) {
            throw new IllegalStateException("Cannot rename " + part + " to " + target);
        }
        return Uri.fromFile(target);
    }
}
