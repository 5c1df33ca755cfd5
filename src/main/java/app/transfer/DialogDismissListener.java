/*
 * Clears the activity's references to a dialog once it is dismissed, so later code sees null
 * rather than a closed dialog.
 */
package app.transfer;

import android.content.DialogInterface;

import top.raltavo.drop.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;

    public DialogDismissListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Mode 0 drops the incoming dialog with its pending sender name; any other mode drops the
        // connect dialog with its code label and QR image, which is what the null check on
        // connectDialog in SettingsClickHandler relies on.
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.incomingDialog = null;
                mainActivity.pendingSenderName = null;
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.codeLabel = null;
                mainActivity2.qrImage = null;
                mainActivity2.connectDialog = null;
                return;
        }
    }
}
