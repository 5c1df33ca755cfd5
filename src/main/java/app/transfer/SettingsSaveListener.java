/*
 * Positive-button handler for the settings dialog. It saves the device name and sends it, then
 * stores the background, boot and tv_layout flags. Next it starts the service and may request
 * notification permission, or stops ReadyService. Finally it recreates the activity if the layout
 * flag changed. The old tv_layout value must be read before the preferences are written.
 */
package app.transfer;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.EditText;

import kotlin.text.StringsKt;

import top.raltavo.drop.MainActivity;
import top.raltavo.drop.ReadyService;

import c.ReadyServiceStarter;

/** Applies the settings dialog: device name, background service, and the TV layout toggle. */
public final class SettingsSaveListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameInput;
    public final CheckBox tvCheck;
    public final CheckBox backgroundCheck;
    public final CheckBox bootCheck;

    public SettingsSaveListener(MainActivity activity, EditText nameInput, CheckBox tvCheck, CheckBox backgroundCheck, CheckBox bootCheck) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.tvCheck = tvCheck;
        this.backgroundCheck = backgroundCheck;
        this.bootCheck = bootCheck;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity2 = activity;
        ClientSession model = activity2.getModel();
        String name = nameInput.getText().toString();
        // The same bound of 64 is applied to Build.MODEL on the fallback path, so both sources go
        // through StringsKt.take.
        String deviceName = StringsKt.take(StringsKt.trim(name).toString(), 64);
        if (StringsKt.isBlank(deviceName)) {
            // Fall back to the device model.
            deviceName = StringsKt.take(Build.MODEL, 64);
        }
        // The stored name and the one passed to model.send under the key "name" are the same
        // string.
        model.prefs.edit().putString("device_name", deviceName).apply();
        model.callEngine("name", deviceName);
        // Rebuild only if the layout toggle actually changed - the other settings don't change the layout.
        boolean rebuild = tvCheck.isChecked() != activity2.getModel().prefs.getBoolean("tv_layout", false);
        // boot is stored as background && boot, so unchecking background also clears boot, and
        // BootReceiver needs both.
        activity2.getModel().prefs.edit().putBoolean("background", backgroundCheck.isChecked()).putBoolean("boot", backgroundCheck.isChecked() && bootCheck.isChecked()).putBoolean("tv_layout", tvCheck.isChecked()).apply();
        if (backgroundCheck.isChecked()) {
            // A false return from ReadyServiceStarter.start shows a toast saying Android restricted
            // the background service.
            if (!ReadyServiceStarter.start(activity2)) {
                activity2.showToast("Android ограничил запуск фоновой службы.");
            }
            // On API 33 and later, posting notifications needs a runtime grant; 34 is this
            // request's code for the permission result callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity2.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                activity2.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 34);
            }
        } else {
            // Unchecking background stops ReadyService directly; stopService returns false without
            // error when the service is not running.
            activity2.stopService(new Intent(activity2, ReadyService.class));
        }
        if (rebuild) {
            // Layout family changed -> rebuild the UI.
            activity2.recreate();
        }
    }
}
