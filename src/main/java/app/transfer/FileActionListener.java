/*
 * Handles the three choices built in ItemActionListener case 0 for one received file. Choice 0
 * opens the file with its MIME type. For an APK, it installs once installs from this app are
 * allowed; otherwise it sends the user to the unknown-sources settings and parks the file in
 * pendingInstallFile. Choice 1 sends the file again through the model. Choice 2 asks for
 * confirmation and leaves the delete to ItemActionListener action 5.
 */
package app.transfer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import top.raltavo.drop.MainActivity;

/** [0] open/install, [1] send, [2] delete. */
public final class FileActionListener implements DialogInterface.OnClickListener {
    public final boolean isApk;
    public final MainActivity activity;
    public final Received file;

    public FileActionListener(boolean isApk, MainActivity activity, Received file) {
        this.isApk = isApk;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final boolean apk = isApk;
        final MainActivity activity2 = activity;
        final Received file2 = file;
        // result starts as Unit.INSTANCE and is replaced by a core.FailureResult only when a try
        // block throws, so each branch checks it once after its try.
        Object result = Unit.INSTANCE;
        switch (which) {
            case 0:
                if (apk) {
                    // Below API 26 there is no per-app install grant, so the APK opens straight
                    // away with the package-archive MIME type.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity2.getPackageManager().canRequestPackageInstalls()) {
                        activity2.openReceivedFile(file2, "application/vnd.android.package-archive");
                        return;
                    }
                    // Remember the file until the install permission screen returns.
                    activity2.pendingInstallFile = file2;
                    try {
                        // Request code 33 lets the activity-result handling find
                        // pendingInstallFile after the settings screen returns. If starting the
                        // screen throws, the field is cleared and a toast says the firmware does
                        // not open this permission.
                        activity2.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity2.getPackageName())), MainActivity.INSTALL_PACKAGES_REQUEST);
                    } catch (Throwable th) {
                        result = new core.FailureResult(th);
                    }
                    if (core.Results.exceptionOrNull(result) != null) {
                        activity2.pendingInstallFile = null;
                        activity2.showToast("Прошивка не открывает разрешение на установку APK для RaltavoDrop.");
                    }
                    return;
                }
                // Other files open with the MIME type stored on the Received.
                activity2.openReceivedFile(file2, file2.mime);
                return;
            case 1:
                try {
                    ClientSession model = activity2.getModel();
                    // storage.toSource turns the file back into a source, which is sent as a
                    // one-element list; any throw in either step shows a file-unavailable toast.
                    List singletonList = Collections.singletonList(activity2.getModel().pairStore.shareUri(file2));
                    model.sendFiles(singletonList);
                } catch (Throwable th) {
                    result = new core.FailureResult(th);
                }
                if (core.Results.exceptionOrNull(result) != null) {
                    activity2.showToast("Файл недоступен.");
                }
                return;
            case 2:
                // Deletion waits for the confirm button, whose action 5 lands in
                // ItemActionListener's default branch.
                new AlertDialog.Builder(activity2).setMessage("Удалить файл " + file2.name + "?").setPositiveButton("Удалить", new ItemActionListener(activity2, file2, 5)).setNegativeButton("Отмена", null).show();
                return;
            default:
                return;
        }
    }
}
