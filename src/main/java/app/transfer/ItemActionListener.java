/*
 * One DialogInterface listener serves every item dialog: action picks the branch and fixes the
 * payload type. For actions 0, 1 and 4 the payload is a list of Received, IncomingText or Pairing,
 * indexed by the tapped row. For actions 2 and 3 and the default branch it is a single
 * IncomingText, Uri or Received. The list branches open a follow-up dialog whose buttons carry new
 * ItemActionListener, FileActionListener or PairActionListener instances, so the chain moves from
 * list to item to action. A throw while starting an activity or deleting a file becomes a toast.
 */
package app.transfer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import top.raltavo.drop.MainActivity;

/**
 * Click handler shared by the item dialogs; {@link #action} selects what a click does and what
 * {@link #payload} holds.
 */
public final class ItemActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object payload;
    public final MainActivity activity;

    /**
     * Used for the list actions; the list becomes the payload that which indexes into.
     */
    public ItemActionListener(List list, MainActivity activity, int action) {
        this.action = action;
        this.payload = list;
        this.activity = activity;
    }

    /**
     * Used for the single-object actions; the payload must match the cast in that branch or
     * onClick throws ClassCastException.
     */
    public ItemActionListener(MainActivity activity, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int i = which;
        switch (action) {
            case 0: {
                // Received file -> open / send / delete.
                // This branch casts to ArrayList while cases 1 and 4 cast to List, so action 0
                // needs an ArrayList payload; which must be a valid index.
                Received r = (Received) ((ArrayList) payload).get(i);
                MainActivity activity2 = activity;
                // The .apk test picks the first label, install or open, and is passed on so
                // FileActionListener chooses the install path.
                boolean apk = StringsKt.endsWith(r.name, ".apk", true);
                // Keep the order open/install, send, delete, because FileActionListener switches
                // on indexes 0, 1 and 2.
                String[] strArr = new String[3];
                strArr[0] = apk ? "Установить" : "Открыть";
                strArr[1] = "Отправить";
                strArr[2] = "Удалить";
                new AlertDialog.Builder(activity2).setTitle(r.name).setItems(strArr, new FileActionListener(apk, activity2, r)).setNegativeButton("Назад", null).show();
                break;
            }
            case 1: {
                IncomingText t = (IncomingText) ((List) payload).get(i);
                // The body, after StringsKt.trim, is parsed only to test whether it is a web link;
                // the dialog still shows the raw textBody.
                Uri u = Uri.parse(StringsKt.trim(t.textBody).toString());
                final String scheme = u.getScheme();
                // Only http(s) links with a host get an "open link" button.
                Uri openable = ArraysKt.asList(new String[]{"https", "http"}).contains(scheme) && u.getHost() != null ? u : null;
                // Copy uses action 2 with the IncomingText itself as the payload; Close has no
                // listener and only dismisses.
                AlertDialog.Builder positiveButton = new AlertDialog.Builder(activity).setTitle(t.textName).setMessage(t.textBody).setPositiveButton("Копировать", new ItemActionListener(activity, t, 2)).setNegativeButton("Закрыть", null);
                if (openable != null) {
                    // The neutral button opens the link through action 3, with the Uri as the
                    // payload.
                    positiveButton.setNeutralButton("Открыть ссылку", new ItemActionListener(activity, openable, 3));
                }
                positiveButton.show();
                break;
            }
            case 2: {
                MainActivity activity3 = activity;
                ClipboardManager cm = activity3.getSystemService(ClipboardManager.class);
                // The clip label is a fixed app name; the copied text is the raw textBody.
                cm.setPrimaryClip(ClipData.newPlainText("RaltavoDrop", ((IncomingText) payload).textBody));
                activity3.showToast("Скопировано в буфер обмена.");
                break;
            }
            case 3: {
                Uri uri = (Uri) payload;
                openUri(activity, uri);
                break;
            }
            case 4: {
                Pairing p = (Pairing) ((List) payload).get(i);
                // The toggle label follows p.auto, and the message warns that auto-accepted files
                // from this device are saved without asking. The toggle goes to PairActionListener
                // action 0 and remove-pair to action 1.
                new AlertDialog.Builder(activity).setTitle(p.name).setMessage("При автоприёме файлы от этого устройства сохраняются без запроса.").setPositiveButton(p.auto ? "Отключить автоприём" : "Включить автоприём", new PairActionListener(activity, p, 0)).setNeutralButton("Удалить пару", new PairActionListener(activity, p, 1)).setNegativeButton("Назад", null).show();
                break;
            }
            // Any action outside 0-4 deletes the single Received payload; FileActionListener's
            // delete confirmation uses 5.
            default: {
                Received r = (Received) payload;
                deleteReceived(activity, r);
                break;
            }
        }
    }

    /** Opens the link with ACTION_VIEW; tells the user when no app can handle it. */
    private static void openUri(MainActivity activity2, Uri uri) {
        final Uri u = uri;
        Object result;
        try {
            activity2.startActivity(new Intent(Intent.ACTION_VIEW, u));
            // A throw, such as no activity for the link, is wrapped in core.FailureResult, and the toast
            // appears when core.Results.exceptionOrNull returns non-null for the result.
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = new core.FailureResult(th);
        }
        if (core.Results.exceptionOrNull(result) != null) {
            activity2.showToast("Браузер для открытия ссылки не найден.");
        }
    }

    private static void deleteReceived(MainActivity activity, Received item) {
        // Delete the received file; report whether it was actually removed.
        final Received r = item;
        Object result;
        Object value;
        try {
            // A throw from storage.delete is wrapped in core.FailureResult and counted as false, so the user
            // gets the failure toast instead of a crash; any other result is read as a Boolean.
            result = activity.getModel().pairStore.addFile(r);
        } catch (Throwable th) {
            result = new core.FailureResult(th);
        }
        if (result instanceof core.FailureResult) {
            value = Boolean.FALSE;
        } else {
            value = result;
        }
        activity.showToast(((Boolean) value).booleanValue() ? "Файл удалён." : "Не удалось удалить файл.");
    }
}
