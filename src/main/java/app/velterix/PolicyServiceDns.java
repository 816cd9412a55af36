package app.velterix;

import android.os.SystemClock;

import app.velterix.core.DnsMessage;
import app.velterix.core.DohResolver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Dns;

/**
 * OkHttp Dns that resolves only the fixed policy host, using DNS-over-HTTPS through a DohResolver
 * on a DohTransport built from the given socket factory. Each lookup sends an A query and an AAAA
 * query, merges their addresses and caches the list for one minute. Lookups and close share the
 * instance monitor.
 */
final class PolicyServiceDns implements Dns, AutoCloseable {
    static final String HOST = "dns-config.example";
    private final DohTransport transport;
    private final DohResolver resolver;
    /**
     * Last merged result. checkedAt is in elapsedRealtime milliseconds, so wall-clock changes do
     * not affect expiry.
     */
    private List<InetAddress> cached;
    private long checkedAt;
    private boolean closed;

    PolicyServiceDns(SocketFactory socketFactory) {
        transport = new DohTransport(socketFactory);
        resolver = new DohResolver(
                DohResolver.PROVIDERS,
                transport,
                new DohResolver.Listener() {
                    @Override
                    public void success(String provider) { }

                    @Override
                    public void unavailable() { }
                });
    }

    @Override
    public synchronized List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (closed || !HOST.equals(hostname)) {
            throw new UnknownHostException("Unexpected policy host");
        }
        long now = SystemClock.elapsedRealtime();
        // Example: checked at 100000 ms, a lookup at 159999 returns the cache, while one at 160000
        // queries again.
        if (cached != null &&
                now - checkedAt < TimeUnit.MINUTES.toMillis(1)) {
            return cached;
        }

        List<InetAddress> found = new ArrayList<>();
        IOException lastFailure = null;
        // Record types A (1) and AAAA (28).
        for (int type : new int[] {1, 28}) {
            // The ID is the low 16 bits of the current uptime.
            byte[] query = DnsMessage.query(HOST, (int) now & 0xffff);
            // The question ends with QTYPE and QCLASS, two bytes each, so offset length - 4 sets
            // the record type.
            DnsMessage.put16(query, query.length - 4, type);
            byte[] response = null;
            try {
                response = resolver.resolve(query);
                found.addAll(DnsMessage.addresses(query, response));
            } catch (IOException e) {
                // One record type failing is tolerated; the lookup fails only if neither type
                // yields an address.
                lastFailure = e;
            } finally {
                Arrays.fill(query, (byte) 0);
                if (response != null) {
                    Arrays.fill(response, (byte) 0);
                }
            }
        }

        // Also reached when both queries succeed with no addresses, in which case no cause is
        // attached.
        if (found.isEmpty()) {
            UnknownHostException unavailable =
                    new UnknownHostException("Policy service DNS unavailable");
            if (lastFailure != null) {
                unavailable.initCause(lastFailure);
            }
            throw unavailable;
        }
        cached = Collections.unmodifiableList(found);
        checkedAt = SystemClock.elapsedRealtime();
        return cached;
    }

    @Override
    public void close() {
        // The transport is closed outside the monitor, so a lookup holding the lock does not hold
        // close up.
        transport.close();
        synchronized (this) {
            closed = true;
            cached = null;
        }
    }
}
