/*
 * Checks a signed policy-revision document against the key, the current time, the last accepted
 * version and a 600 s lifetime cap, requiring an empty payload and returning its version.
 */
package app.velterix.core;

import java.io.IOException;
import java.security.PublicKey;

public final class PolicyRevision {
    private PolicyRevision() {}

    public static long verify(byte[] bytes, PublicKey key, long now, long lastVersion)
            throws IOException {
        SignedDocument document = SignedDocument.verify(
                bytes, key, SignedDocument.POLICY_REVISION, now, lastVersion, 600L);
        if (document.payload().length != 0) throw new IOException("Invalid revision payload");
        return document.version;
    }
}
