/*
 * Dispatches the click actions of the main screen and the settings dialog. Each instance holds a
 * mode fixed at construction plus the activity, and invoke switches on it. The modes cancel a
 * transfer, leave a room, pick or reset the save folder, or list paired devices, received files or
 * messages. Others open the file, text or connect flows, show settings, or clear the selection.
 * Every branch takes the clicked View and returns Unit.INSTANCE. Most work goes through
 * activity.getModel(), and the dialogs built here pass row clicks to ItemActionListener or Save to
 * SettingsSaveListener.
 */
package app.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import top.raltavo.drop.MainActivity;

public final class SettingsClickHandler implements Function1 {
    /**
     * Selects the branch in invoke: 0 to 11 are distinct actions and any other value clears the
     * selection; it never changes after construction.
     */
    public final int mode;
    public final MainActivity activity;

    // Folder picker action; the layout is not used.
    public SettingsClickHandler(LinearLayout layout, MainActivity activity) {
        this.mode = 2;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object p1) {
        Object obj;
        MainActivity activity = this.activity;
        Unit unitValue = Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                View view = (View) p1;
                checks.Preconditions.checkParameter(view, "it");
                ClientSession session = activity.getModel();
                String activeId = session.activeId;
                // Cancel is sent only while a transfer id is set; with none, the click does
                // nothing.
                if (activeId != null) {
                    session.callEngine("cancel", activeId);
                }
                return unitValue;
            case 1:
                View view2 = (View) p1;
                checks.Preconditions.checkParameter(view2, "it");
                // The room is left first; connectDialog is null when no connect dialog is open, so
                // the check skips the dismiss in that case, and both paths return the same value.
                activity.getModel().callEngine("leaveRoom");
                Dialog connectDialog = activity.connectDialog;
                if (connectDialog != null) {
                    connectDialog.dismiss();
                    return unitValue;
                }
                return unitValue;
            case 2:
                View view3 = (View) p1;
                checks.Preconditions.checkParameter(view3, "it");
                // Starting the system folder picker sits in a try so a device without that picker
                // cannot crash the click; a chosen tree comes back to the activity's result
                // callback with request code 32.
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), MainActivity.PICK_FOLDER_REQUEST);
                    obj = unitValue;
                } catch (Throwable th) {
                    // On failure obj holds a core.FailureResult built from the throwable rather than
                    // unitValue, and the check on obj below decides whether the no-picker toast is
                    // shown.
                    obj = new core.FailureResult(th);
                }
                if (core.Results.exceptionOrNull(obj) != null) {
                    activity.showToast("На этой прошивке нет системного выбора каталогов.");
                }
                return unitValue;
            case 3:
                View view4 = (View) p1;
                checks.Preconditions.checkParameter(view4, "it");
                ((SharedPreferences) activity.getModel().pairStore.config).edit().putString("folder", null).apply();
                activity.showToast("Выбран каталог по умолчанию.");
                return unitValue;
            case 4:
                View view5 = (View) p1;
                checks.Preconditions.checkParameter(view5, "it");
                List<Pairing> list = (List) activity.getModel().peerList;
                // An empty list gets a toast instead of an empty dialog.
                if (list.isEmpty()) {
                    activity.showToast("Сопряжённых устройств пока нет.");
                    return unitValue;
                }
                AlertDialog.Builder negativeButton = new AlertDialog.Builder(activity).setTitle("Доверенные устройства");
                // Labels are built in list order, so row i of the dialog names element i of the
                // same list handed to ItemActionListener with mode 4; an auto-accept peer named
                // "Tab" shows as "Tab · автоприём".
                ArrayList arrayList = new ArrayList(list.size());
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Pairing pairing = (Pairing) it.next();
                    arrayList.add(pairing.name.concat(pairing.auto ? " · автоприём" : ""));
                }
                negativeButton.setItems((CharSequence[]) arrayList.toArray(new String[0]), new ItemActionListener(list, activity, 4)).setNegativeButton("Закрыть", null).show();
                return unitValue;
            case 5:
                View view6 = (View) p1;
                checks.Preconditions.checkParameter(view6, "it");
                activity.openFilePicker();
                return unitValue;
            case 6:
                View view7 = (View) p1;
                checks.Preconditions.checkParameter(view7, "it");
                activity.showTextInputDialog(null);
                return unitValue;
            case 7:
                View view8 = (View) p1;
                checks.Preconditions.checkParameter(view8, "it");
                activity.showConnectDialog(true);
                return unitValue;
            case 8:
                View view9 = (View) p1;
                checks.Preconditions.checkParameter(view9, "it");
                activity.showConnectDialog(false);
                return unitValue;
            case 9:
                View view10 = (View) p1;
                checks.Preconditions.checkParameter(view10, "it");
                // Same pattern as case 4: the toast covers the empty case, and each row is the
                // name, a separator and the formatSize text, built in receivedFiles order so
                // positions match the list passed with mode 0.
                ArrayList receivedFiles = activity.getModel().pairStore.getTrustAuth();
                if (receivedFiles.isEmpty()) {
                    activity.showToast("Полученных файлов пока нет.");
                    return unitValue;
                }
                AlertDialog.Builder negativeButton2 = new AlertDialog.Builder(activity).setTitle("Полученные файлы");
                ArrayList arrayList2 = new ArrayList(receivedFiles.size());
                Iterator it2 = receivedFiles.iterator();
                while (it2.hasNext()) {
                    Received received = (Received) it2.next();
                    arrayList2.add(received.name + " · " + MainActivity.formatSize(received.size));
                }
                negativeButton2.setItems((CharSequence[]) arrayList2.toArray(new String[0]), new ItemActionListener(activity, receivedFiles, 0)).setNegativeButton("Назад", null).show();
                return unitValue;
            case 10:
                View view11 = (View) p1;
                checks.Preconditions.checkParameter(view11, "it");
                // The labels and ItemActionListener (mode 1) both use snapshot, so row positions
                // and the list the listener indexes come from one read of messageLog.
                List snapshot = CollectionsKt.toList(activity.getModel().messageLog);
                if (snapshot.isEmpty()) {
                    activity.showToast("Полученных сообщений пока нет.");
                    return unitValue;
                }
                ArrayList arrayList3 = new ArrayList(snapshot.size());
                for (Object obj2 : snapshot) {
                    IncomingText incomingText = (IncomingText) obj2;
                    String str = incomingText.textName;
                    String str2 = incomingText.textBody;
                    // Newlines in the body become spaces so each message fits one row; a name "PC"
                    // and body "hi\nthere" give a row starting "PC · " followed by the result for
                    // "hi there".
                    String replace = str2.replace('\n', ' ');
                    checks.Preconditions.checkValue(replace, "replace(...)");
                    arrayList3.add(str + " · " + StringsKt.take(replace, 70));
                }
                new AlertDialog.Builder(activity).setTitle("Сообщения").setItems((CharSequence[]) arrayList3.toArray(new String[0]), new ItemActionListener(snapshot, activity, 1)).setNegativeButton("Закрыть", null).show();
                return unitValue;
            case 11:
                View view13 = (View) p1;
                checks.Preconditions.checkParameter(view13, "it");
                // The settings view is rebuilt on every click from current values: the name from
                // the model, and each checkbox from its preference key, false when unset.
                EditText nameInput = new EditText(activity);
                nameInput.setText(activity.getModel().getDeviceName());
                nameInput.setHint("Имя устройства");
                nameInput.setSingleLine(true);
                CheckBox backgroundBox = new CheckBox(activity);
                backgroundBox.setText("Принимать в фоне");
                backgroundBox.setChecked(activity.getModel().prefs.getBoolean("background", false));
                CheckBox bootBox = new CheckBox(activity);
                bootBox.setText("Запускать после включения устройства");
                bootBox.setChecked(activity.getModel().prefs.getBoolean("boot", false));
                CheckBox tvLayoutBox = new CheckBox(activity);
                tvLayoutBox.setText("Телевизионная компоновка");
                tvLayoutBox.setChecked(activity.getModel().prefs.getBoolean("tv_layout", false));
                LinearLayout layout = new LinearLayout(activity);
                // Orientation 1 is vertical; padding is 18 dp on both sides, none on top and 12 dp
                // at the bottom.
                layout.setOrientation(1);
                layout.setPadding(activity.dp(18), 0, activity.dp(18), activity.dp(12));
                layout.addView(nameInput);
                layout.addView(backgroundBox);
                layout.addView(bootBox);
                layout.addView(tvLayoutBox);
                // The folder button uses the constructor that fixes mode 2, so it opens the folder
                // picker; its label tells whether a custom folder is set.
                layout.addView(activity.createButton(activity.getModel().pairStore.getFolderUri() == null ? "Каталог: Downloads/ExampleShare" : "Каталог: выбран пользователем", false, new SettingsClickHandler(layout, activity)));
                // The reset button (mode 3) is added only while a custom folder is set.
                if (activity.getModel().pairStore.getFolderUri() != null) {
                    layout.addView(activity.createButton("Вернуть каталог по умолчанию", false, new SettingsClickHandler(activity, 3)));
                }
                layout.addView(activity.createButton("Доверенные устройства", false, new SettingsClickHandler(activity, 4)));
                // The ScrollView lets the column scroll when it is taller than the dialog.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(layout);
                // Nothing is stored until Save: SettingsSaveListener gets the name input and all
                // three boxes, while Back just closes the dialog and the edits are lost.
                new AlertDialog.Builder(activity).setTitle("Настройки · 0.2 Alpha").setView(scrollView).setNegativeButton("Назад", null).setPositiveButton("Сохранить", new SettingsSaveListener(activity, nameInput, tvLayoutBox, backgroundBox, bootBox)).show();
                return unitValue;
            default:
                View view12 = (View) p1;
                checks.Preconditions.checkParameter(view12, "it");
                // Any mode outside 0 to 11 lands here and clears the selection in the model.
                activity.getModel().clearSelection();
                return unitValue;
        }
    }

    /**
     * Used for every mode except the folder picker; i becomes mode unchanged.
     */
    public SettingsClickHandler(MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }
}
