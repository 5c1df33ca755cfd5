/*
 * The shared empty list.
 */
package m;

import java.util.Collections;
import java.util.List;

public final class l_2 {
    public static final List a = Collections.emptyList();

    private l_2() {
    }
}
