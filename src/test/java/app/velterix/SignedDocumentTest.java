package app.velterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.velterix.core.AppUpdate;
import app.velterix.core.PolicyRevision;
import app.velterix.core.SignedDocument;
import app.velterix.stubs.PolicyService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** Signed by the policy service's stand-in, verified with the app's own key. */
public class SignedDocumentTest {
    static final PublicKey KEY = key();
    private final PolicyService signer = new PolicyService();

    public SignedDocumentTest() throws Exception {
    }

    /**
     * Reads an X.509-encoded EC public key; any failure becomes an IllegalStateException so a
     * plain static initializer can set the field.
     */
    static PublicKey key() {
        try {
            return KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Files.readAllBytes(Paths.get("src/main/assets/verification-key.der"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void refused(ThrowingRunnable verification) {
        assertThrows(IOException.class, verification);
    }

    @Test public void documentsAreRefusedForEachFlaw() throws Exception {
        byte[] document = signer.sign(2, 5, 600, "a".getBytes(StandardCharsets.US_ASCII));
        // The issue time the signer wrote, read as a big-endian long at offset 17.
        long issued = ByteBuffer.wrap(document).getLong(17);
        // Passes 300 s before issue, so clock skew up to 300 s is tolerated; 301 s below is
        // refused further on.
        try (SignedDocument verified = SignedDocument.verify(document, KEY, 2, issued - 300, 5, 600)) {
            assertEquals(5, verified.version);
            assertArrayEquals(new byte[] {'a'}, verified.payload());
        }
        byte[] tampered = document.clone();
        // Flipping one bit in the signed bytes must break the signature.
        tampered[37] ^= 1;
        refused(() -> SignedDocument.verify(tampered, KEY, 2, issued, 0, 600));
        // Each line changes one thing from a passing call: purpose 3 instead of 2, a minimum
        // version of 6 above the document's 5, a lifetime limit of 599 below its 600, a clock 301
        // s before issue or exactly at expiry, or one trailing byte.
        refused(() -> SignedDocument.verify(document, KEY, 3, issued, 0, 600));
        refused(() -> SignedDocument.verify(document, KEY, 2, issued, 6, 600));
        refused(() -> SignedDocument.verify(document, KEY, 2, issued, 0, 599));
        refused(() -> SignedDocument.verify(document, KEY, 2, issued - 301, 0, 600));
        refused(() -> SignedDocument.verify(document, KEY, 2, issued + 600, 0, 600));
        refused(() -> SignedDocument.verify(Arrays.copyOf(document, document.length + 1), KEY, 2, issued, 0, 600));
    }

    @Test public void updateManifestsAndRevisionsAreRead() throws Exception {
        String manifest = "app.velterix\n16\n0.5.9\n26\n1000\n" + "a".repeat(64) + "\n" + "b".repeat(64)
            + "\n/downloads/Forbidden-Pass-0.5.9-release.apk\n";
        long now = System.currentTimeMillis() / 1000;
        AppUpdate update = AppUpdate.verify(sign(4, 16, manifest), KEY, now, 15);
        assertEquals(16, update.versionCode);
        assertEquals(1000, update.size);
        // The URL is the manifest's path joined to the policy host.
        assertEquals("https://dns-config.example/downloads/Forbidden-Pass-0.5.9-release.apk", update.url());
        // Each is refused: a signed version that differs from the manifest's 16, a path naming
        // another version than 0.5.9, and an oversized manifest.
        refused(() -> AppUpdate.verify(sign(4, 17, manifest), KEY, now, 15));
        refused(() -> AppUpdate.verify(sign(4, 16, manifest.replace("0.5.9-", "0.6.0-")), KEY, now, 15));
        refused(() -> AppUpdate.verify(sign(4, 16, manifest + "x".repeat(1200)), KEY, now, 15));
        // A revision carries no payload; an empty one yields the document version 7, and one byte
        // is refused.
        assertEquals(7, PolicyRevision.verify(sign(3, 7, ""), KEY, now, 5));
        refused(() -> PolicyRevision.verify(sign(3, 7, "x"), KEY, now, 5));
    }

    private byte[] sign(int purpose, long version, String payload) throws Exception {
        return signer.sign(purpose, version, 600, payload.getBytes(StandardCharsets.US_ASCII));
    }
}
