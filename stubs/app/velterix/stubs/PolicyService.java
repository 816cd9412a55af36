package app.velterix.stubs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the policy service, dns-config.example. POST /v1/check answers "name\n1\n" for a
 * name on its bypass list and "name\n0\n" otherwise, GET /v1/revision its revision, POST
 * /v1/install 204. Signed answers use the SignedDocument layout, signed with
 * stubs/signing-key.der, the private half of the app's verification key.
 */
public final class PolicyService {
    public final Set<String> bypass = ConcurrentHashMap.newKeySet();
    public final List<String> installations = new CopyOnWriteArrayList<>();
    public volatile long revision = 2;
    private final PrivateKey key;

    public PolicyService() throws Exception {
        key = KeyFactory.getInstance("EC").generatePrivate(
            new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/signing-key.der"))));
    }

    /**
     * "ADNS-S01", purpose, version, issuedAt, expiresAt, payload length and payload, then the
     * signature's 2-byte length and the SHA256withECDSA signature over all before it.
     */
    public byte[] sign(int purpose, long version, long lifetime, byte[] payload)
        throws GeneralSecurityException {
        long now = System.currentTimeMillis() / 1000;
        ByteBuffer document = ByteBuffer.allocate(37 + payload.length)
            .put("ADNS-S01".getBytes(StandardCharsets.US_ASCII)).put((byte) purpose)
            .putLong(version).putLong(now).putLong(now + lifetime).putInt(payload.length).put(payload);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(document.array());
        byte[] signature = signer.sign();
        return ByteBuffer.allocate(document.capacity() + 2 + signature.length)
            .put(document.array()).putShort((short) signature.length).put(signature).array();
    }

    static MockResponse signed(byte[] document) {
        return new MockResponse().setHeader("Content-Type", "application/vnd.velterix.signed")
            .setBody(new Buffer().write(document));
    }

    MockResponse dispatch(RecordedRequest request) throws Exception {
        String body = request.getBody().readUtf8();
        switch (request.getMethod() + " " + request.getPath()) {
            case "POST /v1/check":
                String name = body.trim();
                return signed(sign(2, revision, 600,
                    (name + "\n" + (bypass.contains(name) ? 1 : 0) + "\n").getBytes(StandardCharsets.US_ASCII)));
            case "GET /v1/revision":
                return signed(sign(3, revision, 600, new byte[0]));
            case "POST /v1/install":
                installations.add(body);
                return new MockResponse().setResponseCode(204);
            default:
                return new MockResponse().setResponseCode(404);
        }
    }
}
