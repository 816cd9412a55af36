/*
 * Resolves validated DNS queries over an injected Transport, trying each configured provider once
 * in a ring that starts at the last one that answered. Any IOException, a response that does not
 * match the query, or RCODE 2 or 5 moves on to the next provider. Other rcodes, name errors
 * included, are returned. The winning index is kept in an atomic shared across calls and reported
 * through the Listener, and unavailable fires once when every provider fails.
 */
package app.velterix.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class DohResolver implements SplitDnsResolver.Resolver {
    public static final List<Provider> PROVIDERS = Arrays.asList(
            new Provider("Cloudflare", "cloudflare-dns.com", "https://cloudflare-dns.com/dns-query",
                    "1.1.1.1", "1.0.0.1", "2606:4700:4700::1111", "2606:4700:4700::1001"),
            new Provider("Google", "dns.google", "https://dns.google/dns-query",
                    "8.8.8.8", "8.8.4.4", "2001:4860:4860::8888", "2001:4860:4860::8844"));

    public interface Transport { byte[] exchange(Provider provider, byte[] query) throws IOException; }

    public interface Listener {
        void success(String providerName);
        void unavailable();
    }

    public static final class Provider {
        public final String name, hostname, url;
        /** Numeric bootstrap addresses of the provider. */
        public final List<String> bootstrapAddresses;
        public Provider(String name, String hostname, String url, String... bootstrapAddresses) {
            this.name = name; this.hostname = hostname; this.url = url;
            this.bootstrapAddresses = Arrays.asList(bootstrapAddresses);
        }
    }

    private final List<Provider> providers;
    private final Transport transport;
    private final Listener listener;
    /**
     * Holds the index of the last provider that answered; concurrent calls overwrite it, and the
     * last write wins.
     */
    private final AtomicInteger preferred = new AtomicInteger();

    public DohResolver(List<Provider> providers, Transport transport, Listener listener) {
        this.providers = providers;
        this.transport = transport;
        this.listener = listener;
    }

    public byte[] resolve(byte[] query) throws IOException {
        if (!DnsMessage.validQuery(query)) throw new IOException("Invalid DNS question");
        int start = preferred.get();
        IOException last = null;
        for (int offset = 0; offset < providers.size(); offset++) {
            // With two providers and preferred at 1, this tries index 1 and then (1+1)%2 = 0.
            int index = (start + offset) % providers.size();
            Provider provider = providers.get(index);
            try {
                byte[] response = transport.exchange(provider, query);
                if (!DnsMessage.validResponse(query, response))
                    throw new IOException("Invalid DNS response");
                int rcode = DnsMessage.u16(response, 2) & 0x0f;
                if (rcode == 2 || rcode == 5) throw new IOException("Resolver unavailable");
                preferred.set(index);
                listener.success(provider.name);
                return response;
            } catch (IOException error) { last = error; }
        }
        listener.unavailable();
        // Rethrows the error from the last provider tried. With an empty list the loop never runs,
        // so the generic message is thrown instead.
        throw last == null ? new IOException("No DNS providers configured") : last;
    }
}
