/*
 * Test helpers: starts the app as the host does (device key store stand-in first), plays the
 * engine page through the RaltavoNative bridge, and reads what the app showed or sent.
 */
package top.raltavo.drop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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
        ShadowLooper.idleMainLooper();
    }

    /** Lets the session's executor finish its tasks, then runs what they posted. */
    public static void settle(MainActivity activity) {
        try {
            session(activity).executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the visible button under view whose text starts with label. */
    public static void click(View view, String label) {
        find(view, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the file picker the activity started last with these URIs. */
    public static void pick(MainActivity activity, Uri... uris) {
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", uris[0]));
        for (int i = 1; i < uris.length; i++) {
            data.getClipData().addItem(new ClipData.Item(uris[i]));
        }
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        settle(activity);
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void connect(MainActivity activity) {
        event(activity, "engine-ready", "{}");
    }
}
