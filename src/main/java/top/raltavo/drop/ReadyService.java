/*
 * Foreground service for background receiving: while it runs the session is hidden, so leaving
 * the screen keeps the engine; when it stops the engine goes unless a screen still shows.
 */
package top.raltavo.drop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.transfer.ClientSession;
import notifications.NotificationFactory;

public final class ReadyService extends Service {
    private ClientSession session() {
        return ((DropApp) getApplication()).appContainer.getValue();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(19, NotificationFactory.builder(this, "ready")
                .setContentTitle("ShareBox принимает файлы в фоне")
                .setOngoing(true).build());
        ClientSession session = session();
        session.hidden = true;
        session.createWebView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ClientSession session = session();
        session.hidden = false;
        if (!session.inForeground) {
            session.resetEngine();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
