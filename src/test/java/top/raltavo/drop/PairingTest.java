/*
 * Drives pairing, rooms, join links, page key storage and the paired-device list through the main
 * activity and its client session. Most tests launch and connect the activity, then tap labelled
 * views and feed engine events through the harness helpers. They check the script text queued for
 * the page engine, the dialog state and the latest toast. The key test calls the page-facing
 * bridge methods directly and checks their output with the platform crypto APIs and the stored
 * file.
 */
package top.raltavo.drop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.raltavo.drop.AppHarness.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.transfer.ClientSession;
import app.transfer.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    MainActivity activity;
    ClientSession session;

    /**
     * Tests that need a connected session call this first; it keeps the activity and its session
     * for the helpers and assertions below.
     */
    private void start() {
        activity = launch().get();
        session = session(activity);
        connect(activity);
    }

    /**
     * The code field is child 1 of the open dialog's custom view; tests set its text and read its
     * error through it.
     */
    private EditText codeInput() {
        return (EditText) ((android.view.ViewGroup) shadowOf(dialog()).getView()).getChildAt(1);
    }

    /**
     * Types a code, presses the dialog's positive button, then idles the main looper so posted
     * work runs before the assertions.
     */
    private void join(String code) {
        codeInput().setText(code);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pairingShowsTheCodeAndJoinsWithSixDigits() {
        start();
        click(activity.root, "Сопряжение");
        click((View) shadowOf(dialog()).getView(), "Показать мой код");
        // Showing one's own code asks the engine for a pair code with an empty argument list.
        assertEquals("androidEngine[\"pair\"](...[]);", lastScript(activity));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The qr field carries a tiny valid 4×4 PNG in Base64, so the image view can be shown.
        event(activity, "pair-code", "{\"key\":\"ab12cd\",\"qr\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");
        // The key arrives lowercase and is displayed uppercase: ab12cd becomes AB12CD.
        assertEquals("AB12CD", activity.codeLabel.getText().toString());
        assertEquals(View.VISIBLE, activity.qrImage.getVisibility());

        // Five digits fail the check, so the field shows an error and the last script is still the
        // pair request; surrounding spaces are trimmed, so " 123456 " joins with 123456.
        join("12345");
        assertEquals("Проверьте код", codeInput().getError().toString());
        assertEquals("androidEngine[\"pair\"](...[]);", lastScript(activity));
        join(" 123456 ");
        assertEquals("androidEngine[\"joinPair\"](...[\"123456\"]);", lastScript(activity));

        // Expiry replaces the code with an expiry message and hides the QR image.
        event(activity, "pair-expired", "{}");
        assertEquals("Срок действия кода истёк", activity.codeLabel.getText().toString());
        assertEquals(View.GONE, activity.qrImage.getVisibility());
        // Once paired, the connect dialog is dismissed and the activity's reference to it is
        // cleared.
        event(activity, "paired", "{}");
        assertFalse(dialog().isShowing());
        assertNull(activity.connectDialog);
        assertEquals("Устройства сопряжены.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomsAreCreatedJoinedAndLeft() {
        start();
        click(activity.root, "Комната");
        click((View) shadowOf(dialog()).getView(), "Создать комнату");
        assertEquals("androidEngine[\"createRoom\"](...[]);", lastScript(activity));
        // abc1e contains a digit and is refused, so no new script appears; AbCdE is accepted and
        // sent lowercased as abcde.
        join("abc1e");
        assertEquals("androidEngine[\"createRoom\"](...[]);", lastScript(activity));
        join("AbCdE");
        assertEquals("androidEngine[\"joinRoom\"](...[\"abcde\"]);", lastScript(activity));
        // room-joined closes the dialog and toasts; after room-left, the room dialog no longer
        // offers the leave option.
        event(activity, "room-joined", "{\"key\":\"abcde\"}");
        assertFalse(dialog().isShowing());
        assertEquals("Подключено к комнате.", ShadowToast.getTextOfLatestToast());

        click(activity.root, "Комната");
        click((View) shadowOf(dialog()).getView(), "Выйти из комнаты");
        assertEquals("androidEngine[\"leaveRoom\"](...[]);", lastScript(activity));
        event(activity, "room-left", "{}");
        assertEquals("Вы вышли из комнаты.", ShadowToast.getTextOfLatestToast());
        click(activity.root, "Комната");
        assertNull(find((View) shadowOf(dialog()).getView(), "Выйти из комнаты"));
    }

    /**
     * Builds a separate activity from a VIEW intent carrying the link, so link handling runs
     * during creation, and returns that activity's session.
     */
    private ClientSession openLink(String link) {
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        return session(opened);
    }

    @Test
    public void joinLinksJoinOnlyFromTheirOwnAddress() {
        AppHarness.launch();
        ClientSession linked = openLink("https://sharebox.example/android/join/?pair_key=123456&room_id=abcde");
        // One accepted link with both a pair key and a room id queues two scripts, the pair join
        // before the room join.
        assertEquals(Arrays.asList("androidEngine[\"joinPair\"](...[\"123456\"]);", "androidEngine[\"joinRoom\"](...[\"abcde\"]);"), linked.pendingScripts);
        linked.pendingScripts.clear();
        // Each of these links is refused: another host, a path without the android segment, plain
        // http, and a five-digit key with an uppercase room id; the queue cleared above must stay
        // empty.
        openLink("https://other.example/android/join/?pair_key=123456");
        openLink("https://sharebox.example/join/?pair_key=123456");
        openLink("http://sharebox.example/android/join/?pair_key=123456");
        openLink("https://sharebox.example/android/join/?pair_key=12345&room_id=ABCDE");
        assertTrue(linked.pendingScripts.isEmpty());
    }

    @Test
    public void pageKeysSignAndKeepPairsEncrypted() throws Exception {
        start();
        JsBridge page = (JsBridge) shadowOf(session.webView).getJavascriptInterface("RaltavoNative");
        // The identity is stable across calls and is 88 Base64 characters long: 65 bytes make 22
        // groups of 3, each encoded as 4 characters.
        String identity = page.publicIdentity();
        assertEquals(88, identity.length());
        assertEquals(identity, page.publicIdentity());

        // Bytes 1–32 of the decoded point are X and bytes 33–64 are Y; they are rebuilt as a
        // secp256r1 public key so signatures can be checked independently.
        byte[] point = Base64.decode(identity, Base64.NO_WRAP);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), new BigInteger(1, Arrays.copyOfRange(point, 33, 65))),
                parameters.getParameterSpec(ECParameterSpec.class)));
        byte[] data = "challenge".getBytes(StandardCharsets.UTF_8);
        // sign takes Base64 input and returns r and s back to back: 64 bytes encode to 88
        // characters, the layout the P1363 verifier expects.
        String signature = page.sign(Base64.encodeToString(data, Base64.NO_WRAP));
        assertEquals(88, signature.length());
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(data);
        assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)));
        // An input of 12004 Base64 characters (9003 bytes) is refused with an empty string instead
        // of a signature.
        assertEquals("", page.sign("A".repeat(12004)));

        String pairs = "[{\"id\":\"p1\",\"name\":\"Tab\",\"auto\":true}]";
        // Pairs round-trip through writePairs and readPairs, while the file in no-backup storage
        // does not contain the plain name.
        assertTrue(page.writePairs(pairs));
        assertEquals(pairs, page.readPairs());
        File stored = new File(activity.getNoBackupFilesDir(), "pairings.aes");
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains("Tab"));
        // Flipping one bit at offset 20 makes readPairs fall back to an empty list; the error
        // toast appears only after the looper idles.
        byte[] damaged = Files.readAllBytes(stored.toPath());
        damaged[20] ^= 1;
        Files.write(stored.toPath(), damaged);
        assertEquals("[]", page.readPairs());
        idle();
        assertEquals("Не удалось прочитать сохранённые пары.", ShadowToast.getTextOfLatestToast());

        // deviceName falls back to the build model until a device_name preference is set.
        assertEquals(Build.MODEL, page.deviceName());
        session.prefs.edit().putString("device_name", "Kitchen").commit();
        assertEquals("Kitchen", page.deviceName());
    }

    @Test
    public void trustedDevicesToggleAutoAcceptAndUnpair() {
        // With no pairs known, the menu entry only toasts; after a pairs event, it lists both
        // entries, the named one with an auto-accept suffix and the unnamed one under a default
        // label.
        start();
        click(activity.root, "Настройки");
        click((View) shadowOf(dialog()).getView(), "Доверенные устройства");
        assertEquals("Сопряжённых устройств пока нет.", ShadowToast.getTextOfLatestToast());
        event(activity, "pairs", "[{\"id\":\"p1\",\"name\":\"Tab\",\"auto\":true},{\"id\":\"p2\"}]");
        click(activity.root, "Настройки");
        click((View) shadowOf(dialog()).getView(), "Доверенные устройства");
        assertEquals(Arrays.asList("Tab · автоприём", "Устройство"), Arrays.stream(shadowOf(dialog()).getItems()).map(Object::toString).toList());
        // Picking p1 opens its actions: the positive button flips auto from true to false, and the
        // neutral button unpairs it.
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("androidEngine[\"setAuto\"](...[\"p1\",false]);", lastScript(activity));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("androidEngine[\"unpair\"](...[\"p1\"]);", lastScript(activity));
    }
}
