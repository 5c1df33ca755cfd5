/*
 * Covers the receiving side: offers, files written through the page bridge into shared Downloads
 * or a picked folder, name and type cleanup, progress display and the received-files list. Setup
 * registers free space for shared storage, launches and connects the activity, and takes the
 * bridge object the page sees. A file moves through beginFile, which returns a token, then
 * writeFile with Base64 chunks under that token, then finishFile. The session's download store
 * lists the results newest first. chooseFolder points the store at a temporary folder exposed as a
 * document tree, so tests can inspect real files.
 */
package top.raltavo.drop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.raltavo.drop.AppHarness.*;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import app.downloads.DownloadStore;
import app.transfer.ClientSession;
import app.transfer.JsBridge;
import app.transfer.Received;
import app.transfer.Target;
import host.ExternalStorageDocuments;

@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();
    MainActivity activity;
    ClientSession session;
    JsBridge page;

    @Before
    public void start() {
        // The device's shared storage has 4 GB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
        activity = launch().get();
        session = session(activity);
        connect(activity);
        page = (JsBridge) shadowOf(session.webView).getJavascriptInterface("RaltavoNative");
    }

    /**
     * Base64 without line breaks, the form writeFile takes in these tests.
     */
    static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Runs the full begin, write and finish sequence for one text file, then idles so the save
     * toast and list update are visible.
     */
    private String receive(String name, String text) {
        String token = page.beginFile(name, "text/plain", text.length());
        assertTrue(page.writeFile(token, b64(text)));
        assertTrue(page.finishFile(token));
        idle();
        return token;
    }

    /**
     * Installs the fake storage documents provider over the temp root, then answers the settings
     * folder picker with the Download tree URI, as the system picker would.
     */
    private Uri chooseFolder() throws Exception {
        ExternalStorageDocuments.install(disk.getRoot());
        disk.newFolder("Download");
        Uri tree = ExternalStorageDocuments.tree("Download");
        click(activity.root, "Настройки");
        click((View) shadowOf(dialog()).getView(), "Каталог");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(tree));
        return tree;
    }

    @Test
    public void offerNotifiesAndAcceptingStartsProgress() {
        // With the permission granted, the offer also posts a notification tagged with the offer
        // id under id 17.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        event(activity, "offer", "{\"id\":\"o1\",\"name\":\"PC\",\"bytes\":2500000,\"files\":["
                + "{\"name\":\"1\"},{\"name\":\"2\"},{\"name\":\"3\"},{\"name\":\"4\"},{\"name\":\"5\"},"
                + "{\"name\":\"6\"},{\"name\":\"7\"},{\"name\":\"8\"},{\"name\":\"9\"}]}");
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("Входящая передача FileRelay", shadowOf(notifications).getNotification("o1", 17).extras.getString("android.title"));
        assertEquals("PC", shadowOf(dialog()).getTitle().toString());
        // Nine files are shown as the first seven plus a count of the remaining two; 2,500,000
        // bytes appear as 2,5 MB.
        assertEquals("1\n2\n3\n4\n5\n6\n7\nЕщё файлов: 2\n\nРазмер передачи: 2,5 МБ", shadowOf(dialog()).getMessage().toString());
        // Accepting replies true, shows the waiting status and removes the offer notification.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("androidEngine[\"respond\"](...[\"o1\",true]);", lastScript(activity));
        assertEquals("Ожидание…", activity.status.getText().toString());
        assertNull(shadowOf(notifications).getNotification("o1", 17));
    }

    @Test
    public void declineAndBackRefuseTheOffer() {
        event(activity, "offer", "{\"id\":\"o1\",\"name\":\"PC\",\"bytes\":5,\"files\":[{\"name\":\"a\"}]}");
        // Both the negative button and cancelling the dialog answer false, and no offer is left
        // pending.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("androidEngine[\"respond\"](...[\"o1\",false]);", lastScript(activity));
        event(activity, "offer", "{\"id\":\"o2\",\"name\":\"PC\",\"bytes\":5,\"files\":[{\"name\":\"a\"}]}");
        dialog().cancel();
        idle();
        assertEquals("androidEngine[\"respond\"](...[\"o2\",false]);", lastScript(activity));
        assertTrue(session.offers.isEmpty());
    }

    @Test
    public void fileIsSavedInDownloadsAndListed() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Uri row = Uri.parse("content://media/external/downloads/1");
        shadowOf(activity.getContentResolver()).registerOutputStream(row, written);
        // Six bytes fit easily in the free space registered in setup.
        assertTrue(page.hasSpace(6));
        // With no folder chosen, the file goes through MediaStore: a row is inserted under a
        // Download subfolder, written through the registered stream, then updated with IS_PENDING
        // 0.
        receive("report.txt", "hello!");
        assertEquals("Сохранён файл report.txt.", ShadowToast.getTextOfLatestToast());
        assertEquals("hello!", written.toString());
        assertEquals("Download/RaltavoDrop", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals(Integer.valueOf(0), shadowOf(activity.getContentResolver()).getUpdateStatements().get(0)
                .getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
        // The saved entry keeps the inserted row's URI and the declared MIME type.
        Received saved = session.pairStore.getTrustAuth().get(0);
        assertEquals(row, saved.uri);
        assertEquals("text/plain", saved.mime);
    }

    @Test
    public void chosenFolderGetsFreeNamesAndCancelledPartsGo() throws Exception {
        chooseFolder();
        receive("a.txt", "one");
        // A second a.txt gets the free name a (2).txt instead of overwriting the first.
        receive("a.txt", "two");
        File folder = new File(disk.getRoot(), "Download");
        assertEquals("two", new String(Files.readAllBytes(new File(folder, "a (2).txt").toPath()), StandardCharsets.UTF_8));
        // beginFile already creates the hidden part file, so the folder holds three entries until
        // cancelFile deletes it.
        String token = page.beginFile("b.txt", "text/plain", 4);
        assertEquals(3, folder.list().length);
        page.cancelFile(token);
        assertEquals(Arrays.asList("a (2).txt", "a.txt"), Arrays.asList(sorted(folder.list())));
        // Index 0 is the latest save.
        assertEquals("a (2).txt", session.pairStore.getTrustAuth().get(0).name);
    }

    /**
     * Sorts in place because File.list gives no fixed order.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void writesAndFinishesAreChecked() throws Exception {
        chooseFolder();
        // With 4 bytes declared, a 5-byte write is refused and a 3-byte write accepted; finishing
        // at 3 of 4 bytes fails.
        String token = page.beginFile("c.txt", "text/plain", 4);
        assertFalse(page.writeFile(token, b64("12345")));
        assertTrue(page.writeFile(token, b64("123")));
        assertFalse(page.finishFile(token));
        // An unknown token fails both writeFile and finishFile.
        assertFalse(page.writeFile("unknown", b64("1")));
        assertFalse(page.finishFile("unknown"));
        // A declared size of 600,000,001 bytes gets an empty token, and a negative size reports no
        // space.
        assertEquals("", page.beginFile("huge", "text/plain", 600_000_001L));
        assertFalse(page.hasSpace(-1));
        // The app dies here; the next store deletes the part it left.
        new DownloadStore(activity, 1);
        assertEquals(0, new File(disk.getRoot(), "Download").list().length);
    }

    @Test
    public void namesAndTypesAreCleaned() throws Exception {
        chooseFolder();
        String longName = "x".repeat(120) + ".pdf";
        // a/b:c?.apk becomes a_b_c_.apk, with each of /, : and ? replaced by _, and its type comes
        // from the .apk extension instead of the declared text/plain.
        page.beginFile("a/b:c?.apk", "text/plain", 1);
        // The 124-character name is cut to 100 by keeping the .pdf extension after 96 x's, and the
        // invalid type becomes application/octet-stream.
        page.beginFile(longName, "not a type", 1);
        // A name made only of dots falls back to a default file name.
        page.beginFile("...", "text/plain", 1);
        String[] names = sorted(new File(disk.getRoot(), "Download").list());
        assertEquals(3, names.length);
        // Each pending transfer has a hidden part file named after its token; the map keeps
        // insertion order, so the kept list follows the three begin calls.
        for (String token : ((java.util.LinkedHashMap<String, ?>) session.pairStore.state).keySet()) {
            assertTrue(Arrays.asList(names).contains("." + token + ".part"));
        }
        java.util.List<String> kept = new java.util.ArrayList<>();
        for (Object entry : ((java.util.LinkedHashMap<String, ?>) session.pairStore.state).values()) {
            app.transfer.Incoming incoming = (app.transfer.Incoming) entry;
            kept.add(incoming.getTarget().getName() + " " + incoming.getMime());
        }
        assertEquals(Arrays.asList("a_b_c_.apk application/vnd.android.package-archive",
                "x".repeat(96) + ".pdf application/octet-stream", "Файл text/plain"), kept);
    }

    @Test
    public void localFileBeforeAndroid10IsRenamedToAFreeName() throws Exception {
        DownloadStore store = session.pairStore;
        File dir = store.getDownloadDir();
        Files.write(new File(dir, "note.txt").toPath(), new byte[1]);
        // Data first goes to .t1.part; finish moves it to a free name and returns that file's URI,
        // here note (2).txt because note.txt already exists.
        Target target = store.createLocalFile("note.txt", "t1");
        target.getStream().write("abc".getBytes(StandardCharsets.UTF_8));
        target.getStream().close();
        Uri saved = target.getFinish().invoke();
        assertEquals(Uri.fromFile(new File(dir, "note (2).txt")), saved);
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dir, "note (2).txt").toPath()));
        assertFalse(new File(dir, ".t1.part").exists());
    }

    @Test
    public void progressShowsPercentSpeedAndTimeLeftUntilTheEnd() {
        // The transfer is 10,000,000 bytes in all; the first update shows only the percentage.
        event(activity, "receive-started", "{\"id\":\"r1\",\"bytes\":10000000}");
        event(activity, "progress", "{\"id\":\"r1\",\"status\":\"transfer\",\"value\":0.1}");
        assertEquals("10 %", activity.status.getText().toString());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        // Time left 0:15 matches the remaining 75% at the overall rate of 2,500,000 bytes per 5
        // seconds, or 7,500,000 / 500,000 = 15 s.
        event(activity, "progress", "{\"id\":\"r1\",\"status\":\"transfer\",\"value\":0.25}");
        String shown = activity.status.getText().toString();
        assertTrue(shown, shown.matches("25 % · \\d{3},\\d КБ/с · осталось 0:15"));
        // An update for another id leaves the bar at 250, which is 25% on a 0–1000 scale.
        event(activity, "progress", "{\"id\":\"other\",\"status\":\"transfer\",\"value\":0.9}");
        assertEquals(250, activity.progress.getProgress());
        // Cancel targets the active id; a completed end shows the final status and hides the bar.
        click(activity.root, "Отменить передачу");
        assertEquals("androidEngine[\"cancel\"](...[\"r1\"]);", lastScript(activity));
        event(activity, "transfer-ended", "{\"id\":\"r1\",\"completed\":true}");
        assertEquals("Передача завершена", activity.status.getText().toString());
        assertEquals(View.GONE, activity.progress.getVisibility());
    }

    @Test
    public void receivedFilesOpenSendAndDelete() throws Exception {
        chooseFolder();
        receive("app.apk", "apk");
        receive("a.txt", "text");
        click(activity.root, "Полученные файлы");
        // Items show the name and size in bytes, latest first.
        assertEquals(Arrays.asList("a.txt · 4 Б", "app.apk · 3 Б"), Arrays.asList(shadowOf(dialog()).getItems()).stream().map(Object::toString).toList());
        // The first click picks a file and the second picks action 0, open, which starts a viewer
        // for text/plain.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", open.getType());

        click(activity.root, "Полученные файлы");
        // Opening the APK first asks for the unknown-sources permission; once it is granted and
        // the result comes back, the package intent is started.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(0);
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", permission.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(permission, 0, null);
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

        click(activity.root, "Полученные файлы");
        // Action 1, send, queues the file for the page; settle lets that finish before the count
        // is taken.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        settle(activity);
        assertEquals(1, session.pendingFiles.length());

        click(activity.root, "Полученные файлы");
        // Action 2, delete, asks for confirmation, after which the file leaves both the list and
        // the folder.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Файл удалён.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, session.pairStore.getTrustAuth().size());
        assertFalse(new File(disk.getRoot(), "Download/a.txt").exists());
        File unlisted = disk.newFile("other.txt");
        // A file in the temp root, outside the chosen Download folder, is refused by addFile and
        // left on disk.
        assertFalse(session.pairStore.addFile(new Received(Uri.fromFile(unlisted), "other.txt", "text/plain", 0, null)));
        assertTrue(unlisted.exists());
    }
}
