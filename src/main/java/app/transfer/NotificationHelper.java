/*
 * WebView settings that need API 26.
 */
package app.transfer;

import android.webkit.WebSettings;

public final class NotificationHelper {
    private NotificationHelper() {
    }

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
