/*
 * List helpers: u copies any iterable into a new list, t joins items one per line.
 */
package m;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {
    private d_2() {
    }

    public static List u(Iterable items) {
        ArrayList copy = new ArrayList();
        for (Object item : items) {
            copy.add(item);
        }
        return copy;
    }

    public static String t(Iterable items) {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(item);
        }
        return text.toString();
    }
}
