/*
 * Routes each DNS query to one of two resolvers. resolve checks the query, extracts the hostname
 * and asks a policy whether it bypasses; a policy failure keeps the query on the ordinary
 * resolver. The policy sees either a String name or raw name bytes, which are zeroed after the
 * call. The chosen resolver's answer is checked against the query before it is returned.
 */
package app.velterix.core;

import java.io.IOException;
import java.util.Arrays;

/** Dispatches one DNS request only to the Bypass resolver or ordinary resolver. */
public final class SplitDnsResolver {
    /** Resolves a DNS query. */
    public interface Resolver {
        byte[] resolve(byte[] dnsQuery) throws IOException;
    }

    /** Decides whether a host uses the Bypass resolver. */
    public interface Policy {
        boolean bypasses(String host) throws IOException;
    }

    /**
     * Receives the bytes from DnsMessage.hostnameBytes; the array is zeroed right after the call,
     * so implementations must not keep it.
     */
    public interface BytePolicy {
        boolean bypasses(byte[] host) throws IOException;
    }

    private final Policy policy;
    private final BytePolicy bytePolicy;
    private final Resolver bypass;
    private final Resolver ordinary;

    /**
     * Adapts a DomainPolicy through its bypasses method.
     */
    public SplitDnsResolver(DomainPolicy policy, Resolver bypass, Resolver ordinary) {
        this(policy::bypasses, bypass, ordinary);
    }

    public SplitDnsResolver(Policy policy, Resolver bypass, Resolver ordinary) {
        this.policy = policy;
        this.bytePolicy = null;
        this.bypass = bypass;
        this.ordinary = ordinary;
    }

    /**
     * Exactly one of policy and bytePolicy is set; resolve picks the form by testing bytePolicy
     * for null.
     */
    private SplitDnsResolver(BytePolicy policy, Resolver bypass, Resolver ordinary) {
        this.policy = null;
        this.bytePolicy = policy;
        this.bypass = bypass;
        this.ordinary = ordinary;
    }

    public static SplitDnsResolver forBytes(BytePolicy policy, Resolver bypass, Resolver ordinary) {
        return new SplitDnsResolver(policy, bypass, ordinary);
    }

    public byte[] resolve(byte[] dnsQuery) throws IOException {
        if (!DnsMessage.validQuery(dnsQuery)) throw new IOException("Invalid DNS question");
        byte[] encodedHost = bytePolicy == null ? null : DnsMessage.hostnameBytes(dnsQuery);
        boolean shouldBypass = false;
        // An IOException from the policy is swallowed, leaving shouldBypass false, so the query
        // goes to the ordinary resolver.
        try {
            shouldBypass = bytePolicy == null
                    ? policy.bypasses(DnsMessage.hostname(dnsQuery))
                    : bytePolicy.bypasses(encodedHost);
        } catch (IOException ignored) {
        } finally {
            if (encodedHost != null) Arrays.fill(encodedHost, (byte) 0);
        }
        Resolver resolver = shouldBypass ? bypass : ordinary;
        byte[] response = resolver.resolve(dnsQuery);
        // The answer is checked whichever resolver produced it.
        if (!DnsMessage.validResponse(dnsQuery, response)) {
            throw new IOException("Invalid DNS response");
        }
        return response;
    }
}
