/*
 * Delivers one engine message on the session's main handler by passing type and payload to
 * ClientSession.onEngineMessage. Any throwable from that call is caught and logged with the message
 * type, so it never leaves run.
 */
package app.transfer;

import android.util.Log;

public final class EventTask implements Runnable {

    public final ClientSession session;

    public final String type;

    public final String payload;

    public EventTask(final JsBridge jsBridge, final ClientSession session, final String type, final String payload) {
        this.session = session;
        this.type = type;
        this.payload = payload;
    }


@Override
    public final void run() {
        final ClientSession session = this.session;
        final String type = this.type;
        final String payload = this.payload;
        try {
            ClientSession.onEngineMessage(session, type, payload);
        } catch (final Throwable t) {
            Log.e("EventTask", "Engine message \"" + type + "\" failed", t);
        }
    }
}
