/*
 * Handles dialog clicks with a mode fixed at construction: mode 0 sends text typed into an
 * EditText, and any other mode acts on a Device picked from the peer menu that SendOptionsAction
 * builds. The fields target and text change meaning with the mode: the EditText and an optional
 * peer id in mode 0, the Device and its label otherwise.
 */
package app.transfer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import top.raltavo.drop.MainActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object target;
    public final String text;

    public DialogChoiceListener(MainActivity activity, Object obj, String str, int i) {
        this.mode = i;
        this.activity = activity;
        this.target = obj;
        this.text = str;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String str = this.text;
        MainActivity activity = this.activity;
        Object obj = this.target;
        switch (this.mode) {
            case 0:
                EditText editText = (EditText) obj;
                activity.getModel().sendText(editText.getText().toString());
                // The text goes to sendText first; only when a peer id was given is the pending
                // content then sent to that peer, otherwise nothing more happens here.
                if (str != null) {
                    activity.getModel().sendPendingTo(str);
                    return;
                }
                return;
            default:
                Device device = (Device) obj;
                String str2 = device.id;
                if (which == 0) {
                    // Row 0: the device id is stored in the activity's pendingText before
                    // pickFiles is called.
                    activity.pendingText = str2;
                    activity.openFilePicker();
                    return;
                } else if (which != 1) {
                    // Rows other than 0, 1 and 2 do nothing.
                    if (which != 2) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Соединение");
                    String verification = device.verification;
                    // When the check on verification holds, it is set to null so no code line is
                    // shown.
                    if (StringsKt.isBlank(verification)) {
                        verification = null;
                    }
                    // Up to three lines: the label, the code line and a paired note; nulls are
                    // filtered out below, so a paired device with no code shows only the label and
                    // the paired note.
                    Iterable lines = ArraysKt.asList(new String[]{str, verification != null ? "Проверочный код: ".concat(verification) : null, device.paired ? "Сопряжённое устройство" : null});
                    ArrayList arrayList = new ArrayList();
                    for (Object obj2 : lines) {
                        if (obj2 != null) {
                            arrayList.add(obj2);
                        }
                    }
                    builder.setMessage(CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", null)).setPositiveButton("Закрыть", null).show();
                    return;
                } else {
                    // Row 1 opens the text input dialog aimed at this device's id.
                    activity.showTextInputDialog(str2);
                    return;
                }
        }
    }
}
