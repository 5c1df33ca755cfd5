/*
 * Handles the accept and decline buttons of an incoming offer dialog. Mode 0 accepts request,
 * possibly after first asking for legacy storage permission, and any other mode declines it. Both
 * paths end in the model's acceptOffer with request.offerId and true or false.
 */
package app.transfer;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import top.raltavo.drop.MainActivity;

public final class StoragePermissionClick implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final IncomingOffer request;

    public StoragePermissionClick(MainActivity activity, IncomingOffer request, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        IncomingOffer incomingOffer = this.request;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                // Android 9 and below: ask once for legacy storage access when saving to the default folder
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && activity.getModel().pairStore.getFolderUri() == null
                        && !activity.getModel().prefs.getBoolean("legacy_storage_asked", false)
                        && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The asked flag is saved before the request, so the prompt appears only once
                    // while that flag stays stored, even if denied; checkSelfPermission returns 0
                    // when granted. In this branch the offer is not accepted here: its id is kept
                    // in pendingDeviceId and the request goes out with code 35.
                    activity.getModel().prefs.edit().putBoolean("legacy_storage_asked", true).apply();
                    activity.pendingDeviceId = incomingOffer.offerId;
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.STORAGE_PERMISSION_REQUEST);
                } else {
                    // A later Android version, a user-chosen folder, an earlier prompt or an
                    // existing grant all accept at once.
                    activity.getModel().acceptOffer(incomingOffer.offerId, true);
                }
                break;
            default:
                // Any other mode declines the offer.
                activity.getModel().acceptOffer(incomingOffer.offerId, false);
                break;
        }
    }
}
