/*
 * Tests UpdateActivity's update flow under Robolectric against a local HTTPS file server that
 * serves a temporary folder. Before each test, the folder gets fresh copies of the release
 * metadata and APK, so the edits one test makes do not reach the next. Each test launches
 * activities through launch(), advances the main looper until a dialog with an expected message
 * prefix is showing, taps its buttons, and then checks whether the activity finishes, which
 * intents it started and which files remain in the cache's updates folder. The server and folder
 * are shared by the whole class; the launched controllers belong to one test and are destroyed
 * after it.
 */
package com.brametra.app;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.brametra.app.host.Host;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * Pristine metadata and APK from the build; tests copy or rewrite from here and never change
     * it.
     */
    private static final Path RELEASE = Path.of(System.getProperty("release.dir"));
    /**
     * Static with the server, so one server on one folder outlives each test instance and serves
     * the whole class.
     */
    private static Path served;
    private static HttpsServer server;
    /**
     * Every controller the current test launched, in order; finish() and some tests address the
     * newest or a fixed index.
     */
    private final List<ActivityController<UpdateActivity>> launched = new ArrayList<>();
    /**
     * The cache subfolder that holds downloaded APKs and any leftover files the tests look for.
     */
    private final File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");

    @AfterClass public static void stop() { server.stop(0); }

    /**
     * The server starts lazily here rather than in a static initializer, because Host.serve must
     * run where Robolectric has installed its TLS providers.
     */
    @Before public void serveRelease() throws Exception {
        if (server == null) server = Host.serve(served = Files.createTempDirectory("app.example"));
        // REPLACE_EXISTING restores files that an earlier test rewrote or deleted.
        for (String name : List.of("android-latest.json", "Acme-Staff-1.0.1.apk"))
            Files.copy(RELEASE.resolve(name), served.resolve(name), REPLACE_EXISTING);
        // Re-signing undoes the other signer one test gives the installed app, and installs start
        // disallowed unless a test allows them.
        Host.signInstalledApp("release.keys");
        allowInstalls(false);
    }

    @After public void destroy() {
        // Controllers a test already destroyed are skipped.
        for (ActivityController<UpdateActivity> app : launched) if (!app.get().isDestroyed()) app.destroy();
    }

    private UpdateActivity launch() {
        launched.add(Robolectric.buildActivity(UpdateActivity.class).setup());
        return launched.get(launched.size() - 1).get();
    }

    /**
     * Assumes the activity belongs to the newest controller; it waits for finishing and then
     * destroys that controller.
     */
    private void finish(Activity activity) throws Exception {
        Host.runUntil(activity::isFinishing);
        launched.get(launched.size() - 1).destroy();
    }

    private static AlertDialog dialog(String start) throws Exception {
        // Matching only a prefix lets a test pick a dialog by the start of a longer message;
        // checking isShowing skips a dialog that has already been dismissed.
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(start));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs what the click posted to the main thread before the test
        // looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Always starts from the release JSON, so edits never accumulate; the replacement is literal,
     * and replacing "" with "" leaves the file as released.
     */
    private void writeMetadata(String from, String to) throws Exception {
        String json = Files.readString(RELEASE.resolve("android-latest.json"));
        Files.writeString(served.resolve("android-latest.json"), json.replace(from, to));
    }

    private List<String> cached() {
        String[] names = updates.list();
        // list() returns null while the folder does not exist, which counts here as an empty
        // cache.
        return names == null ? List.of() : List.of(names);
    }

    @Test public void checkOffersNewerRelease() throws Exception {
        launch();
        // The first shown dialog is the checking dialog, read before the offer replaces it as the
        // latest dialog.
        AlertDialog checking = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Đang kiểm tra phiên bản mới…", shadowOf(checking).getMessage());
        assertEquals("Acme Staff", shadowOf(checking).getTitle());
        ImageView icon = checking.findViewById(android.R.id.icon);
        assertEquals(R.drawable.app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        AlertDialog offer = dialog("Phiên bản 1.0.1 đã sẵn sàng.");
        assertEquals("Có bản cập nhật mới", shadowOf(offer).getTitle());
        assertEquals("Để sau", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Cập nhật ngay", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test public void checkSaysLatestWhenVersionCodeIsNotHigher() throws Exception {
        writeMetadata("\"versionCode\": 2", "\"versionCode\": 1");
        UpdateActivity activity = launch();
        tap(dialog("Bạn đang dùng phiên bản phù hợp mới nhất."), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * While the first activity is alive, a second launch finishes at once; destroying the second
     * lets the first reach its offer, and once the first is destroyed a new launch stays open.
     */
    @Test public void secondLaunchFinishesAtOnceAndFirstGoesOn() throws Exception {
        UpdateActivity first = launch();
        assertTrue(launch().isFinishing());
        launched.get(1).destroy();
        assertFalse(first.isFinishing());
        dialog("Phiên bản 1.0.1 đã sẵn sàng.");
        launched.get(0).destroy();
        assertFalse(launch().isFinishing());
    }

    @Test public void downloadKeepsTheVerifiedApkAndRemovesOnlyStaleFiles() throws Exception {
        assertTrue(updates.mkdirs());
        File stale = new File(updates, "stale.apk"), recent = new File(updates, "recent.apk");
        Files.writeString(stale.toPath(), "old");
        Files.writeString(recent.toPath(), "new");
        // The file dated 25 hours back must be removed and the one dated 23 hours back kept, so
        // the age cut-off lies between the two.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 23 * 3_600_000L));
        launch();
        tap(dialog("Phiên bản 1.0.1"), AlertDialog.BUTTON_POSITIVE);
        dialog("Cho phép Acme Staff cài bản cập nhật.");
        assertEquals(2, cached().size());
        assertTrue(recent.exists());
        // The folder holds recent.apk plus the download, so the name that is not recent.apk is the
        // download.
        String apk = cached().get(cached().get(0).equals("recent.apk") ? 1 : 0);
        // The version is followed by 36 characters of hex digits and dashes, the length of a UUID
        // string.
        assertTrue(apk, apk.matches("Acme-Staff-1\\.0\\.1-[0-9a-f-]{36}\\.apk"));
        assertArrayEquals(Files.readAllBytes(RELEASE.resolve("Acme-Staff-1.0.1.apk")),
            Files.readAllBytes(new File(updates, apk).toPath()));
    }

    @Test public void installPermissionIsAskedInSettingsAndCheckedAgainOnReturn() throws Exception {
        UpdateActivity activity = launch();
        tap(dialog("Phiên bản 1.0.1"), AlertDialog.BUTTON_POSITIVE);
        tap(dialog("Cho phép Acme Staff cài bản cập nhật."), AlertDialog.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.brametra.app", settings.intent.getDataString());
        assertEquals(701, settings.requestCode);
        // Installs are still disallowed from @Before, so returning RESULT_OK must lead to the
        // not-granted message, not to an install.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        dialog("Bạn chưa cấp quyền cập nhật.");
    }

    @Test public void installerGetsTheApkThroughTheFileProvider() throws Exception {
        allowInstalls(true);
        UpdateActivity activity = launch();
        tap(dialog("Phiên bản 1.0.1"), AlertDialog.BUTTON_POSITIVE);
        Host.runUntil(activity::isFinishing);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString(), install.getDataString().matches(
            "content://com\\.brametra\\.app\\.fileprovider/updates/Acme-Staff-1\\.0\\.1-[0-9a-f-]{36}\\.apk"));
        // The mask checks only the read-grant bit, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());
    }

    /**
     * Covers the three ways out (Cancel while checking, the negative button on the offer, and back
     * on the offer); the last launch shows that none of them blocks a later run.
     */
    @Test public void cancelDeferAndBackFinishAndALaterLaunchRunsAgain() throws Exception {
        UpdateActivity activity = launch();
        AlertDialog checking = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Hủy", checking.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        tap(checking, AlertDialog.BUTTON_NEGATIVE);
        finish(activity);
        activity = launch();
        tap(dialog("Phiên bản 1.0.1"), AlertDialog.BUTTON_NEGATIVE);
        finish(activity);
        activity = launch();
        Dialog offer = dialog("Phiên bản 1.0.1");
        offer.onBackPressed();
        finish(activity);
        assertFalse(offer.isShowing());
        assertFalse(launch().isFinishing());
    }

    @Test public void metadataThatIsMissingNotJsonOrTooLargeCannotBeChecked() throws Exception {
        String json = Files.readString(RELEASE.resolve("android-latest.json"));
        // The cases are null for a missing file (the server answers 404), a non-JSON body, and
        // valid JSON padded with 16 KiB of spaces, which must still be refused as too large.
        for (String body : new String[] {null, "<html>", json + " ".repeat(16 * 1024)}) {
            // The file is deleted first so that, in the null case, it stays missing.
            Files.deleteIfExists(served.resolve("android-latest.json"));
            if (body != null) Files.writeString(served.resolve("android-latest.json"), body);
            UpdateActivity activity = launch();
            tap(dialog("Chưa kiểm tra được bản cập nhật."), AlertDialog.BUTTON_POSITIVE);
            finish(activity);
        }
    }

    @Test public void downloadWithWrongHashLengthOrSignerIsRejectedWithoutPartFiles() throws Exception {
        String json = Files.readString(RELEASE.resolve("android-latest.json"));
        long bytes = Files.size(RELEASE.resolve("Acme-Staff-1.0.1.apk"));
        // (?s) lets .* cross line breaks, so the whole document reduces to the 64-digit hash it
        // captures.
        String hash = json.replaceAll("(?s).*\"sha256\": \"([0-9a-f]{64})\".*", "$1");
        // The last case keeps the metadata and gives the installed app another signer.
        for (String[] change : new String[][] {{hash, "0".repeat(64)}, {"\"bytes\": " + bytes, "\"bytes\": " + (bytes + 1)},
                {"\"bytes\": " + bytes, "\"bytes\": " + (bytes - 1)}, {"", ""}}) {
            writeMetadata(change[0], change[1]);
            // The empty pair leaves the metadata valid, so only the installed app's new
            // certificate can cause this rejection.
            if (change[0].isEmpty()) Host.signInstalledApp("server.keys");
            UpdateActivity activity = launch();
            tap(dialog("Phiên bản 1.0.1"), AlertDialog.BUTTON_POSITIVE);
            tap(dialog("Chưa tải được bản cập nhật hợp lệ."), AlertDialog.BUTTON_POSITIVE);
            finish(activity);
            // Each rejected download must leave no .part file behind in the cache.
            assertTrue(cached().toString(), cached().stream().noneMatch(name -> name.endsWith(".part")));
        }
    }
}
