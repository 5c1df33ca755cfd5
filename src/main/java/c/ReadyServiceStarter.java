/*
 * Starts the background receiving service.
 */
package c;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import top.raltavo.drop.ReadyService;

public abstract class ReadyServiceStarter {
    /** Starts ReadyService as a foreground service; false when Android refuses the start. */
    public static boolean start(Context context) {
        Intent intent = new Intent(context, ReadyService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (IllegalStateException | SecurityException refused) {
            return false;
        }
    }
}
