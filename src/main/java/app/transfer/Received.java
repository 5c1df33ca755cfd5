/*
 * A saved incoming file: where it lies, its name, type and size, and the folder tree it was saved
 * into (null for the default place). toJson gives the record that common.toReceived reads back.
 */
package app.transfer;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class Received {
    public final Uri uri;
    public final String name;
    public final String mime;
    public final long size;
    public final Uri tree;

    public Received(Uri uri, String name, String mime, long size, Uri tree) {
        this.uri = uri;
        this.name = name;
        this.mime = mime;
        this.size = size;
        this.tree = tree;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("uri", uri.toString())
                .put("name", name)
                .put("mime", mime)
                .put("size", size)
                .put("tree", tree == null ? null : tree.toString());
    }
}
