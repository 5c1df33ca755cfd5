/*
 * Runs a file and text transfer session whose networking lives in a hidden WebView page, and
 * relays that page's events to UI listeners. Calls into the page go through callEngine, which
 * queues scripts until the page reports "engine-ready" and creates the WebView on demand. Page
 * events arrive in onEngineMessage, which updates the shared peer, offer, room and message state
 * and then hands the event to notifyListeners. Some listener branches call back into the session,
 * for example a "selection" event can start sendPendingTo. resetEngine tears down the WebView and
 * all per-connection state, and setForeground decides when to create or reset it.
 */
package app.transfer;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.downloads.DownloadStore;
import notifications.NotificationFactory;
import top.raltavo.drop.MainActivity;

public final class ClientSession {
    private static final String ORIGIN = "https://transfer.example/";
    /**
     * The engine page is always loaded from this fixed origin, and file and content access are
     * turned off for it in createWebView.
     */
    private static final String ENGINE_URL = ORIGIN + "_android_transport/engine.html";

    public final Context context;
    public final SharedPreferences prefs;
    public final DownloadStore pairStore;
    public final DownloadStore fileStore;
    public final SelectionCache pendingCache;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ConnectivityManager connectivity;
    /**
     * Insertion-ordered, so listeners are notified in the order they were added, and adding the
     * same listener twice has no effect.
     */
    public final LinkedHashSet<EngineListener> listeners = new LinkedHashSet<>();
    /**
     * Scripts built by callEngine before the page is ready, flushed in order on "engine-ready";
     * callEngine stops queueing at 32 entries and resetEngine empties the queue.
     */
    public final ArrayList<String> pendingScripts = new ArrayList<>();
    public final ConnectivityRunnable retryRunnable = new ConnectivityRunnable(this, 0);
    public final NetworkMonitor networkCallback = new NetworkMonitor(this);

    /**
     * Non-null means an engine page exists or is loading; onEngineMessage drops every message
     * while this is null, and resetEngine nulls it before tearing down.
     */
    public WebView webView;
    public boolean engineReady;
    public boolean connected;
    public boolean inForeground;
    /**
     * While set, incoming offers and texts post no notifications, and moving to the background
     * keeps the engine alive.
     */
    public boolean hidden;
    public boolean sending;
    public boolean networkCallbackRegistered;
    /**
     * Id of the single transfer the progress UI follows; new file sends and "receive-started"
     * events only claim it while it is null.
     */
    public String activeId;
    /**
     * Selected file entries, each an object with at least "id" and "size"; the ids are keys into
     * pendingCache.
     */
    public JSONArray pendingFiles;
    public String pendingText;
    public String roomKey;

    public final LinkedHashMap<String, Device> peers = new LinkedHashMap<>();
    public final LinkedHashMap<String, IncomingOffer> offers = new LinkedHashMap<>();
    public final ArrayDeque messageLog;
    /**
     * Replaced by a list of Pairing objects whenever the engine sends "pairs".
     */
    public Object peerList = CollectionsKt.emptyList();

    /**
     * The two stores differ only in the number passed in; only pairStore is drained by
     * resetEngine.
     */
    public ClientSession(Context appContext) {
        context = appContext;
        prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        pairStore = new DownloadStore(appContext, 1);
        fileStore = new DownloadStore(appContext, 2);
        pendingCache = new SelectionCache(appContext);
        connectivity = appContext.getSystemService(ConnectivityManager.class);
        messageLog = new ArrayDeque();
    }

    /**
     * Entering the foreground cancels any scheduled retry and makes sure an engine exists; leaving
     * it resets the engine unless the session is hidden.
     */
    public final void setForeground(boolean active) {
        inForeground = active;
        if (active) {
            mainHandler.removeCallbacks(retryRunnable);
            createWebView();
        } else if (!hidden) {
            resetEngine();
        }
        emitSimple(this, "state");
    }

    /**
     * Ignored while a send is already in progress or when no URIs are given. The flag is set
     * before "selection" is emitted, so the selection listener does not try to send yet, and the
     * single-thread executor runs TransferTasks one at a time in submission order.
     */
    public final void sendFiles(List uris) {
        if (sending || uris.isEmpty()) {
            return;
        }
        sending = true;
        emitSimple(this, "selection");
        executor.execute(new TransferTask(this, uris, 0));
    }

    /**
     * Blank input, as judged by StringsKt.isBlank, changes nothing.
     */
    public final void sendText(String text) {
        try {
            if (StringsKt.isBlank(text)) {
                return;
            }
            // Any earlier file or text selection is dropped first, so text always replaces a
            // pending selection.
            clearSelection();
            byte[] textBytes = text.getBytes(Charsets.UTF_8);
            // The limit is in encoded bytes, not characters; for example 60001 bytes is rejected
            // with a notice and pendingText stays null because clearSelection already cleared it.
            if (textBytes.length > 60000) {
                notifyListeners("notice", new JSONObject().put("message", "Текст слишком большой. Отправьте его как файл."));
            } else {
                pendingText = text;
            }
            emitSimple(this, "selection");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Peers not currently known are ignored. Files win over text, but only when no transfer is
     * active; if files are pending and a transfer is running, pending text is sent instead and the
     * files stay queued.
     */
    public final void sendPendingTo(String peerId) {
        try {
            if (peers.get(peerId) == null) return;

            JSONArray files = pendingFiles;
            String text = pendingText;

            if (files != null && activeId == null) {
                // Cleared before the engine call so a later "selection" event cannot send the same
                // files again.
                pendingFiles = null;
                activeId = peerId;
                long bytes = 0;
                int count = files.length();
                // The announced size is the sum of the entry sizes; for example files of 1000 and
                // 2500 bytes announce 3500 bytes.
                for (int i = 0; i < count; i++) {
                    bytes += files.getJSONObject(i).getLong("size");
                }
                // "start" goes out before the engine call so listeners reset their progress
                // baseline before any progress event can arrive.
                notifyListeners("start", new JSONObject().put("id", peerId).put("bytes", bytes));
                callEngine("files", peerId, files);
            } else if (text != null) {
                pendingText = null;
                callEngine("text", peerId, text);
            }
            emitSimple(this, "selection");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Releases each pending file's cache entry by its "id" before dropping the selection; an entry
     * without "id" makes getString throw, which propagates through sneakyThrow.
     */
    public final void clearSelection() {
        try {
            JSONArray files = pendingFiles;
            if (files != null) {
                int count = files.length();
                for (int i = 0; i < count; i++) {
                    String selectionId = files.getJSONObject(i).getString("id");
                    pendingCache.release(selectionId);
                }
            }
            pendingFiles = null;
            pendingText = null;
            emitSimple(this, "selection");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Removing the offer first makes repeated calls for the same id do nothing. The engine is told
     * the answer whether it is accepted or declined.
     */
    public final void acceptOffer(String id, boolean accept) {
        try {
            IncomingOffer offer = offers.remove(id);
            if (offer == null) {
                return;
            }
            // Tag and id 17 match the notification posted for this offer in onEngineMessage.
            context.getSystemService(NotificationManager.class).cancel(id, 17);
            if (accept) {
                // Accepting takes over activeId and announces the offer's byte count so the
                // progress UI starts from zero.
                activeId = id;
                JSONObject startEvent = new JSONObject()
                        .put("id", id)
                        .put("bytes", offer.offerBytes);
                notifyListeners("start", startEvent);
            }
            callEngine("respond", id, accept);
            emitSimple(this, "state");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A stored "device_name" preference always wins; otherwise a name is derived from Build.MODEL
     * through StringsKt.take with 64, and "Android" is used when that comes out blank. The
     * fallback is not saved.
     */
    public final String getDeviceName() {
        String name = prefs.getString("device_name", null);
        if (name == null) {
            name = StringsKt.take(Build.MODEL, 64);
            if (StringsKt.isBlank(name)) {
                name = "Android";
            }
        }
        return name;
    }

    public final void createWebView() {
        try {
            // Idempotent while a WebView exists.
            if (webView != null) return;
            try {
                WebView view = new WebView(context);
                // Assigned before configuration so that if any later step throws, resetEngine can
                // still find and destroy this view.
                webView = view;
                WebSettings settings = view.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setSupportMultipleWindows(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.enableSafeBrowsing(settings);
                }
                // The page reaches JsBridge under this name, and resetEngine removes the interface
                // by the same name before destroying the view.
                view.addJavascriptInterface(new JsBridge(this), "RaltavoNative");
                view.setWebChromeClient(new PermissionDenyingChromeClient());
                view.setWebViewClient(new EngineWebViewClient(this));
                // Registered at most once across WebView creations; resetEngine clears the flag so
                // the next creation registers again.
                if (!networkCallbackRegistered) {
                    connectivity.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
                    networkCallbackRegistered = true;
                }
                view.loadUrl(ENGINE_URL);
            } catch (Exception ignored) {
                resetEngine();
                notifyListeners("notice", new JSONObject()
                        .put("message", "Для связи нужен рабочий Android System WebView."));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void resetEngine() {
        // The view is detached first so engine messages arriving during teardown are dropped by
        // onEngineMessage.
        WebView currentView = webView;
        webView = null;
        engineReady = false;
        connected = false;
        peers.clear();
        // Each pending offer's notification is cancelled by its id before the offers are
        // forgotten.
        for (String offerId : offers.keySet()) {
            context.getSystemService(NotificationManager.class).cancel(offerId, 17);
        }
        offers.clear();
        activeId = null;
        // clearSelection releases only the cache entries of pending files, and the loop below then
        // releases whatever entries remain in the cache.
        clearSelection();
        DownloadStore store = pairStore;
        synchronized (store) {
            Iterator iterator = CollectionsKt.toList(((LinkedHashMap) store.state).keySet()).iterator();
            while (iterator.hasNext()) {
                store.abort((String) iterator.next());
            }
        }
        SelectionCache cache = pendingCache;
        synchronized (cache) {
            Iterator iterator = CollectionsKt.toList(cache.entries.keySet()).iterator();
            while (iterator.hasNext()) {
                cache.release((String) iterator.next());
            }
        }
        pendingScripts.clear();
        if (networkCallbackRegistered) {
            // A failure while unregistering is ignored, and the flag is still cleared so a later
            // createWebView registers again.
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignored) {
            }
            networkCallbackRegistered = false;
        }
        if (currentView != null) {
            currentView.removeJavascriptInterface("RaltavoNative");
        }
        if (currentView != null) {
            currentView.destroy();
        }
        emitSimple(this, "state");
    }

    /**
     * Arguments are serialized as a JSON array and spread into the call; for example ("respond",
     * "abc", true) becomes androidEngine["respond"](...["abc",true]);. The method name is
     * JSON-quoted, so it is always passed as a string key.
     */
    public final void callEngine(String method, Object... args) {
        JSONArray values = new JSONArray();
        for (Object arg : args) {
            values.put(arg);
        }
        String script = "androidEngine[" + JSONObject.quote(method) + "](..." + values + ");";
        // When the engine is ready but the view is already gone, the script is dropped rather than
        // queued.
        if (engineReady) {
            WebView view = webView;
            if (view != null) {
                view.evaluateJavascript(script, null);
            }
        } else {
            // Scripts wait here until the engine page reports "engine-ready".
            if (pendingScripts.size() < 32) {
                pendingScripts.add(script);
            }
            createWebView();
        }
    }

    public static final void onEngineMessage(ClientSession session, String type, String json) throws JSONException {
        if (session.webView == null) return;
        // "pairs" carries a JSON array rather than an object, so it is handled on its own and
        // reaches listeners only as a "state" event, not through the forward at the end.
        if ("pairs".equals(type)) {
            JSONArray array = new JSONArray(json);
            int count = array.length();
            ArrayList<Pairing> items = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                JSONObject item = array.getJSONObject(index);
                String itemId = item.getString("id");
                String itemName = item.optString("name", "Устройство");
                boolean autoAccept = item.optBoolean("auto");
                items.add(new Pairing(itemId, itemName, autoAccept));
            }
            session.peerList = items;
            emitSimple(session, "state");
            return;
        }

        // Every other type must carry a JSON object; malformed text throws JSONException out of
        // this method.
        JSONObject data = new JSONObject(json);
        Context context = session.context;
        switch (type) {
            case "engine-ready" -> {
                session.engineReady = true;
                ArrayList<String> scripts = session.pendingScripts;
                // The queue is flushed in the order the scripts were added, then cleared.
                for (String script : scripts) {
                    WebView view = session.webView;
                    if (view != null) view.evaluateJavascript(script, null);
                }
                scripts.clear();
            }
            case "connected" -> session.connected = true;
            case "offline" -> session.connected = false;
            case "peer" -> {
                String id = data.getString("id");
                String name = data.getString("name");
                String mode = data.getString("mode");
                boolean paired = data.optBoolean("paired");
                String verification = data.optString("verification");
                // A peer with an existing id replaces the old entry and keeps its original
                // position in the map.
                session.peers.put(id, new Device(id, name, mode, paired, verification));
            }
            case "gone" -> {
                // A departing peer also loses its pending offer and that offer's notification.
                String id = data.getString("id");
                session.peers.remove(id);
                session.offers.remove(id);
                context.getSystemService(NotificationManager.class).cancel(id, 17);
            }
            // optString yields an empty string when "key" is missing, so roomKey becomes empty
            // rather than null.
            case "room-code" -> session.roomKey = data.optString("key");
            case "room-joined" -> session.roomKey = data.optString("key");
            case "room-left" -> session.roomKey = null;
            case "offer" -> {
                String id = data.getString("id");
                JSONArray filesArray = data.getJSONArray("files");
                String senderName = data.getString("name");
                int fileCount = filesArray.length();
                ArrayList<String> names = new ArrayList<>(fileCount);
                for (int i = 0; i < fileCount; i++) {
                    names.add(filesArray.getJSONObject(i).getString("name"));
                }
                long offerBytes = data.getLong("bytes");
                // A new offer from the same id replaces the earlier one.
                session.offers.put(id, new IncomingOffer(id, senderName, names, offerBytes));
                if (!session.hidden) {
                    // On API 33 and later the notification is posted only when POST_NOTIFICATIONS
                    // is granted; tagging it with the offer id lets later events cancel exactly
                    // this notification.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                        context.getSystemService(NotificationManager.class)
                                .notify(id, 17,
                                        NotificationFactory.builder(context, "receive")
                                                .setContentTitle("Входящая передача FileRelay")
                                                .setContentText("Отправитель " + senderName
                                                        + ". Откройте приложение, чтобы принять файлы.")
                                                .setAutoCancel(true).build());
                    }
                }
            }
            case "receive-started" -> {
                String id = data.getString("id");
                // A receive only claims the progress UI when no other transfer already holds it.
                if (session.activeId == null) {
                    session.activeId = id;
                    session.notifyListeners("start", data);
                }
            }
            case "text" -> {
                ArrayDeque log = session.messageLog;
                // Only the most recent 24 messages are kept.
                if (log.size() >= 24) {
                    log.removeFirst();
                }
                String senderName = data.getString("name");
                String text = data.getString("text");
                log.addLast(new IncomingText(senderName, text));
                if (!session.hidden) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                        // Message notifications use the fixed id 18 with no tag, so each new
                        // message replaces the previous notification.
                        context.getSystemService(NotificationManager.class)
                                .notify(18,
                                        NotificationFactory.builder(context, "receive")
                                                .setContentTitle("Новое сообщение FileRelay")
                                                .setAutoCancel(true).build());
                    }
                }
            }
            case "transfer-ended" -> {
                String id = data.getString("id");
                // activeId is cleared only when the ended transfer is the one being tracked.
                if (Objects.equals(session.activeId, id)) session.activeId = null;
                session.offers.remove(id);
                context.getSystemService(NotificationManager.class).cancel(id, 17);
            }
            default -> {
            }
        }
        // The event is forwarded after the state update, so listeners already see the new peers,
        // offers and activeId.
        session.notifyListeners(type, data);
    }

    public final void notifyListeners(String type, JSONObject payload) {
        // Every listener is handled the same way: its receiver is cast to MainActivity and the
        // event type selects which part of that activity is updated.
        Iterator iterator = CollectionsKt.toList(listeners).iterator();
        while (iterator.hasNext()) {
            EngineListener listener = (EngineListener) iterator.next();
            // Each listener is bound to the activity that registered it.
            MainActivity activity = (MainActivity) listener.receiver;
            switch (type) {
                case "selection" -> {
                    // A target picked by the activity is consumed once no send is running and
                    // files are pending. pendingText (the waiting peer id) is cleared first, so the "selection" that
                    // sendPendingTo emits does not send again.
                    activity.updateSelectionLabel();
                    if (!activity.getModel().sending) {
                        String target = activity.pendingText;
                        if (target != null) {
                            activity.pendingText = null;
                            if (activity.getModel().pendingFiles != null) {
                                activity.getModel().sendPendingTo(target);
                            }
                        }
                    }
                }
                // The label follows the session's connected flag, not the event payload.
                case "offline", "connected" -> activity.connection.setText(
                        activity.getModel().connected ? "В сети" : "Переподключение…");
                case "pair-code", "room-code" -> {
                    TextView codeView = activity.codeLabel;
                    if (codeView != null) {
                        codeView.setText(payload.optString("key").toUpperCase(Locale.ROOT));
                    }
                    String qr = payload.optString("qr");
                    // An empty "qr" leaves the current image and its visibility unchanged.
                    if (qr.length() > 0) {
                        byte[] image = Base64.decode(qr, Base64.NO_WRAP);
                        ImageView qrView = activity.qrImage;
                        if (qrView != null) {
                            qrView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                        }
                        ImageView shownQrView = activity.qrImage;
                        if (shownQrView != null) {
                            shownQrView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                case "room-left" -> activity.showToast("Вы вышли из комнаты.");
                case "notice" -> activity.showToast(payload.optString("message"));
                case "progress" -> {
                    // Progress for any transfer other than activeId is ignored.
                    if (!Objects.equals(activity.getModel().activeId, payload.optString("id"))) {
                        break;
                    }
                    double value = payload.optDouble("value", 0.0);
                    if (value < 0.0) {
                        value = 0.0;
                    } else if (value > 1.0) {
                        value = 1.0;
                    }
                    // Only "transfer" status updates that do not go backwards are shown. For
                    // example, 10,000,000 bytes at value 0.25 after 5 s gives a speed of 500,000
                    // B/s and a remaining time of 0.75 × 10,000,000 / 500,000 = 15 s, shown as
                    // 0:15.
                    if (Objects.equals(payload.optString("status"), "transfer") && value >= activity.lastProgress) {
                        long now = SystemClock.elapsedRealtime();
                        // The first accepted update starts the clock; until one second has passed,
                        // speed stays 0 and no rate or time suffix is shown.
                        if (activity.lastUpdateTime == 0L) {
                            activity.lastUpdateTime = now;
                        }
                        double seconds = (now - activity.lastUpdateTime) / 1000.0;
                        long speed;
                        if (seconds >= 1.0 && value > 0.0) {
                            speed = (long) (activity.lastBytes * value / seconds);
                        } else {
                            speed = 0L;
                        }
                        String suffix = "";
                        if (speed > 0L) {
                            long remaining = (long) ((1 - value) * activity.lastBytes / speed);
                            suffix = " · " + MainActivity.formatSize(speed) + "/с · осталось "
                                    + String.format(Locale.ROOT, "%d:%02d", remaining / 60, remaining % 60);
                        }
                        // The percentage is truncated, so 0.257 shows as 25 %.
                        activity.updateProgress(value, (int) (100 * value) + " %" + suffix);
                        activity.lastProgress = value;
                    }
                }
                case "paired" -> {
                    Dialog dialog = activity.connectDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    activity.showToast("Устройства сопряжены.");
                }
                case "room-joined" -> {
                    Dialog dialog = activity.connectDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    activity.showToast("Подключено к комнате.");
                }
                case "pair-expired" -> {
                    TextView codeView = activity.codeLabel;
                    if (codeView != null) {
                        codeView.setText("Срок действия кода истёк");
                    }
                    ImageView qrView = activity.qrImage;
                    if (qrView != null) {
                        qrView.setVisibility(View.GONE);
                    }
                }
                case "file" -> activity.showToast("Сохранён файл " + payload.optString("name") + ".");
                case "gone", "peer" -> activity.refreshDevices();
                case "text" -> activity.updateSelectionLabel();
                case "offer" -> activity.showIncomingDialog();
                case "start" -> {
                    // Resets the baseline used by the speed and remaining-time estimate in the
                    // "progress" branch.
                    activity.lastBytes = payload.optLong("bytes");
                    activity.lastUpdateTime = 0L;
                    activity.lastProgress = 0.0;
                    activity.updateProgress(0.0, "Ожидание…");
                }
                case "transfer-ended" -> {
                    // The progress bar is hidden only when no other transfer has taken over
                    // activeId.
                    if (activity.getModel().activeId == null) {
                        activity.progress.setVisibility(View.GONE);
                        activity.cancel.setVisibility(View.GONE);
                        activity.status.setText(payload.optBoolean("completed") ? "Передача завершена" : "");
                    }
                    // The offer dialog closes only if it shows this id and the offer is no longer
                    // pending.
                    if (Objects.equals(activity.pendingSenderName, payload.optString("id"))
                            && !activity.getModel().offers.containsKey(activity.pendingSenderName)) {
                        Dialog dialog = activity.incomingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    activity.showIncomingDialog();
                }
                default -> {
                }
            }
        }
    }

    /**
     * Sends an event with an empty payload, for events whose listeners read session state instead
     * of the payload.
     */
    public static void emitSimple(ClientSession session, String type) {
        session.notifyListeners(type, new JSONObject());
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the method never
        // returns, and its RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
