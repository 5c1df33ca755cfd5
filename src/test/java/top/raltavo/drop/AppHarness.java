/*
 * Test helpers: starts the app as the host does (device key store stand-in first), plays the
 * engine page through the RaltavoNative bridge, and reads what the app showed or sent.
 */
package top.raltavo.drop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.transfer.ClientSession;
import app.transfer.JsBridge;
import host.AndroidKeyStoreStandIn;

public final class AppHarness {
    private AppHarness() {
    }

    public static ActivityController<MainActivity> launch() {
        AndroidKeyStoreStandIn.install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ClientSession session(MainActivity activity) {
        return activity.getModel();
    }

    /** The page calls RaltavoNative.event(type, payload); the main looper then delivers it. */
    public static void event(MainActivity activity, String type, String payload) {
        JsBridge bridge = (JsBridge) shadowOf(session(activity).webView).getJavascriptInterface("RaltavoNative");
        bridge.event(type, payload);
        ShadowLooper.idleMainLooper();
    }

    /** The last script the app evaluated in the engine page. */
    public static String lastScript(MainActivity activity) {
        return shadowOf(session(activity).webView).getLastEvaluatedJavascript();
    }

    /** Texts of the visible, non-empty text views and buttons under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
