/*
 * Checks whether a site is reachable through a VPN that serves a fixed virtual DNS address. ready
 * first requires a VPN network listing that server. It then sends a HEAD request whose host OkHttp
 * resolves with a raw UDP query to that server, so success needs both the tunnel's DNS and the
 * site to answer. cancel may come from another thread: it closes the pending DNS socket and
 * cancels HTTP calls. close also evicts pooled connections.
 */
package app.velterix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import app.velterix.core.DnsMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class SiteReadiness implements AutoCloseable {
    private static final String HOST = "site.example";
    private static final String VIRTUAL_DNS = "10.111.222.1";
    private final ConnectivityManager connectivity;
    private final OkHttpClient client;
    /**
     * Volatile so a cancel on another thread sees the socket opened by the lookup thread.
     */
    private volatile DatagramSocket pendingDns;

    SiteReadiness(Context context) {
        connectivity = context.getSystemService(ConnectivityManager.class);
        // With retries and redirects off, one attempt decides the result. A redirect status counts
        // as ready without being followed.
        client = new OkHttpClient.Builder()
                .dns(this::lookupThroughTunnel)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    boolean ready() throws IOException {
        if (!hasDnsVpn()) return false;
        Request request = new Request.Builder()
                .url("https://" + HOST + "/")
                .head()
                .header("Cache-Control", "no-cache, no-store")
                .build();
        try (Response response = client.newCall(request).execute()) {
            // Codes 200 to 399 mean ready, so 301 gives true and 404 gives false. Call failures
            // are rethrown as IOException by TransportFailure.
            return response.code() >= 200 && response.code() < 400;
        } catch (Exception e) {
            throw TransportFailure.asIo(e);
        }
    }

    private boolean hasDnsVpn() throws IOException {
        // A literal IP address, so getByName parses it without a lookup.
        InetAddress dns = InetAddress.getByName(VIRTUAL_DNS);
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
            LinkProperties props = connectivity.getLinkProperties(network);
            // Capabilities and link properties can be null for a network that has gone away, so
            // both are checked first.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && props != null && props.getDnsServers().contains(dns)) {
                return true;
            }
        }
        return false;
    }

    private List<InetAddress> lookupThroughTunnel(String hostname) throws UnknownHostException {
        if (!HOST.equals(hostname)) {
            throw new UnknownHostException("Unexpected readiness host");
        }
        byte[] query = DnsMessage.query(HOST, (int) SystemClock.elapsedRealtime() & 0xffff);
        // 4 KiB receive buffer; a longer datagram is cut to this size.
        byte[] response = new byte[4 * 1024];
        try (DatagramSocket socket = new DatagramSocket()) {
            pendingDns = socket;
            // The socket is published before this check, so a later cancel can close it, and an
            // interrupt already pending aborts before anything is sent.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Readiness cancelled");
            }
            // receive waits at most 8 s. A timeout is an IOException and becomes
            // UnknownHostException below.
            socket.setSoTimeout(8_000);
            socket.connect(InetAddress.getByName(VIRTUAL_DNS), 53);
            socket.send(new DatagramPacket(query, query.length));
            DatagramPacket reply = new DatagramPacket(response, response.length);
            socket.receive(reply);
            // Only the bytes actually received are parsed.
            byte[] payload = Arrays.copyOf(response, reply.getLength());
            try {
                List<InetAddress> addresses = DnsMessage.addresses(query, payload);
                if (addresses.isEmpty()) {
                    throw new IOException("Site address unavailable");
                }
                return addresses;
            } finally {
                Arrays.fill(payload, (byte) 0);
            }
        } catch (IOException e) {
            // OkHttp expects UnknownHostException from a Dns. The underlying failure is kept as
            // its cause.
            UnknownHostException failure = new UnknownHostException("Site not ready");
            failure.initCause(e);
            throw failure;
        } finally {
            // Cleared so a later cancel cannot close a socket from a finished lookup.
            pendingDns = null;
            Arrays.fill(query, (byte) 0);
            Arrays.fill(response, (byte) 0);
        }
    }

    void cancel() {
        DatagramSocket socket = pendingDns;
        if (socket != null) {
            // Closing the socket makes a blocked receive throw, which fails the lookup as "Site
            // not ready".
            socket.close();
        }
        client.dispatcher().cancelAll();
    }

    @Override
    public void close() {
        cancel();
        client.connectionPool().evictAll();
    }
}
