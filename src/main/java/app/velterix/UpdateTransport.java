/*
 * Fetches the signed update manifest and the APK over an OkHttp client built on the given socket
 * factory, with its own DNS resolver, no proxy, no redirects and fixed timeouts. Each request
 * needs a 200 response with an exact content type, and each body is size-capped while it streams.
 * `close` cancels calls, evicts pooled connections and closes the resolver, so callers use
 * try-with-resources.
 */
package app.velterix;

import app.velterix.core.AppUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class UpdateTransport implements AutoCloseable {
    private final OkHttpClient client;
    private final PolicyServiceDns dns;

    UpdateTransport(SocketFactory socketFactory) {
        dns = new PolicyServiceDns(socketFactory);
        client = new OkHttpClient.Builder()
                .socketFactory(socketFactory)
                .dns(dns)
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .callTimeout(90L, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /**
     * Returns the raw manifest bytes without checking them; the caller verifies the signature.
     */
    byte[] manifest() throws IOException {
        Request request = new Request.Builder()
                .url("https://dns-config.example/v1/app-update")
                .header("Accept", "application/vnd.velterix.signed")
                .build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // Exact string equality, so a content type that carries parameters is rejected.
            if (response.code() != 200 || body == null
                    || !"application/vnd.velterix.signed".equals(response.header("Content-Type"))) {
                throw new IOException("Update unavailable");
            }
            // Rejects a declared oversize body early; the streaming check below also covers bodies
            // with no declared length.
            if (body.contentLength() > AppUpdate.MAX_WIRE) throw new IOException("Oversized update metadata");
            try (InputStream input = body.byteStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[256];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > AppUpdate.MAX_WIRE) {
                        throw new IOException("Oversized update metadata");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        }
    }

    /**
     * Writes the APK to the destination and throws unless the byte count and SHA-256 match the
     * manifest. A failed download can leave a partial file, which the caller removes.
     */
    void download(AppUpdate update, File destination) throws IOException {
        Request request = new Request.Builder()
                .url(update.url())
                .header("Accept", "application/vnd.android.package-archive")
                .build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.code() != 200 || body == null
                    || !"application/vnd.android.package-archive".equals(response.header("Content-Type"))
                    || body.contentLength() != -1L && body.contentLength() != update.size) {
                throw new IOException("Invalid APK download");
            }
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (GeneralSecurityException error) {
                throw new IOException("Cannot verify APK", error);
            }
            try (InputStream input = body.byteStream();
                 FileOutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0L;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Incomplete APK download");
                    total += read;
                    // Stops as soon as the body runs past the expected size, so the file never
                    // grows larger than that.
                    if (total > update.size) throw new IOException("Incomplete APK download");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // Synced before the final checks so a file that passes them is fully on disk.
                output.getFD().sync();
                if (total != update.size || !UpdateManager.hex(digest.digest()).equals(update.sha256)) {
                    throw new IOException("APK checksum does not match");
                }
            }
        }
    }

    @Override public void close() {
        // Cancels in-flight calls first, then closes pooled connections and the resolver.
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        dns.close();
    }
}
