/*
 * Guards the engine WebView. It serves only the two bundled engine assets and refuses every other
 * resource with an empty 403. It blocks all navigation. When the renderer crashes, it resets the
 * session's engine and posts a notice, and it schedules a reconnect a second later when the
 * session is hidden or in the foreground.
 */
package app.transfer;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

import checks.Preconditions;
import core.ValuePair;
import util.Headers;

public final class EngineWebViewClient extends WebViewClient {

    public final ClientSession session;

    public EngineWebViewClient(final ClientSession session) {
        this.session = session;
    }

    /**
     * Returning true tells WebView the crash was handled, so the app process is not terminated
     * along with the renderer.
     */
    @Override
    public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
        try {
            Preconditions.checkParameter(view, "view");
            Preconditions.checkParameter(detail, "detail");
            final ClientSession session = this.session;
            session.resetEngine();
            final JSONObject put = new JSONObject().put(
                    "message", "Движок соединения перезапущен. Передачи отменены.");
            Preconditions.checkValue(put, "put(...)");
            session.notifyListeners("notice", put);
            if (session.hidden || session.inForeground) {
                // Posts ConnectivityRunnable with code 1 after 1000 ms. This is the same runnable
                // type that NetworkMonitor posts with codes 2 and 3.
                session.mainHandler.postDelayed(new ConnectivityRunnable(session, 1), 1000L);
            }
            return true;
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Only plain GET requests for the bundled engine files on the app host are served; everything else is refused.
    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView webView, final WebResourceRequest request) {
        try {
            Preconditions.checkParameter(webView, "view");
            Preconditions.checkParameter(request, "request");
            final Uri url = request.getUrl();
            final String encodedPath = url.getEncodedPath();
            // All six checks must hold. Port -1 means the URL names no explicit port, so a URL
            // with an explicit port, user info or a query is refused even when its path matches.
            final boolean allowed = Preconditions.areEqual(request.getMethod(), "GET") && Preconditions.areEqual(url.getScheme(), "https")
                    && Preconditions.areEqual(url.getHost(), "transfer.example")
                    && url.getPort() == -1 && url.getUserInfo() == null && request.getUrl().getEncodedQuery() == null;
            ValuePair asset;
            if (allowed) {
                // An exact match on the encoded path picks the asset name and MIME type. Any other
                // path leaves asset null and falls through to the 403.
                asset = Preconditions.areEqual(encodedPath, "/_android_transport/engine.html") ?
                        new ValuePair("engine.html", "text/html") : Preconditions.areEqual(encodedPath, "/_android_transport/engine.js") ?
                        new ValuePair("engine.js", "application/javascript") : null;
                if (asset != null) {
                    // ValuePair.first is the asset file name and second is the MIME type; the
                    // asset is opened anew for each request.
                    return new WebResourceResponse((String) asset.second, "UTF-8", this.session.context.getAssets().open((String) asset.first));
                }
            }
            // Returning a response rather than null stops WebView from fetching the request
            // itself, so a refused request never reaches the network.
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Headers.DEFAULT,
                    new ByteArrayInputStream(new byte[0]));
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returning true cancels every navigation, so the page never leaves the loaded engine
     * document.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        Preconditions.checkParameter(view, "view");
        Preconditions.checkParameter(request, "request");
        return true;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
