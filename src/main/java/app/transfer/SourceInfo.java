/*
 * Value-style record of one source to send. uri, name, mimeType, size and the optional cacheFile
 * are fixed, while offset and stream are mutable and start at 0 and null. equals, hashCode and
 * toString cover all seven fields, including the mutable ones.
 */
package app.transfer;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;

/** One source: its URI, name, type, size, cache file, read offset and open stream. */
public final class SourceInfo {
    public final long size;

    public final Uri uri;

    public final String name;
    /**
     * Part of equals and hashCode, so an instance's hash changes when offset or stream changes;
     * hash-based collections must not hold one while it is being read.
     */
    public long offset;

    public final String mimeType;
    /**
     * May be null and is null-checked in equals and hashCode, whereas hashCode needs uri, name and
     * mimeType to be non-null.
     */
    public final File cacheFile;
    public InputStream stream;

    public SourceInfo(Uri uri, String name, String str, long j, File fileInput) {
        this.uri = uri;
        this.name = name;
        this.mimeType = str;
        this.size = j;
        this.cacheFile = fileInput;
        this.offset = 0L;
        this.stream = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceInfo)) {
            return false;
        }
        SourceInfo that = (SourceInfo) obj;
        // Streams compare through Objects.equals, so two sources with different open streams are
        // unequal even with the same uri and offset.
        return Objects.equals(this.uri, that.uri) && Objects.equals(this.name, that.name) && Objects.equals(this.mimeType, that.mimeType) && this.size == that.size &&
                Objects.equals(this.cacheFile, that.cacheFile) && this.offset == that.offset && Objects.equals(this.stream, that.stream);
    }

    @Override
    public int hashCode() {
        int iHashCode = this.uri.hashCode();
        int iHashCode2 = this.name.hashCode();
        // The chain works out to
        // ((((((h(uri)*31+h(name))*31+h(mime))*31+h(size))*31+h(cache))*31+h(offset))*31+h(stream)),
        // where a null cache or stream counts as 0.
        int iHashCode3 = (this.mimeType.hashCode() + ((iHashCode2 + (iHashCode * 31)) * 31)) * 31;
        File file = this.cacheFile;
        int iHashCode4 = (Long.hashCode(this.offset) + ((((Long.hashCode(this.size) + iHashCode3) * 31) + (file == null ? 0 : file.hashCode())) * 31)) * 31;
        InputStream inputStream = this.stream;
        return iHashCode4 + (inputStream != null ? inputStream.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Source(uri=" + this.uri + ", name=" + this.name + ", mime=" + this.mimeType + ", size=" + this.size + ", cache=" + this.cacheFile +
                ", offset=" + this.offset + ", stream=" + this.stream + ")";
    }
}
