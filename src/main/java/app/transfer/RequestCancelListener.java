/*
 * Declines an incoming offer when its dialog is cancelled, as by a back press, calling acceptOffer
 * with false just as the decline button of StoragePermissionClick does, so a cancelled prompt
 * still gets an answer.
 */
package app.transfer;

import android.content.DialogInterface;

import top.raltavo.drop.MainActivity;

public final class RequestCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final IncomingOffer request;

    public RequestCancelListener(MainActivity activity, IncomingOffer request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        mainActivity.getModel().acceptOffer(this.request.offerId, false);
    }
}
