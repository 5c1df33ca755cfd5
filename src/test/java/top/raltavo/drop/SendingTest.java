/*
 * Robolectric tests for the sending side of the main screen. Picking files or typing text queues
 * data in the ClientSession, peer events fill the device list, and tapping a device turns the
 * queue into a script call to the page. Before every test, start() resets the TestFiles provider,
 * launches MainActivity, takes its session and connects it, so each test begins connected and with
 * nothing queued. File bytes are checked by reading them back, in base64 slices, through the
 * JsBridge registered on the session's WebView.
 */
package top.raltavo.drop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.raltavo.drop.AppHarness.*;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.transfer.ClientSession;
import app.transfer.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {
    MainActivity activity;
    ClientSession session;

    @Before
    public void start() {
        // This must run before any TestFiles.file call, because it empties the provider's maps.
        TestFiles.install();
        activity = launch().get();
        session = session(activity);
        connect(activity);
    }

    /**
     * The button is found by its exact on-screen label. The URIs are then handed to the picker
     * result, as if the user had chosen them.
     */
    private void pickFiles(Uri... uris) {
        click(activity.root, "Выбрать файлы");
        pick(activity, uris);
    }

    /**
     * The dialog's view is cast to EditText, so this expects the text dialog to be on top. Idling
     * the main looper lets work posted by the button run before the caller asserts.
     */
    private void typeText(String text) {
        click(activity.root, "Ввести текст");
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickedFilesBecomeTheSelectionUntilCleared() {
        pickFiles(TestFiles.file("a.txt", new byte[10]), TestFiles.file("b.txt", new byte[20]));
        assertEquals("Выбрано файлов: 2. Выберите получателя.", activity.selection.getText().toString());
        assertEquals(2, session.pendingCache.entries.size());
        click(activity.root, "Очистить выбор");
        assertEquals(View.GONE, activity.selection.getVisibility());
        assertTrue(session.pendingCache.entries.isEmpty());
    }

    /**
     * The declared sizes total 400,000,000 + 300,000,000 = 700,000,000 bytes, which is over the
     * 600 MB limit whichever megabyte is meant. The declared URIs have no bytes, so only their
     * sizes take part, and the earlier one-file selection must survive the rejection.
     */
    @Test
    public void selectionOverTheLimitKeepsThePreviousOne() {
        pickFiles(TestFiles.file("a.txt", new byte[10]));
        pickFiles(TestFiles.declared("big1", 400_000_000L), TestFiles.declared("big2", 300_000_000L));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Размер одной передачи — не более 600 МБ."));
        assertEquals("Выбрано файлов: 1. Выберите получателя.", activity.selection.getText().toString());
    }

    @Test
    public void textDialogQueuesTextButNotBlankOrOversized() {
        typeText("   ");
        assertNull(session.pendingText);
        // Each 'ж' takes two bytes in UTF-8, so this is 30,001 characters or 60,002 bytes. The
        // test only shows that this is over the limit, whichever unit is counted.
        char[] big = new char[30001];
        Arrays.fill(big, 'ж');
        typeText(new String(big));
        assertNull(session.pendingText);
        assertEquals("Текст слишком большой. Отправьте его как файл.", ShadowToast.getTextOfLatestToast());
        typeText("привет");
        assertEquals("привет", session.pendingText);
        assertEquals("Текст готов к отправке. Выберите получателя.", activity.selection.getText().toString());
    }

    @Test
    public void peerEventsRebuildTheDeviceList() {
        event(activity, "peer", "{\"id\":\"p1\",\"name\":\"Tab\",\"mode\":\"direct\"}");
        event(activity, "peer", "{\"id\":\"p2\",\"name\":\"PC\",\"mode\":\"wss-paired\"}");
        assertTrue(texts(activity.devices).containsAll(Arrays.asList("Tab\nПрямой WebRTC", "PC\nШифрованный WSS · ключ проверен")));
        event(activity, "gone", "{\"id\":\"p1\"}");
        // The list keeps its "Устройства" heading as the first entry. Only the peer named in the
        // gone event is removed.
        assertEquals(Arrays.asList("Устройства", "PC\nШифрованный WSS · ключ проверен"), texts(activity.devices));
    }

    @Test
    public void clickingADeviceSendsFilesThatThePageReadsBack() throws Exception {
        byte[] content = new byte[150_000];
        // A fixed seed makes the content repeatable. At 150,000 bytes it needs two reads of up to
        // 100,000 bytes.
        new java.util.Random(1).nextBytes(content);
        pickFiles(TestFiles.file("photo.jpg", content));
        event(activity, "peer", "{\"id\":\"p1\",\"name\":\"Tab\",\"mode\":\"turn\"}");
        click(activity.devices, "Tab");
        String script = lastScript(activity);
        assertTrue(script, script.startsWith("androidEngine[\"files\"](...[\"p1\",[{\"id\":"));
        assertEquals("Ожидание…", activity.status.getText().toString());
        assertEquals("p1", session.activeId);

        // This takes the argument array between "..." and the last ")", e.g.
        // ["p1",[{"id":…,"size":150000,…}]], whose element 1 is the list of files.
        JSONArray call = new JSONArray(script.substring(script.indexOf("...") + 3, script.lastIndexOf(")")));
        String id = call.getJSONArray(1).getJSONObject(0).getString("id");
        assertEquals(150_000, call.getJSONArray(1).getJSONObject(0).getLong("size"));
        JsBridge page = (JsBridge) shadowOf(session.webView).getJavascriptInterface("RaltavoNative");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Each read starts at the count already received: offset 0 gives 100,000 bytes, offset
        // 100,000 gives the remaining 50,000, and the loop stops at 150,000.
        while (received.size() < content.length) {
            received.write(Base64.decode(page.readSource(id, received.size(), 100_000), Base64.NO_WRAP));
        }
        assertArrayEquals(content, received.toByteArray());
        // Reads are random access: offset 10 with length 10 must equal bytes 10 to 19.
        assertEquals(Base64.encodeToString(Arrays.copyOfRange(content, 10, 20), Base64.NO_WRAP), page.readSource(id, 10, 10));
        page.releaseSource(id);
        // After release, the id reads as an empty string.
        assertEquals("", page.readSource(id, 0, 10));
    }

    @Test
    public void pendingTextGoesToTheClickedDevice() {
        event(activity, "peer", "{\"id\":\"p1\",\"name\":\"Tab\",\"mode\":\"wss\"}");
        typeText("hello");
        click(activity.devices, "Tab");
        assertEquals("androidEngine[\"text\"](...[\"p1\",\"hello\"]);", lastScript(activity));
        assertNull(session.pendingText);
    }

    @Test
    public void filesWinOverTextOnlyWhileNoTransferRuns() throws Exception {
        event(activity, "peer", "{\"id\":\"p1\",\"name\":\"Tab\",\"mode\":\"wss\"}");
        // The fields are set directly instead of going through the pickers. A non-null activeId
        // stands for a running transfer, so the first send must pick the text.
        session.pendingFiles = new JSONArray().put(new org.json.JSONObject().put("id", "x").put("size", 5));
        session.pendingText = "hi";
        session.activeId = "other";
        session.sendPendingTo("p1");
        assertTrue(lastScript(activity).startsWith("androidEngine[\"text\"]"));
        session.activeId = null;
        session.sendPendingTo("p1");
        assertTrue(lastScript(activity).startsWith("androidEngine[\"files\"]"));
        // pendingFiles is null after this call. The assertion cannot tell whether the earlier
        // files send or this call to an unlisted id cleared it.
        session.sendPendingTo("unknown");
        assertNull(session.pendingFiles);
    }

    /**
     * Menu item 2 shows the connection and item 1 opens the text dialog, whose positive button
     * reads "Отправить". Item 0 opens the file picker, whose result goes straight to p1.
     */
    @Test
    public void deviceMenuPicksFilesWritesAndShowsTheConnection() {
        event(activity, "peer", "{\"id\":\"p1\",\"name\":\"Tab\",\"mode\":\"direct\",\"paired\":true,\"verification\":\"12 34\"}");
        click(activity.devices, "Tab");
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("Прямой WebRTC\nПроверочный код: 12 34\nСопряжённое устройство", shadowOf(dialog()).getMessage().toString());

        click(activity.devices, "Tab");
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Отправить", dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString());

        click(activity.devices, "Tab");
        shadowOf(dialog()).clickOnItem(0);
        pick(activity, TestFiles.file("a.txt", new byte[3]));
        assertTrue(lastScript(activity).startsWith("androidEngine[\"files\"](...[\"p1\""));
    }

    /**
     * The assertions read the session taken from the first activity, so they hold only if the
     * shared activity feeds that same session.
     */
    @Test
    public void sharedFilesAndTextAreQueued() {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(TestFiles.file("a", new byte[1]), TestFiles.file("b", new byte[2])));
        MainActivity shared = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup().get();
        settle(shared);
        assertEquals(2, session.pendingFiles.length());
        shared.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "link"));
        assertEquals("link", session.pendingText);
    }
}
