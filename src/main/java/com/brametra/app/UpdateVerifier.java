/*
 * Holds the validation rules for updates and keeps no state. Release checks the untrusted metadata
 * fields when it is built. The static helpers compare a downloaded file's length and SHA-256, and
 * an archive's package data and signing certificate, against that Release.
 */
package com.brametra.app;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

abstract class UpdateVerifier {
    static final class Release {
        final long versionCode;
        final String versionName;
        final int minSdk;
        final String apkUrl;
        final long byteSize;
        final String sha256;

        /**
         * Rejects another package name, a version code outside 1 to Integer.MAX_VALUE, a name not
         * in three-part numeric form such as 2.4.1, a minSdk below 24, a size outside 1 byte to 30
         * MiB, a hash that is not 64 lowercase hex characters, or a URL other than the fixed path
         * for that name.
         */
        Release(String pkg, long code, String name, int sdk, String url,
                long bytes, String hash) {
            if (!"com.brametra.app".equals(pkg) || code < 1
                || code > Integer.MAX_VALUE || name == null
                || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || sdk < 24
                || bytes < 1 || bytes > 30L * 1024 * 1024
                || hash == null || !hash.matches("[a-f0-9]{64}")
                || !isValidDownloadUrl(url, name))
                throw new IllegalArgumentException("Invalid release");
            versionCode = code;
            versionName = name;
            minSdk = sdk;
            apkUrl = url;
            byteSize = bytes;
            sha256 = hash;
        }

        /**
         * Both conditions must hold: the version must be newer and the device SDK high enough.
         */
        boolean isUpgradeFor(long installedCode, int installedSdk) {
            return versionCode > installedCode && installedSdk >= minSdk;
        }
    }

    /**
     * The hash must match the hex string exactly; toHex emits lowercase, which is also the only
     * form the constructor accepts.
     */
    static boolean hasValidDigest(Release release, long length, byte[] actual) {
        return length == release.byteSize && release.sha256.equals(toHex(actual));
    }

    /** Accept only the fixed HTTPS download path for the given version. */
    static boolean isValidDownloadUrl(String value, String versionName) {
        if (value == null) return false;
        try {
            URI uri = URI.create(value);
            // The final exact string comparison decides. For name 2.4.1, only the fixed prefix
            // followed by the name with the suffix .apk is accepted.
            return "https".equals(uri.getScheme())
                && "app.example".equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null
                && uri.getQuery() == null
                && uri.getFragment() == null
                && value.equals("https://app.example/downloads/Acme-Staff-"
                    + versionName + ".apk");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Requires the archive to match the release and to share the installed
     * app's single signing certificate.
     */
    static boolean isTrustedBuild(Release release, String packageName,
                                  long versionCode, String versionName,
                                  byte[][] installedSignatures,
                                  byte[][] archiveSignatures) {
        if (!"com.brametra.app".equals(packageName)
            || release.versionCode != versionCode
            || !release.versionName.equals(versionName)
            || installedSignatures == null || archiveSignatures == null
            || installedSignatures.length != 1 || archiveSignatures.length != 1
            || installedSignatures[0] == null || archiveSignatures[0] == null)
            return false;
        // MessageDigest.isEqual compares the one certificate from each side; more than one signer
        // was already rejected above.
        return MessageDigest.isEqual(
            installedSignatures[0], archiveSignatures[0]);
    }

    /**
     * Masking with 0xff keeps negative bytes positive, so each byte gives two digits and a 32-byte
     * SHA-256 becomes 64 characters; Locale.ROOT keeps the format independent of the device
     * locale.
     */
    static String toHex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(
            String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

}
