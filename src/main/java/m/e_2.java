/*
 * Fixed-size list view of an array.
 */
package m;

import java.util.Arrays;
import java.util.List;

public final class e_2 {
    private e_2() {
    }

    public static List s(Object[] items) {
        return Arrays.asList(items);
    }
}
