/*
 * Carries DNS-over-HTTPS queries for DohResolver. It builds one OkHttpClient per entry in
 * DohResolver.PROVIDERS, keyed by provider name. Each client opens sockets from the supplied
 * factory, uses no proxy, and resolves only its own provider's hostname to that provider's
 * bootstrap addresses. exchange posts the raw query and returns the reply after checking its
 * status, media type and size. close cancels calls and empties the pools of all clients.
 */
package app.velterix;

import app.velterix.core.DohResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class DohTransport implements DohResolver.Transport, AutoCloseable {
    private static final MediaType DNS = MediaType.get("application/dns-message");
    private final Map<String, OkHttpClient> clients = new HashMap<>();

    DohTransport(SocketFactory protectedSocketFactory) {
        for (DohResolver.Provider provider : DohResolver.PROVIDERS) {
            OkHttpClient client = new OkHttpClient.Builder()
                .socketFactory(protectedSocketFactory)
                .proxy(Proxy.NO_PROXY)
                .dns(hostname -> {
                    // Any other hostname fails rather than falling back to system DNS, so a
                    // provider URL on a different host cannot be reached.
                    if (!provider.hostname.equals(hostname))
                        throw new UnknownHostException("Unexpected DoH host");
                    List<InetAddress> addresses = new ArrayList<>();
                    for (String address : provider.bootstrapAddresses)
                        addresses.add(InetAddress.getByName(address));
                    return addresses;
                })
                .connectTimeout(1500L, TimeUnit.MILLISECONDS)
                .readTimeout(2500L, TimeUnit.MILLISECONDS)
                .callTimeout(4L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
            // If providers share a name, only the last client stays in the map.
            clients.put(provider.name, client);
        }
    }

    @Override
    public byte[] exchange(DohResolver.Provider provider, byte[] query) throws IOException {
        Request request = new Request.Builder()
            .url(provider.url)
            .header("Accept", "application/dns-message")
            .post(RequestBody.create(query, DNS))
            .build();
        // A provider missing from the map gives a null client and a NullPointerException, which
        // the catch below passes to TransportFailure.asIo like any other failure.
        try (Response response = clients.get(provider.name).newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.code() != 200 || body == null) throw new IOException("DoH request failed");
            String contentType = response.header("Content-Type", "");
            // The test ignores case and matches on the prefix, so a parameter such as a charset
            // after the type is accepted.
            if (!contentType.toLowerCase(Locale.ROOT).startsWith("application/dns-message"))
                throw new IOException("Unexpected DoH content type");
            if (body.contentLength() > 65535L) throw new IOException("Oversized DNS response");
            try (InputStream in = body.byteStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before each append, so with 65,000 bytes buffered a further
                    // 2,048-byte read (67,048) fails, while a body of exactly 65,535 bytes passes.
                    if (out.size() + read > 65535) throw new IOException("Oversized DNS response");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            throw TransportFailure.asIo(e);
        }
    }

    @Override
    public void close() {
        for (OkHttpClient client : clients.values()) {
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
        }
    }
}
