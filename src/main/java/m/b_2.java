/*
 * First-in, first-out list of received messages: addLast appends, removeFirst drops the oldest.
 * b holds the elements in order and c_3 counts them; d is the shared empty array a new log starts
 * with.
 */
package m;

import java.util.AbstractList;
import java.util.Arrays;

public final class b_2 extends AbstractList<Object> {
    public static final Object[] d = new Object[0];

    public Object[] b = d;
    public int c_3;

    public void addLast(Object element) {
        if (c_3 == b.length) {
            b = Arrays.copyOf(b, Math.max(8, c_3 * 2));
        }
        b[c_3++] = element;
    }

    public Object removeFirst() {
        Object first = get(0);
        System.arraycopy(b, 1, b, 0, --c_3);
        b[c_3] = null;
        return first;
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= c_3) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + c_3);
        }
        return b[index];
    }

    @Override
    public int size() {
        return c_3;
    }
}
