/*
 * Sends hostname checks, revision queries and installation reports over HTTPS through one
 * OkHttpClient whose sockets come from the supplied factory and whose lookups go through
 * PolicyServiceDns. check and checkBytes post the hostname as one newline-terminated line and
 * revision issues a GET; both go through signed, which accepts only a 200 reply with the signed
 * media type and at most 512 bytes. reportInstallation posts a token and expects 204. close
 * cancels calls in flight, drops pooled connections and then closes the DNS helper.
 */
package app.velterix;

import app.velterix.core.DomainAuthorizer;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

final class AuthorizationTransport implements DomainAuthorizer.Transport, AutoCloseable {
    private final OkHttpClient client;
    private final PolicyServiceDns endpointDns;

    AuthorizationTransport(SocketFactory protectedSocketFactory) {
        endpointDns = new PolicyServiceDns(protectedSocketFactory);
        // With no proxy and redirects disabled, a 3xx reply reaches signed as a non-200 code and
        // fails. callTimeout caps the whole exchange at 12 seconds.
        client = new OkHttpClient.Builder()
            .socketFactory(protectedSocketFactory)
            .proxy(Proxy.NO_PROXY)
            .dns(endpointDns)
            .connectTimeout(1500L, TimeUnit.MILLISECONDS)
            .readTimeout(2500L, TimeUnit.MILLISECONDS)
            .callTimeout(12L, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    }

    @Override
    public byte[] check(String hostname) throws IOException {
        // Non-ASCII characters become '?'. Zeroing the copy in finally is sound because execute
        // runs synchronously, so the body has already been written from this array.
        byte[] host = hostname.getBytes(StandardCharsets.US_ASCII);
        try {
            return checkBytes(host);
        } finally {
            Arrays.fill(host, (byte)0);
        }
    }

    @Override
    public byte[] checkBytes(byte[] hostname) throws IOException {
        Request request = new Request.Builder()
            .url("https://dns-config.example/v1/check")
            .header("Accept", "application/vnd.velterix.signed")
            .post(new RequestBody() {
                @Override public MediaType contentType() {
                    return MediaType.get("text/plain; charset=utf-8");
                }

                @Override public long contentLength() {
                    // Must match writeTo exactly, for example 8 for a 7-byte name plus its
                    // newline.
                    return hostname.length + 1;
                }

                @Override public void writeTo(BufferedSink sink) throws IOException {
                    sink.write(hostname).writeByte('\n');
                }
            })
            .build();
        return signed(request);
    }

    byte[] revision() throws IOException {
        Request request = new Request.Builder()
            .url("https://dns-config.example/v1/revision")
            .header("Accept", "application/vnd.velterix.signed")
            .get()
            .build();
        return signed(request);
    }

    void reportInstallation(String token) throws IOException {
        Request request = new Request.Builder()
            .url("https://dns-config.example/v1/install")
            .post(RequestBody.create(token.getBytes(StandardCharsets.US_ASCII),
                MediaType.get("text/plain; charset=utf-8")))
            .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 204) throw new IOException("Installation counter unavailable");
        } catch (Exception e) {
            throw TransportFailure.asIo(e);
        }
    }

    private byte[] signed(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // Content-Type is compared exactly, so the signed type with any added parameter is
            // rejected.
            if (response.code() != 200 || body == null
                || !"application/vnd.velterix.signed".equals(response.header("Content-Type"))) {
                throw new IOException("Authorization service unavailable");
            }
            // contentLength is -1 when the length is unknown, so this only catches declared sizes;
            // the loop enforces the cap on streamed bodies.
            if (body.contentLength() > 512L) throw new IOException("Oversized authorization");
            byte[] out = new byte[512];
            try (InputStream in = body.byteStream()) {
                int used = 0;
                while (used < out.length) {
                    int read = in.read(out, used, out.length - used);
                    if (read == -1) break;
                    used += read;
                }
                // A full buffer is ambiguous. Probing one more byte accepts a body of exactly 512
                // bytes and rejects one of 513 or more.
                if (used == out.length && in.read() != -1)
                    throw new IOException("Oversized authorization");
                // copyOf runs before the finally clears the scratch buffer, so the caller gets an
                // intact, right-sized copy.
                return Arrays.copyOf(out, used);
            } finally {
                Arrays.fill(out, (byte)0);
            }
        } catch (Exception e) {
            throw TransportFailure.asIo(e);
        }
    }

    @Override
    public void close() {
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        endpointDns.close();
    }
}
