/*
 * Pairs kept flat in one array, key then value, that DownloadStore's pair-access methods read.
 */
package app.downloads;

public final class PairArrayMap {
    public Object[] array = new Object[0];
    public int size;

    /** Drops the pair at index and moves the later pairs down. */
    public void removeAt(int index) {
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
    }
}
