package top.raltavo.drop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.raltavo.drop.AppHarness.*;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import app.transfer.ClientSession;
import app.transfer.EngineWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ClientSession session;

    private void start() {
        controller = launch();
        activity = controller.get();
        session = session(activity);
    }

    private static void wait(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void engineLoadsAndQueuedCallsFlushInOrderWhenReady() {
        start();
        assertEquals("https://transfer.example/_android_transport/engine.html", shadowOf(session.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(session.webView).getJavascriptInterface("RaltavoNative"));
        for (int i = 0; i < 40; i++) {
            session.callEngine("call" + i);
        }
        assertEquals(32, session.pendingScripts.size());
        assertEquals("androidEngine[\"call0\"](...[]);", session.pendingScripts.get(0));
        connect(activity);
        assertEquals("androidEngine[\"call31\"](...[]);", lastScript(activity));
        assertTrue(session.pendingScripts.isEmpty());
        event(activity, "connected", "{}");
        assertEquals("В сети", activity.connection.getText().toString());
        event(activity, "offline", "{}");
        assertEquals("Переподключение…", activity.connection.getText().toString());
    }

    @Test
    public void leavingTheScreenDisconnectsAfterTenSecondsUnlessBackOrBusy() {
        start();
        WebView engine = session.webView;
        controller.pause().stop();
        wait(5);
        controller.restart().resume();
        wait(10);
        assertSame(engine, session.webView);
        session.activeId = "t1";
        controller.pause().stop();
        wait(11);
        assertSame(engine, session.webView);
        session.activeId = null;
        controller.restart().resume().pause().stop();
        wait(11);

        assertNull(session.webView);
    }

    @Test
    public void networkChangesReachThePageAndACrashedRendererComesBack() {
        start();
        connect(activity);
        ConnectivityManager.NetworkCallback callback = shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        callback.onLost(ShadowNetwork.newInstance(1));
        idle();
        assertEquals("androidEngine[\"network\"](...[false]);", lastScript(activity));
        callback.onAvailable(ShadowNetwork.newInstance(2));
        idle();
        assertEquals("androidEngine[\"network\"](...[true]);", lastScript(activity));

        WebView crashed = session.webView;
        new EngineWebViewClient(session).onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        idle();
        assertNull(session.webView);
        assertEquals("Движок соединения перезапущен. Передачи отменены.", ShadowToast.getTextOfLatestToast());
        wait(1);
        assertNotNull(session.webView);
        assertNotSame(crashed, session.webView);
    }

    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void onlyTheTwoEngineAssetsAreServed() throws Exception {
        start();
        EngineWebViewClient guard = new EngineWebViewClient(session);
        WebResourceResponse page = guard.shouldInterceptRequest(session.webView, request("GET", "https://transfer.example/_android_transport/engine.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("engine.js"));
        assertEquals("application/javascript", guard.shouldInterceptRequest(session.webView, request("GET", "https://transfer.example/_android_transport/engine.js")).getMimeType());
        for (String url : new String[]{"https://transfer.example/_android_transport/other.js", "https://transfer.example:443/_android_transport/engine.js",
                "https://me@transfer.example/_android_transport/engine.js", "https://transfer.example/_android_transport/engine.js?x=1",
                "http://transfer.example/_android_transport/engine.js", "https://evil.example/_android_transport/engine.js"}) {
            WebResourceResponse refused = guard.shouldInterceptRequest(session.webView, request("GET", url));
            assertEquals(url, 403, refused.getStatusCode());
            assertEquals(-1, refused.getData().read());
        }
        assertEquals(403, guard.shouldInterceptRequest(session.webView, request("POST", "https://transfer.example/_android_transport/engine.js")).getStatusCode());
        assertTrue(guard.shouldOverrideUrlLoading(session.webView, request("GET", "https://transfer.example/")));
    }

    @Test
    public void messagesAreLoggedListedCopiedAndOpened() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        start();
        connect(activity);
        for (int i = 0; i < 25; i++) {
            event(activity, "text", "{\"name\":\"PC\",\"text\":\"message " + i + "\"}");
        }
        event(activity, "text", "{\"name\":\"Tab\",\"text\":\" https://example.org/a\\nb \"}");
        assertEquals(24, session.messageLog.size());
        assertEquals("Новое сообщение FileRelay", shadowOf(activity.getSystemService(NotificationManager.class))
                .getNotification(18).extras.getString("android.title"));
        assertEquals("Сообщения (24)", activity.messagesButton.getText().toString());
        click(activity.root, "Сообщения");
        CharSequence[] rows = shadowOf(dialog()).getItems();
        assertEquals("PC · message 2", rows[0].toString());
        assertEquals("Tab ·  https://example.org/a b ", rows[23].toString());
        shadowOf(dialog()).clickOnItem(23);
        AlertDialog message = dialog();
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(" https://example.org/a\nb ", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        message.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Uri.parse("https://example.org/a\nb"), shadowOf(activity).getNextStartedActivity().getData());

        click(activity.root, "Сообщения");
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    private LinearLayout openSettings() {
        click(activity.root, "Настройки");
        return (LinearLayout) ((android.widget.ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
    }

    @Test
    public void settingsSaveNameServiceAndLayout() {
        start();
        connect(activity);
        LinearLayout settings = openSettings();
        ((EditText) settings.getChildAt(0)).setText("  " + "n".repeat(70) + " ");
        ((CheckBox) settings.getChildAt(1)).setChecked(true);
        ((CheckBox) settings.getChildAt(2)).setChecked(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("n".repeat(64), session.prefs.getString("device_name", null));
        assertEquals("androidEngine[\"name\"](...[\"" + "n".repeat(64) + "\"]);", lastScript(activity));
        assertEquals(ReadyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(session.prefs.getBoolean("boot", false));

        settings = openSettings();
        ((EditText) settings.getChildAt(0)).setText(" ");
        ((CheckBox) settings.getChildAt(1)).setChecked(false);
        ((CheckBox) settings.getChildAt(3)).setChecked(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.os.Build.MODEL, session.prefs.getString("device_name", null));
        assertEquals(ReadyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(session.prefs.getBoolean("boot", true));
        assertTrue(session.prefs.getBoolean("tv_layout", false));
    }

    @Test
    public void folderIsChosenAndReset() {
        start();
        click(openSettings(), "Каталог: Downloads");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, session.pairStore.getFolderUri());
        assertEquals("Каталог сохранения выбран.", ShadowToast.getTextOfLatestToast());
        click(openSettings(), "Вернуть каталог по умолчанию");
        assertNull(session.pairStore.getFolderUri());
    }

    @Test
    public void bootStartsTheServiceOnlyWithBothFlags() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", 0).edit().putBoolean("boot", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        app.getSharedPreferences("settings", 0).edit().putBoolean("background", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ReadyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void runningServiceKeepsTheEngineAfterTheScreenLeaves() {
        start();
        ServiceController<ReadyService> service = Robolectric.buildService(ReadyService.class).create().startCommand(0, 1);
        assertTrue(session.hidden);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        WebView engine = session.webView;
        controller.pause().stop();
        wait(11);
        assertSame(engine, session.webView);
        service.destroy();
        assertFalse(session.hidden);
        assertNull(session.webView);
    }
}
