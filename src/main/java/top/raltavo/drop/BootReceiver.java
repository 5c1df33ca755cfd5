/*
 * Reacts only to the boot-completed broadcast: it reads the private "settings" preferences and
 * starts ReadyService with the context when both the boot and background flags are set.
 */
package top.raltavo.drop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import c.ReadyServiceStarter;

/** Restarts the background service after boot if the user enabled it. */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null or different action fails equals and returns here, so no other broadcast reaches
        // the preferences.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Both flags default to false, so with no saved settings nothing happens;
        // SettingsSaveListener writes boot as background && boot.
        if (prefs.getBoolean("boot", false) && prefs.getBoolean("background", false)) {
            ReadyServiceStarter.start(context);
        }
    }
}
