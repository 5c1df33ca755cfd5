/*
 * Response headers for WebResourceResponse; DEFAULT sends none.
 */
package util;

import java.util.Collections;
import java.util.Map;

public final class Headers {
    public static final Map<String, String> DEFAULT = Collections.emptyMap();

    private Headers() {
    }
}
