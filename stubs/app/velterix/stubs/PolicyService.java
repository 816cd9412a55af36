package app.velterix.stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the policy and update service, dns-config.example. POST /v1/check answers
 * "name\n1\n" for a name on its bypass list and "name\n0\n" otherwise, GET /v1/revision its
 * revision, POST /v1/install 204. GET /v1/app-update is the manifest of the release APK, computed
 * from that APK (aapt reads its identity, its v1 signature its signer), which GET
 * /downloads/Forbidden-Pass-<versionName>-release.apk serves, with one byte changed when corrupt.
 * Signed answers use the SignedDocument layout, signed with stubs/signing-key.der, the private
 * half of the app's verification key.
 */
public final class PolicyService {
    public final Set<String> bypass = ConcurrentHashMap.newKeySet();
    public final List<String> installations = new CopyOnWriteArrayList<>();
    public volatile long revision = 2;
    public volatile Path release = Paths.get("stubs/update/Forbidden-Pass-0.5.9-release.apk");
    public volatile boolean corrupt;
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
            case "GET /v1/app-update":
                String[] identity = identity();
                return signed(sign(4, Long.parseLong(identity[1]), 600, String.join("\n", identity).getBytes(StandardCharsets.US_ASCII)));
            default:
                if (!("GET " + identity()[7]).equals(request.getMethod() + " " + request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                byte[] apk = Files.readAllBytes(release);
                if (corrupt) apk[apk.length / 2] ^= 1;
                return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(apk));
        }
    }

    /**
     * The manifest's eight lines, and the empty string after the last newline: package,
     * versionCode, versionName, minSdk, size, SHA-256 of the APK and of its signing certificate,
     * download path.
     */
    private String[] identity() throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", release.toString()).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher found = Pattern.compile("name='([^']*)' versionCode='([0-9]+)' versionName='([^']*)'(?s:.*)sdkVersion:'([0-9]+)'")
            .matcher(badging);
        if (aapt.waitFor() != 0 || !found.find()) throw new IOException("Unreadable APK");
        byte[] certificate;
        try (JarFile jar = new JarFile(release.toFile(), true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(manifest).readAllBytes();
            certificate = manifest.getCertificates()[0].getEncoded();
        }
        return new String[] {found.group(1), found.group(2), found.group(3), found.group(4),
            Long.toString(Files.size(release)), sha256(Files.readAllBytes(release)), sha256(certificate),
            "/downloads/Forbidden-Pass-" + found.group(3) + "-release.apk", ""};
    }

    private static String sha256(byte[] data) throws GeneralSecurityException {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }
}
