/*
 * Launches the main activity under Robolectric and checks the screen in both layouts: the phone
 * layout's visible labels in order, with its column container stacked vertically, and, once the
 * tv_layout preference is set, the same container laid out horizontally.
 */
package top.raltavo.drop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void phoneLayoutShowsHeaderActionsAndDevices() {
        MainActivity activity = AppHarness.launch().get();
        List<String> texts = AppHarness.texts(activity.root);
        assertEquals(List.of("ShareBox", "Подключение…", "Выбрать файлы", "Ввести текст", "Сопряжение", "Комната",
                "Полученные файлы", "Сообщения", "Настройки", "Устройства",
                "Откройте ShareBox на втором устройстве или подключитесь по коду."), texts);
        // Child 1 of the root holds the columns, and its orientation is what the layout choice
        // changes.
        LinearLayout columns = (LinearLayout) activity.root.getChildAt(1);
        assertEquals(LinearLayout.VERTICAL, columns.getOrientation());
    }

    @Test
    public void tvLayoutSetsColumnsSideBySide() {
        // Committed before launch so the activity reads the flag while it builds its views.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("tv_layout", true).commit();
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        assertTrue(activity.tvLayout);
        LinearLayout columns = (LinearLayout) activity.root.getChildAt(1);
        assertEquals(LinearLayout.HORIZONTAL, columns.getOrientation());
    }
}
