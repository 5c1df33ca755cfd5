/*
 * Builds notifications on a named channel, creating the channel first, with the app's icon.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import top.raltavo.drop.R;

public final class NotificationFactory {
    private NotificationFactory() {
    }

    @SuppressWarnings("deprecation")
    public static Notification.Builder builder(Context context, String channel) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channel);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.drawable.drop_icon);
    }
}
