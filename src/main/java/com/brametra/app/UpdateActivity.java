/*
 * Runs an in-app update flow on one screen. A background executor fetches a small JSON release
 * description over HTTPS, builds a validated Release from it and compares it with the installed
 * version code and SDK level. If an upgrade applies and the user confirms, the APK is streamed to
 * a uniquely named cache file while its SHA-256 is computed. The file is then renamed and checked
 * again for size, hash, package, version and signing certificate, and the system installer opens
 * it through a FileProvider URI. Worker results reach the main thread only through postIfAlive,
 * and a static flag keeps a second launch from running alongside the first.
 */
package com.brametra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;

import androidx.core.content.FileProvider;

import com.brametra.app.UpdateVerifier.Release;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {
    /**
     * Shared by all instances. It is set by the instance that wins the compare-and-set in onCreate
     * and cleared only by that instance's onDestroy, so a launch made while another is running
     * finishes at once.
     */
    private static final AtomicBoolean runningFlag = new AtomicBoolean(false);

    /**
     * One worker thread runs the metadata fetch, download and verification in order; shutdownNow
     * in onDestroy interrupts it, and every read loop checks for that interrupt.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Release release;
    private File apkFile;
    private AlertDialog dialog;
    /**
     * Volatile because the worker thread stores the latest connection while onDestroy on the main
     * thread reads it to disconnect and unblock a pending read.
     */
    private volatile HttpsURLConnection connection;
    /**
     * True only when this instance set runningFlag, so only the owning instance clears it.
     */
    private boolean started;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        started = runningFlag.compareAndSet(false, true);
        if (!started) { finish(); return; }
        showCancelDialog("Đang kiểm tra phiên bản mới…");
        executor.execute(() -> {
            try {
                // JSON parsing, the Release constructor and getPackageInfo can all throw; any
                // exception leads to the generic failure dialog in the catch below.
                JSONObject metadata = new JSONObject(new String(fetchMetadata(), StandardCharsets.UTF_8));
                Release candidate = new Release(metadata.getString("packageName"), metadata.getLong("versionCode"),
                    metadata.getString("versionName"), metadata.getInt("minSdk"), metadata.getString("apkUrl"),
                    metadata.getLong("bytes"), metadata.getString("sha256"));
                long current = longVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
                // Example: installed code 41 and candidate 42 with minSdk 24 on SDK 30 offers the
                // update; a candidate code of 41, or a minSdk of 33, shows the up-to-date dialog
                // instead.
                if (!candidate.isUpgradeFor(current, Build.VERSION.SDK_INT)) {
                    postIfAlive(() -> showCloseDialog("Bạn đang dùng phiên bản phù hợp mới nhất. Các bản vá web được áp dụng tự động."));
                    return;
                }
                // Set before the post, so the prompt and every later step read this validated
                // candidate.
                release = candidate;
                postIfAlive(this::showUpdateAvailable);
            } catch (Exception ignored) {
                postIfAlive(() -> showCloseDialog("Chưa kiểm tra được bản cập nhật. Bạn vẫn có thể dùng Acme Staff và thử lại khi có mạng."));
            }
        });
    }

    /**
     * Interrupts the worker, disconnects to end any blocked read, drops pending main-thread
     * callbacks, and only then releases the shared flag so a new launch can start.
     */
    @Override protected void onDestroy() {
        executor.shutdownNow();
        if (connection != null) connection.disconnect();
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
        if (started) runningFlag.set(false);
        super.onDestroy();
    }

    /**
     * Common base for every dialog, with a fixed alert theme, title and icon; callers replace the
     * title, message and buttons as needed.
     */
    private AlertDialog.Builder builder() {
        return new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("Acme Staff").setIcon(R.drawable.app_icon);
    }

    private void showUpdateAvailable() {
        showDialog(builder().setTitle("Có bản cập nhật mới")
            .setMessage("Phiên bản " + release.versionName + " đã sẵn sàng. Tải và cập nhật ngay? Tài khoản và dữ liệu của bạn được giữ nguyên.")
            .setNegativeButton("Để sau", (d, w) -> finish())
            .setPositiveButton("Cập nhật ngay", (d, w) -> downloadUpdate()).create());
    }

    private void showCloseDialog(String message) {
        showDialog(builder().setMessage(message)
            .setPositiveButton("Đóng", (d, w) -> finish()).create());
    }

    /**
     * Offers only a negative button, so the user can abandon a running step; finishing triggers
     * onDestroy, which stops the worker.
     */
    private void showCancelDialog(String message) {
        showDialog(builder().setMessage(message)
            .setNegativeButton("Hủy", (d, w) -> finish()).create());
    }

    private void downloadUpdate() {
        showCancelDialog("Đang tải bản cập nhật… Bạn có thể hủy bất cứ lúc nào.");
        executor.execute(() -> {
            File partial = null;
            try {
                // A local snapshot, so the whole download is checked against one Release.
                Release target = release;
                File directory = new File(getCacheDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable");
                File[] previous = directory.listFiles();
                // Removes files from earlier attempts that are older than 24 hours. Failed deletes
                // are ignored.
                if (previous != null) for (File stale : previous)
                    if (stale.isFile() && System.currentTimeMillis() - stale.lastModified() > DateUtils.DAY_IN_MILLIS)
                        stale.delete();
                // The random nonce gives each attempt unique file names, so a leftover file from
                // an earlier attempt is never reused or overwritten.
                String nonce = UUID.randomUUID().toString();
                partial = new File(directory, "candidate-" + nonce + ".apk.part");
                HttpsURLConnection request = openConnection(target.apkUrl);
                // 120 seconds in nanoseconds. It is checked only between reads, so a single
                // stalled read is bounded by the 10-second read timeout instead.
                long deadline = System.nanoTime() + 120_000_000_000L;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream in = request.getInputStream();
                     FileOutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = in.read(buffer)) != -1;) {
                        total += read;
                        // total is raised before the check, so excess bytes are rejected before
                        // they are hashed or written. With byteSize 1000, reads of 600 and 500
                        // bring total to 1100 and fail on the second read.
                        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline || total > target.byteSize) throw new IOException("Download limit");
                        digest.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                    }
                    // Flushes the data to storage before the rename publishes the file.
                    out.getFD().sync();
                }
                finally { request.disconnect(); }
                // The loop caps only the upper size, so a short download is caught here by the
                // exact length comparison.
                if (!UpdateVerifier.hasValidDigest(target, total, digest.digest()))
                    throw new IOException("Integrity mismatch");
                File downloaded = new File(directory, "Acme-Staff-" + target.versionName + "-" + nonce + ".apk");
                // The .apk name is given only after the digest matches.
                if (!partial.renameTo(downloaded)) throw new IOException("Storage unavailable");
                apkFile = downloaded;
                verifyDownloadedApk();
                postIfAlive(this::startInstall);
            } catch (Exception ignored) {
                // partial is still null only if the failure came before a file name was chosen.
                if (partial != null && partial.exists()) partial.delete();
                postIfAlive(() -> showCloseDialog("Chưa tải được bản cập nhật hợp lệ. Bạn kiểm tra kết nối rồi thử lại nhé. Ứng dụng hiện tại vẫn được giữ nguyên."));
            }
        });
    }

    /**
     * Reads the body under a 15-second overall deadline and a 16 KiB cap. The cap is tested before
     * writing, so 16000 bytes already held plus a read of 2048 gives 18048 and throws.
     */
    private byte[] fetchMetadata() throws IOException {
        HttpsURLConnection request = openConnection("https://app.example/downloads/android-latest.json");
        long deadline = System.nanoTime() + 15_000_000_000L;
        try (InputStream in = request.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            for (int read; (read = in.read(buffer)) != -1;) {
                if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline || bytes.size() + read > 16 * 1024)
                    throw new IOException("Metadata limit");
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        } finally { request.disconnect(); }
    }

    /**
     * Stores the connection for onDestroy. Redirects are off, so the body must come from the
     * requested URL, and caching and compressed encodings are disabled. getResponseCode performs
     * the request, and any status other than 200, redirects included, throws.
     */
    private HttpsURLConnection openConnection(String address) throws IOException {
        HttpsURLConnection request = (HttpsURLConnection) new URL(address).openConnection();
        connection = request;
        request.setInstanceFollowRedirects(false);
        request.setConnectTimeout(5000);
        request.setReadTimeout(10000);
        request.setUseCaches(false);
        request.setRequestProperty("Accept-Encoding", "identity");
        if (request.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            request.disconnect();
            throw new IOException("Unavailable");
        }
        return request;
    }

    /**
     * From Android 8.0 an app needs the per-app install permission; without it the user is sent to
     * the settings screen and the flow resumes in onActivityResult. Otherwise the file is verified
     * again on the worker just before the installer is launched.
     */
    private void startInstall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            showDialog(builder().setMessage("Cho phép Acme Staff cài bản cập nhật. Sau khi bật “Cho phép từ nguồn này”, quay lại để tiếp tục.")
                .setNegativeButton("Để sau", (d, w) -> finish())
                .setPositiveButton("Mở cài đặt", (d, w) -> {
                    try {
                        // Request code 701 is the value onActivityResult matches. The catch covers
                        // devices that cannot open this settings screen.
                        startActivityForResult(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())), 701);
                    } catch (RuntimeException ignored) {
                        showCloseDialog("Chưa mở được cài đặt. Bạn có thể tải APK tại app.example/tai-ung-dung.");
                    }
                }).create());
            return;
        }
        showCancelDialog("Đang chuẩn bị cài đặt…");
        executor.execute(() -> {
            try {
                verifyDownloadedApk();
                postIfAlive(this::installApk);
            } catch (Exception ignored) {
                postIfAlive(() -> showCloseDialog("Bản cập nhật chưa hợp lệ. Hãy tải lại từ trang Acme Staff."));
            }
        });
    }

    /**
     * Shares the cached APK through the FileProvider authority built from the package name. The
     * URI is also set as ClipData together with the read-grant flag, and the activity finishes
     * once the installer is launched.
     */
    private void installApk() {
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("Acme Staff", uri));
            startActivity(install);
            finish();
        } catch (RuntimeException ignored) {
            showCloseDialog("Chưa mở được trình cài đặt. Hãy tải APK tại app.example/tai-ung-dung.");
        }
    }

    /**
     * Checks the permission again rather than relying on the result code; if it is granted,
     * startInstall verifies the file once more before installing.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 701) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls())
                showCloseDialog("Bạn chưa cấp quyền cập nhật. Acme Staff hiện tại vẫn hoạt động bình thường.");
            else startInstall();
        }
    }

    /**
     * Runs on the worker thread. It re-hashes the stored file with the same size cap and digest
     * check used during the download. It then needs the release to still be an upgrade and
     * UpdateVerifier.isTrustedBuild to accept the archive's package, version and certificate
     * against the installed app. Any failure throws.
     */
    private void verifyDownloadedApk()
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        if (apkFile == null || !apkFile.isFile()) throw new IOException("Missing APK");
        Release target = release;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = new byte[32 * 1024];
        long total = 0;
        try (FileInputStream input = new FileInputStream(apkFile)) {
            for (int read; (read = input.read(bytes)) != -1;) {
                total += read;
                if (Thread.currentThread().isInterrupted() || total > target.byteSize) throw new IOException("Invalid file");
                digest.update(bytes, 0, read);
            }
        }
        if (!UpdateVerifier.hasValidDigest(target, total, digest.digest())) throw new IOException("Integrity mismatch");
        // GET_SIGNING_CERTIFICATES exists from API 28; older releases use GET_SIGNATURES, and
        // signatures() reads the field that matches.
        int signingFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), signingFlag);
        PackageInfo candidate = getPackageManager().getPackageArchiveInfo(
            apkFile.getAbsolutePath(), signingFlag);
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, and that
        // case is rejected here.
        if (candidate == null || !target.isUpgradeFor(longVersionCode(installed), Build.VERSION.SDK_INT)
            || !UpdateVerifier.isTrustedBuild(target, candidate.packageName,
                longVersionCode(candidate), candidate.versionName,
                signatures(installed), signatures(candidate)))
            throw new IOException("Untrusted APK");
    }

    /**
     * getLongVersionCode exists only from API 28; older releases expose only the int versionCode.
     */
    private static long longVersionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns the raw bytes of each signer certificate, or null when the info carries none;
     * isTrustedBuild rejects a null result.
     */
    private static byte[][] signatures(PackageInfo info) {
        boolean modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        Signature[] values = modern
            ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
            : info.signatures;
        if (values == null) return null;
        byte[][] output = new byte[values.length][];
        for (int i = 0; i < output.length; i++) output[i] = values[i].toByteArray();
        return output;
    }

    private void postIfAlive(Runnable action) {
        // Worker results may arrive after the user has left, so the action runs only while the
        // activity is neither finishing nor destroyed.
        handler.post(() -> { if (!isFinishing() && !isDestroyed()) action.run(); });
    }

    /**
     * Keeps a single dialog on screen, and cancelling any dialog with back or an outside tap
     * finishes the activity. The null check skips dialogs that have no positive button.
     */
    private void showDialog(AlertDialog next) {
        if (dialog != null) dialog.dismiss();
        dialog = next;
        dialog.setOnCancelListener(d -> finish());
        dialog.show();
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xff760406);
    }
}
