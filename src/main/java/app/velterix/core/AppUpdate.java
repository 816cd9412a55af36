/*
 * Turns signed update metadata into an immutable value. verify caps the input size and passes it
 * to SignedDocument.verify with the key, the APP_UPDATE kind, the time, a minimum version and
 * 10*60. It then reads the payload as eight newline-terminated ASCII fields and checks each by
 * pattern or range. The version code must equal the signed version and the path must be built from
 * the version name; url() joins that path to the fixed host.
 */
package app.velterix.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;

/** Signed update descriptor. */
public final class AppUpdate {
    public static final long MAX_APK_SIZE = 32L * 1024L * 1024L;
    public static final int MAX_WIRE = 1200;
    private static final String HOST = "dns-config.example";

    public final int versionCode;
    public final String versionName;
    public final int minSdk;
    public final long size;
    public final String sha256;
    public final String certificateSha256;
    public final String path;
    public final long expiresAt;

    private AppUpdate(int versionCode, String versionName, int minSdk, long size,
                      String sha256, String certificateSha256, String path, long expiresAt) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSdk = minSdk;
        this.size = size;
        this.sha256 = sha256;
        this.certificateSha256 = certificateSha256;
        this.path = path;
        this.expiresAt = expiresAt;
    }

    public String url() {
        return "https://" + HOST + path;
    }

    public static AppUpdate verify(byte[] data, PublicKey key, long now, long minimumVersion)
            throws IOException {
        if (data == null || data.length > MAX_WIRE) {
            throw new IOException("Oversized update metadata");
        }
        try (SignedDocument document = SignedDocument.verify(data, key,
                SignedDocument.APP_UPDATE, now, minimumVersion, 10L * 60L)) {
            byte[] payloadBytes = document.payload();
            try {
                for (byte b : payloadBytes) {
                    // Only printable ASCII and newline pass, so the US-ASCII decode below never
                    // meets an unmappable byte.
                    if (b != '\n' && (b < ' ' || b > '~')) {
                        throw new IOException("Invalid update encoding");
                    }
                }
                String payload = new String(payloadBytes, StandardCharsets.US_ASCII);
                // The -1 limit keeps the trailing empty string, so nine elements with an empty
                // last one means eight lines that each end in a newline; a missing final newline
                // gives eight elements and is rejected.
                String[] lines = payload.split("\n", -1);
                if (lines.length != 9 || !lines[8].isEmpty()
                        || !"app.velterix".equals(lines[0])) {
                    throw new IOException("Wrong update package");
                }
                int versionCode = parseNumber(lines[1]);
                int minSdk = parseNumber(lines[3]);
                long size = parseNumber(lines[4]);
                // minSdk must lie in 26..100 and size in 1..MAX_APK_SIZE, and the version name
                // must be two to four dot-separated groups of one to four digits. Both digests
                // must be 64 lowercase hex characters, and the path must be the download prefix
                // plus the version name plus the release suffix, so a name of 1.2.3 allows exactly
                // one path.
                if (versionCode != document.version || minSdk < 26 || minSdk > 100
                        || size <= 0 || size > MAX_APK_SIZE
                        || !lines[2].matches("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}")
                        || !lines[5].matches("[0-9a-f]{64}")
                        || !lines[6].matches("[0-9a-f]{64}")
                        || !lines[7].equals("/downloads/Forbidden-Pass-"
                        + lines[2] + "-release.apk")) {
                    throw new IOException("Invalid update metadata");
                }
                return new AppUpdate(versionCode, lines[2], minSdk, size, lines[5],
                        lines[6], lines[7], document.expiresAt);
            } finally {
                Arrays.fill(payloadBytes, (byte) 0);
            }
        }
    }

    private static int parseNumber(String value) throws IOException {
        // The pattern forbids a sign, a leading zero, zero itself and empty text, but ten digits
        // can still exceed int range: 3000000000 matches, fails in parseInt and becomes the
        // out-of-range IOException.
        if (!value.matches("[1-9][0-9]{0,9}")) throw new IOException("Invalid update number");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IOException("Update number out of range", e);
        }
    }
}
