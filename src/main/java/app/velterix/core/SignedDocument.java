/*
 * Parses and checks a binary signed envelope: fixed header, payload, 2-byte signature length and
 * an ECDSA signature. verify takes a copy of the input, checks its size and the P-256 key, and
 * verifies SHA256withECDSA over the header and payload. It then checks purpose, version floor,
 * lifetime and clock against the caller's policy, and only then builds an instance holding the
 * payload bytes. The instance hands out copies of the payload, and close zeroes its own array.
 */
package app.velterix.core;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

/** Verified, rollback-checked signed envelope. */
public final class SignedDocument implements AutoCloseable {
    /**
     * Expected purpose codes; verify compares the expected code with the single purpose byte after
     * the magic and refuses any other expected value up front.
     */
    public static final int DOMAIN_LIST = 1;
    public static final int DOMAIN_DECISION = 2;
    public static final int POLICY_REVISION = 3;
    public static final int APP_UPDATE = 4;
    public static final int MAX_PAYLOAD_BYTES = 256 * 1024;
    private static final byte[] MAGIC = "ADNS-S01".getBytes(StandardCharsets.US_ASCII);
    /**
     * Layout: magic (8 bytes), purpose (1), version, issuedAt and expiresAt (8 each, big-endian as
     * ByteBuffer reads by default), payload length (4), giving 37 bytes; the payload, a 2-byte
     * signature length and the signature follow.
     */
    private static final int HEADER_BYTES = MAGIC.length + 1 + 8 * 3 + 4;
    private static final int MAX_SIGNATURE_BYTES = 80;
    private static final long CLOCK_TOLERANCE_SECONDS = 300;

    /**
     * Header values, set only after the signature and all policy checks in verify passed.
     */
    public final long version;
    public final long issuedAt;
    public final long expiresAt;

    /** Verified payload. {@link #payload()} returns a copy; {@link #close()} wipes it. */
    private final byte[] payload;

    private SignedDocument(long version, long issuedAt, long expiresAt, byte[] payload) {
        this.version = version;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.payload = payload;
    }

    /**
     * Each call returns a new copy, so callers cannot alter the stored bytes; after close it
     * returns zeros.
     */
    public byte[] payload() {
        return payload.clone();
    }

    @Override
    public void close() {
        Arrays.fill(payload, (byte) 0);
    }

    /**
     * Illegal policy arguments throw IllegalArgumentException; every format, signature or policy
     * failure throws IOException. now, issuedAt and expiresAt share one unit, seconds given
     * CLOCK_TOLERANCE_SECONDS.
     */
    public static SignedDocument verify(
            byte[] encoded,
            PublicKey key,
            int expectedPurpose,
            long now,
            long minimumVersion,
            long maxLifetimeSeconds
    ) throws IOException {
        if ((expectedPurpose != DOMAIN_LIST && expectedPurpose != DOMAIN_DECISION
                && expectedPurpose != POLICY_REVISION
                && expectedPurpose != APP_UPDATE)
                || now < 0 || minimumVersion < 0 || maxLifetimeSeconds <= 0) {
            throw new IllegalArgumentException("Invalid verification policy");
        }
        // Smallest accepted input is 37 + 2 + 8 = 47 bytes; the largest is 37 + 262,144 + 80 + 2.
        if (encoded == null || encoded.length < HEADER_BYTES + 10
                || encoded.length > HEADER_BYTES + MAX_PAYLOAD_BYTES + MAX_SIGNATURE_BYTES + 2) {
            throw new IOException("Invalid signed document size");
        }
        // All checks and the signature run on this copy, so changes to the caller's array cannot
        // slip in between them, and the finally block can zero it without touching the caller's
        // array.
        byte[] data = encoded.clone();
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            byte[] magic = new byte[MAGIC.length];
            buffer.get(magic);
            if (!Arrays.equals(MAGIC, magic)) {
                throw new IOException("Unknown signed document format");
            }
            int purpose = buffer.get() & 0xFF;
            long version = buffer.getLong();
            long issuedAt = buffer.getLong();
            long expiresAt = buffer.getLong();
            int payloadLength = buffer.getInt();
            // Leave room for the 2-byte signature length and a minimal signature.
            if (payloadLength < 0 || payloadLength > MAX_PAYLOAD_BYTES
                    || payloadLength > buffer.remaining() - 10) {
                throw new IOException("Invalid signed payload length");
            }
            // The header has a fixed size, so the payload always starts at byte 37, and the buffer
            // is moved past it to the signature length.
            int payloadOffset = HEADER_BYTES;
            int payloadEnd = payloadOffset + payloadLength;
            ((Buffer) buffer).position(payloadEnd);
            int signatureLength = buffer.getShort() & 0xFFFF;
            // The signature must fill exactly the remaining bytes, so trailing data is refused; 8
            // to 80 bytes bounds the DER-encoded ECDSA signature.
            if (signatureLength < 8 || signatureLength > MAX_SIGNATURE_BYTES
                    || signatureLength != buffer.remaining()) {
                throw new IOException("Invalid signed document signature length");
            }
            try {
                requireP256(key);
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initVerify(key);
                // Signed bytes are header plus payload, 0 up to payloadEnd; the signature starts
                // two bytes later, past its length field.
                signature.update(data, 0, payloadEnd);
                if (!signature.verify(data, payloadEnd + 2, signatureLength)) {
                    throw new IOException("Signed document signature does not match");
                }
            } catch (GeneralSecurityException e) {
                throw new IOException("Cannot verify signed document", e);
            }
            // These field checks run only after the signature matches, so an altered header fails
            // as a signature mismatch.
            if (purpose != expectedPurpose) {
                throw new IOException("Wrong signed document purpose");
            }
            // minimumVersion lets the caller refuse anything older than a version it already
            // holds; zero and negative versions are never accepted.
            if (version <= 0 || version < minimumVersion) {
                throw new IOException("Old signed document version");
            }
            if (issuedAt < 0 || expiresAt <= issuedAt
                    || expiresAt - issuedAt > maxLifetimeSeconds) {
                throw new IOException("Invalid signed document lifetime");
            }
            // Allows issuance up to 300 seconds ahead of now: with now = 1,000, issuedAt 1,300
            // passes and 1,301 fails.
            if (issuedAt > now && issuedAt - now > CLOCK_TOLERANCE_SECONDS) {
                throw new IOException("Signed document is from the future");
            }
            if (expiresAt <= now) {
                throw new IOException("Signed document has expired");
            }
            return new SignedDocument(version, issuedAt, expiresAt,
                    Arrays.copyOfRange(data, payloadOffset, payloadEnd));
        } finally {
            // Runs on return and on every exception; the returned payload is a separate copy taken
            // before this.
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Compares curve, generator, order and cofactor with the provider's secp256r1 parameters, so
     * an ECPublicKey on another curve fails; verify turns the exception into an IOException.
     */
    private static void requireP256(PublicKey key) throws GeneralSecurityException {
        if (!(key instanceof ECPublicKey)) throw new GeneralSecurityException("An EC key is required");
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = parameters.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec supplied = ((ECPublicKey) key).getParams();
        if (supplied == null
                || !expected.getCurve().equals(supplied.getCurve())
                || !expected.getGenerator().equals(supplied.getGenerator())
                || !expected.getOrder().equals(supplied.getOrder())
                || expected.getCofactor() != supplied.getCofactor()) {
            throw new GeneralSecurityException("A P-256 key is required");
        }
    }
}
