/*
 * Checks UpdateVerifier's static checks and the validation in Release's constructor as plain
 * JUnit, with no Android runtime. The constructor is probed through accepted(), which reports
 * rejection as false, using values on each side of every bound. The tests then cover the upgrade
 * decision, the fixed HTTPS download path, hex encoding and digest matching, and the signer
 * comparison for a downloaded build.
 */
package com.brametra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brametra.app.UpdateVerifier.Release;

import java.security.MessageDigest;

import org.junit.Test;

public class UpdateVerifierTest {
    private static final String URL = "https://app.example/downloads/Acme-Staff-1.0.1.apk";
    /**
     * 64 lowercase hex digits, the length of a SHA-256 hex string.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);
    private static final String PKG = "com.brametra.app";
    /**
     * A valid base release with versionCode 2, name 1.0.1, minimum SDK 24 and a size of 3 bytes.
     */
    private static final Release RELEASE = new Release(PKG, 2, "1.0.1", 24, URL, 3, HASH);

    private static boolean accepted(String pkg, long code, String name, int sdk, String url, long bytes, String hash) {
        try {
            new Release(pkg, code, name, sdk, url, bytes, hash);
            return true;
        } catch (IllegalArgumentException rejected) {
            return false;
        }
    }

    /**
     * Version codes from 1 to Integer.MAX_VALUE pass and one above fails; SDK 24 passes and 23
     * fails; sizes from 1 byte to 30 MiB (31457280) pass; the hash must be 64 lowercase digits,
     * and the URL must name the same version.
     */
    @Test public void releaseFieldsAreCheckedAtTheirBounds() {
        assertTrue(accepted(PKG, 1, "1.0.1", 24, URL, 1, HASH));
        assertTrue(accepted(PKG, Integer.MAX_VALUE, "1.0.1", 24, URL, 30L * 1024 * 1024, HASH));
        assertFalse(accepted("com.brametra.other", 1, "1.0.1", 24, URL, 1, HASH));
        assertFalse(accepted(PKG, 0, "1.0.1", 24, URL, 1, HASH));
        assertFalse(accepted(PKG, Integer.MAX_VALUE + 1L, "1.0.1", 24, URL, 1, HASH));
        assertFalse(accepted(PKG, 1, null, 24, URL, 1, HASH));
        // The URL here does name 1.0, so the refusal comes from the name 1.0 itself.
        assertFalse(accepted(PKG, 1, "1.0", 24, "https://app.example/downloads/Acme-Staff-1.0.apk", 1, HASH));
        assertFalse(accepted(PKG, 1, "1.0.1", 23, URL, 1, HASH));
        assertFalse(accepted(PKG, 1, "1.0.1", 24, URL, 0, HASH));
        assertFalse(accepted(PKG, 1, "1.0.1", 24, URL, 30L * 1024 * 1024 + 1, HASH));
        assertFalse(accepted(PKG, 1, "1.0.1", 24, URL, 1, null));
        assertFalse(accepted(PKG, 1, "1.0.1", 24, URL, 1, HASH.toUpperCase()));
        assertFalse(accepted(PKG, 1, "1.0.1", 24, URL, 1, HASH.substring(1)));
        assertFalse(accepted(PKG, 1, "1.0.1", 24, "https://app.example/downloads/Acme-Staff-1.0.2.apk", 1, HASH));
    }

    /**
     * Against release code 2: 1 with SDK 24 is an upgrade, an equal code 2 is not even on SDK 35,
     * and SDK 23 is too low.
     */
    @Test public void upgradeNeedsAHigherCodeAndASupportedSdk() {
        assertTrue(RELEASE.isUpgradeFor(1, 24));
        assertFalse(RELEASE.isUpgradeFor(2, 35));
        assertFalse(RELEASE.isUpgradeFor(1, 23));
    }

    @Test public void downloadUrlMustBeTheFixedHttpsPathOfTheVersion() {
        assertTrue(UpdateVerifier.isValidDownloadUrl(URL, "1.0.1"));
        // Each variant differs from the accepted URL in one part: null, scheme, host, an explicit
        // port (even 443), user info, query, fragment, version or a space in the name.
        for (String url : new String[] {null, "http://app.example/downloads/Acme-Staff-1.0.1.apk",
                "https://app.example.org/downloads/Acme-Staff-1.0.1.apk", "https://app.example:443/downloads/Acme-Staff-1.0.1.apk",
                "https://user@app.example/downloads/Acme-Staff-1.0.1.apk", URL + "?v=1", URL + "#top",
                "https://app.example/downloads/Acme-Staff-1.0.2.apk", "https://app.example/downloads/Acme Staff-1.0.1.apk"})
            assertFalse(url, UpdateVerifier.isValidDownloadUrl(url, "1.0.1"));
    }

    @Test public void digestMustMatchLengthAndLowercaseHash() throws Exception {
        // Each byte becomes two lowercase digits read as unsigned, so 0, -1 and -128 give 00, ff
        // and 80.
        assertEquals("00ff80", UpdateVerifier.toHex(new byte[] {0, -1, -128}));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3});
        Release release = new Release(PKG, 2, "1.0.1", 24, URL, 3, UpdateVerifier.toHex(digest));
        assertTrue(UpdateVerifier.hasValidDigest(release, 3, digest));
        // The digest matches but 4 is not the 3 bytes in the release, so the size check alone
        // rejects it.
        assertFalse(UpdateVerifier.hasValidDigest(release, 4, digest));
        // Flipping the lowest bit of the first byte gives a digest one bit off the hash.
        digest[0] ^= 1;
        assertFalse(UpdateVerifier.hasValidDigest(release, 3, digest));
    }

    @Test public void trustedBuildMatchesTheReleaseAndTheSingleInstalledSigner() {
        byte[][] signer = {{1, 2}};
        // The sixth argument is a separate array with equal bytes, so signers are compared by
        // content, not by identity.
        assertTrue(UpdateVerifier.isTrustedBuild(RELEASE, PKG, 2, "1.0.1", signer, new byte[][] {{1, 2}}));
        assertFalse(UpdateVerifier.isTrustedBuild(RELEASE, "com.brametra.other", 2, "1.0.1", signer, signer));
        assertFalse(UpdateVerifier.isTrustedBuild(RELEASE, PKG, 3, "1.0.1", signer, signer));
        assertFalse(UpdateVerifier.isTrustedBuild(RELEASE, PKG, 2, "1.0.2", signer, signer));
        assertFalse(UpdateVerifier.isTrustedBuild(RELEASE, PKG, 2, "1.0.1", null, signer));
        assertFalse(UpdateVerifier.isTrustedBuild(RELEASE, PKG, 2, "1.0.1", signer, new byte[][] {null}));
        // Two identical entries in the sixth argument are still refused, so it must hold exactly
        // one signer.
        assertFalse(UpdateVerifier.isTrustedBuild(RELEASE, PKG, 2, "1.0.1", signer, new byte[][] {{1, 2}, {1, 2}}));
        assertFalse(UpdateVerifier.isTrustedBuild(RELEASE, PKG, 2, "1.0.1", signer, new byte[][] {{1, 3}}));
    }
}
