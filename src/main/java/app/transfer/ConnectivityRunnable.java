/*
 * Session work posted to the main handler: code 0 is the idle disconnect after the last screen
 * left, 1 brings the engine back after a renderer crash while it is still wanted, 2 and 3 tell the
 * engine page that the network was lost or is available again.
 */
package app.transfer;

public final class ConnectivityRunnable implements Runnable {
    public final ClientSession session;
    public final int code;

    public ConnectivityRunnable(ClientSession session, int code) {
        this.session = session;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                session.setForeground(false);
                break;
            case 1:
                if (session.hidden || session.inForeground) {
                    session.createWebView();
                }
                break;
            default:
                // Only a live engine is told; the callback is unregistered once it is gone.
                if (session.webView != null) {
                    session.callEngine("network", code == 3);
                }
                break;
        }
    }
}
