/*
 * Host part: what a device and the network give the app here. The app.example stand-in serves a
 * folder, and the installed app holds a signing certificate, as a device holds the installed
 * app's signature.
 */
package com.brametra.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import appexample.DownloadServer;

import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

public final class Host {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private Host() {}

    /**
     * Starts the app.example stand-in on the folder, with the key the build made. Call it from a
     * test or @Before, where Robolectric has set up the TLS providers that the app will use too.
     */
    public static HttpsServer serve(Path folder) throws Exception {
        return DownloadServer.start(folder, Path.of(System.getProperty("server.keys")), PASSWORD);
    }

    /** Gives the installed app the certificate of the key in the store that the property names. */
    public static void signInstalledApp(String keyStoreProperty) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty(keyStoreProperty))) { keys.load(in, PASSWORD); }
        Certificate certificate = keys.getCertificate(keys.aliases().nextElement());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.brametra.app").signingInfo = new SigningInfo(3,
                List.of(new Signature(certificate.getEncoded())), List.of(certificate.getPublicKey()), null);
    }

    /** Runs the main thread until the condition holds, as the app's worker posts to it. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("Timed out");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
