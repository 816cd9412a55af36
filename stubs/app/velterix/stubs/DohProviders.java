/*
 * Answers DoH POSTs from the names table and gives 503 for hosts in failing; it refuses GET with
 * 400, though the public providers also accept RFC 8484 GET requests.
 */
package app.velterix.stubs;

import app.velterix.core.DnsMessage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the DoH providers cloudflare-dns.com and dns.google: POST /dns-query with an
 * application/dns-message body, answered from the names table. A provider named in failing answers
 * 503.
 */
public final class DohProviders {
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    public final List<String> asked = new CopyOnWriteArrayList<>();
    private final Names names;

    public DohProviders(Names names) {
        this.names = names;
    }

    MockResponse dispatch(String host, RecordedRequest request) {
        if (failing.contains(host)) return new MockResponse().setResponseCode(503);
        if (!"POST".equals(request.getMethod()) || !"/dns-query".equals(request.getPath())
            || !"application/dns-message".equals(request.getHeader("Content-Type"))) {
            return new MockResponse().setResponseCode(400);
        }
        byte[] query = request.getBody().readByteArray();
        asked.add(DnsMessage.hostname(query));
        return new MockResponse().setHeader("Content-Type", "application/dns-message")
            .setBody(new Buffer().write(names.answer(query, 65535)));
    }
}
