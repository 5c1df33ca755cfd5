/*
 * Relays system network changes to the session. Each callback posts a ConnectivityRunnable onto
 * the session's main handler, with code 3 when a network becomes available and 2 when one is lost,
 * so connectivity handling never runs on ConnectivityManager's callback thread.
 */
package app.transfer;

import android.net.ConnectivityManager;
import android.net.Network;

import checks.Preconditions;

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    public final ClientSession session;

    public NetworkMonitor(final ClientSession session) {
        this.session = session;
    }

    @Override
    public final void onAvailable(final Network network) {
        Preconditions.checkParameter(network, "network");
        final ClientSession session = this.session;
        session.mainHandler.post(new ConnectivityRunnable(session, 3));
    }

    @Override
    public final void onLost(final Network network) {
        Preconditions.checkParameter(network, "network");
        final ClientSession session = this.session;
        session.mainHandler.post(new ConnectivityRunnable(session, 2));
    }
}
