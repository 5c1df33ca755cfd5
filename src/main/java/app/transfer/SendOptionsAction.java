/*
 * Handles a click on a peer. If neither pending files nor pending text are queued in the model, it
 * shows a menu of three actions for that peer; otherwise it sends the queued content straight to
 * peer.id.
 */
package app.transfer;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONArray;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import top.raltavo.drop.MainActivity;

public final class SendOptionsAction implements Function1 {
    public final MainActivity activity;
    public final Device peer;
    public final String label;

    public SendOptionsAction(MainActivity activity, Device peer, String label) {
        this.activity = activity;
        this.peer = peer;
        this.label = label;
    }

    @Override
    public final Object invoke(Object p1) {
        View view = (View) p1;
        checks.Preconditions.checkParameter(view, "it");
        MainActivity activity = this.activity;
        JSONArray jSONArray = activity.getModel().pendingFiles;
        if (jSONArray == null && activity.getModel().pendingText == null) {
            String[] strArr = {"Выбрать и отправить файлы", "Написать сообщение", "Соединение"};
            // Row order matters: DialogChoiceListener in mode 1 maps which 0, 1 and 2 to picking
            // files, writing a message and showing connection details, and receives label as its
            // text.
            new AlertDialog.Builder(activity).setTitle(this.peer.name).setItems((CharSequence[]) strArr, new DialogChoiceListener(activity, this.peer, this.label, 1)).setNegativeButton("Назад", null).show();
        } else {
            activity.getModel().sendPendingTo(this.peer.id);
        }
        return Unit.INSTANCE;
    }
}
