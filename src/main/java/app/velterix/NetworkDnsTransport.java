/*
 * Answers raw DNS queries over one specific Android Network for a split resolver. From API 29,
 * queries go through the platform DnsResolver bound to that network, skipping cache lookup and
 * waiting up to seven seconds. Older versions build a SocketDnsResolver from the network's link
 * properties, using TLS on port 853 when private DNS is active or named and port 53 otherwise.
 * Each platform query registers a CancellationSignal in pending, so close can abort in-flight
 * queries; later resolve calls then fail.
 */
package app.velterix;

import android.net.DnsResolver;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import app.velterix.core.DnsMessage;
import app.velterix.core.SocketDnsResolver;
import app.velterix.core.SplitDnsResolver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class NetworkDnsTransport implements SplitDnsResolver.Resolver {
    private final Network network;
    private final LinkProperties properties;
    /**
     * Concurrent set because close may run on a different thread from the resolving threads.
     */
    private final Set<CancellationSignal> pending = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    NetworkDnsTransport(Network network, LinkProperties properties) {
        this.network = network;
        this.properties = properties;
    }

    @Override
    public byte[] resolve(byte[] query) throws IOException {
        // An invalid query and a closed transport both surface as the same IOException, so callers
        // handle them like an unreachable network.
        if (!DnsMessage.validQuery(query) || closed) {
            throw new IOException("Network DNS unavailable");
        }
        return Build.VERSION.SDK_INT >= 29 ? system(query) : legacy(query);
    }

    private byte[] system(byte[] query) throws IOException {
        CompletableFuture<byte[]> result = new CompletableFuture<>();
        CancellationSignal signal = new CancellationSignal();
        pending.add(signal);
        try {
            // Rechecked after the signal is registered: a close that ran between resolve's check
            // and pending.add would otherwise miss this signal.
            if (closed) {
                throw new IOException("Network DNS closed");
            }
            DnsResolver.getInstance().rawQuery(
                    network,
                    query,
                    DnsResolver.FLAG_NO_CACHE_LOOKUP,
                    Runnable::run,
                    signal,
                    new DnsResolver.Callback<byte[]>() {
                        @Override
                        public void onAnswer(byte[] answer, int rcode) {
                            // The rcode is not inspected here; validResponse below decides whether
                            // the answer is usable.
                            result.complete(answer);
                        }

                        @Override
                        public void onError(DnsResolver.DnsException error) {
                            result.completeExceptionally(error);
                        }
                    });
            byte[] response = result.get(7, TimeUnit.SECONDS);
            // Overwrites the response's first two bytes, the DNS message ID, with the query's ID
            // before validation. A response shorter than two bytes passes on unchanged.
            if (response.length >= 2) {
                DnsMessage.put16(response, 0, DnsMessage.u16(query, 0));
            }
            if (!DnsMessage.validResponse(query, response)) {
                throw new IOException("Invalid network DNS response");
            }
            return response;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("DNS query interrupted", e);
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            throw new IOException("Network DNS unavailable", e);
        } finally {
            pending.remove(signal);
            // Cancelling after any outcome abandons a query still unanswered at the timeout, and
            // removal keeps pending from growing.
            signal.cancel();
        }
    }

    private byte[] legacy(byte[] query) throws IOException {
        if (properties == null) {
            throw new IOException("Network DNS configuration unavailable");
        }
        // TLS is used when private DNS is active, or whenever a private server name is set.
        boolean privateTls = Build.VERSION.SDK_INT >= 28
                && properties.isPrivateDnsActive();
        String privateName = Build.VERSION.SDK_INT >= 28
                ? properties.getPrivateDnsServerName() : null;
        if (privateName != null) {
            privateTls = true;
        }
        // With a named private server, its addresses are looked up through this network instead of
        // using the link's plain DNS servers.
        List<InetAddress> sourceServers = privateName == null
                ? properties.getDnsServers()
                : Arrays.asList(network.getAllByName(privateName));
        List<InetSocketAddress> servers = new ArrayList<>();
        for (InetAddress server : sourceServers) {
            servers.add(new InetSocketAddress(server, privateTls ? 853 : 53));
            // At most three servers are kept; with five addresses, only the first three are tried.
            if (servers.size() == 3) {
                break;
            }
        }
        return new SocketDnsResolver(
                servers,
                network.getSocketFactory(),
                socket -> network.bindSocket(socket),
                privateTls,
                privateName).resolve(query);
    }

    void close() {
        closed = true;
        for (CancellationSignal signal : pending) {
            signal.cancel();
        }
        pending.clear();
    }
}
