/*
 * Checks the resolvers in app.velterix.core against small hand-written resolvers and local
 * servers. SplitDnsResolver picks a bypass or an ordinary resolver by a DomainPolicy. DohResolver
 * tries providers in turn, starting from the last one that answered. SocketDnsResolver talks to a
 * plain or TLS DNS server. Each resolver built by answering appends "name hostname" to the shared
 * log, so the tests can assert which resolver saw which question and in what order; JUnit builds a
 * new instance per test, so log starts empty each time.
 */
package app.velterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.velterix.core.DnsMessage;
import app.velterix.core.DohResolver;
import app.velterix.core.DomainPolicy;
import app.velterix.core.SocketDnsResolver;
import app.velterix.core.SplitDnsResolver;
import app.velterix.stubs.Names;
import app.velterix.stubs.NetworkDns;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class ResolverTest {
    /**
     * Filled by the resolvers from answering, one entry per question in call order.
     */
    private final List<String> log = new ArrayList<>();

    /** A resolver that logs its name and the question, then answers with the given code. */
    private SplitDnsResolver.Resolver answering(String name, int rcode) {
        return query -> {
            log.add(name + " " + DnsMessage.hostname(query));
            byte[] answer = DnsMessage.error(query);
            // Byte 3 is the low byte of the DNS header flags: 0x80 sets recursion available and
            // the low four bits carry the response code, so answering("x", 3) answers with code 3.
            answer[3] = (byte) (0x80 | rcode);
            return answer;
        };
    }

    @Test public void staticListSendsListedNamesToTheBypassResolver() throws Exception {
        DomainPolicy policy = DomainPolicy.read(new StringReader("# bypass\nexample.com\n=exact.example.org\n"));
        SplitDnsResolver resolver = new SplitDnsResolver(policy, answering("bypass", 0), answering("ordinary", 0));
        for (String name : new String[] {"example.com", "www.example.com", "exact.example.org",
            "www.exact.example.org", "example.org"}) {
            resolver.resolve(DnsMessage.query(name, 1));
        }
        assertEquals(List.of("bypass example.com", "bypass www.example.com", "bypass exact.example.org",
            "ordinary www.exact.example.org", "ordinary example.org"), log);
        // One line that is not a valid hostname fails the whole read, even after a valid line.
        assertThrows(IOException.class, () -> DomainPolicy.read(new StringReader("example.com\nnot a name\n")));
    }

    @Test public void splitFallsBackOnPolicyFailureAndRefusesMismatchedAnswers() throws Exception {
        // When the policy lookup throws, the question goes to the ordinary resolver instead of
        // failing.
        SplitDnsResolver failing = new SplitDnsResolver((String host) -> {
            throw new IOException("Policy unavailable");
        }, answering("bypass", 0), answering("ordinary", 0));
        failing.resolve(DnsMessage.query("example.com", 1));
        assertEquals(List.of("ordinary example.com"), log);
        // The bypass resolver can be null because a policy that always answers false never picks
        // it.
        SplitDnsResolver mismatched = new SplitDnsResolver((String host) -> false, null,
            query -> DnsMessage.error(DnsMessage.query("example.com", 2)));
        assertThrows(IOException.class, () -> mismatched.resolve(DnsMessage.query("example.com", 1)));
    }

    /**
     * Trace: on the first call Cloudflare answers 2 and is passed over for Google, which answers
     * 0. The second call starts at Google, and its code 3 is returned as a real answer. The third
     * starts at Google, whose 5 sends it on to Cloudflare. Finally codes 2 and 5 leave no
     * provider, so resolve throws and the listener hears unavailable.
     */
    @Test public void dohRotatesFromTheLastGoodProvider() throws Exception {
        List<String> events = new ArrayList<>();
        int[] rcodes = {2, 0};
        // The response code is chosen by the provider's position in PROVIDERS, index 0 being
        // Cloudflare and 1 Google.
        DohResolver resolver = new DohResolver(DohResolver.PROVIDERS, (provider, query) -> {
            int index = DohResolver.PROVIDERS.indexOf(provider);
            return answering(provider.name, rcodes[index]).resolve(query);
        }, new DohResolver.Listener() {
            @Override public void success(String providerName) {
                events.add("success " + providerName);
            }

            @Override public void unavailable() {
                events.add("unavailable");
            }
        });
        byte[] query = DnsMessage.query("example.com", 1);
        resolver.resolve(query);
        rcodes[0] = 0;
        rcodes[1] = 3;
        // The low four bits of byte 3 hold the response code.
        assertEquals(3, resolver.resolve(query)[3] & 0x0f);
        rcodes[1] = 5;
        resolver.resolve(query);
        assertEquals(List.of("Cloudflare example.com", "Google example.com", "Google example.com",
            "Google example.com", "Cloudflare example.com"), log);
        rcodes[0] = 2;
        assertThrows(IOException.class, () -> resolver.resolve(query));
        assertEquals(List.of("success Google", "success Google", "success Cloudflare", "unavailable"), events);
    }

    @Test public void socketResolverAsksAgainOverTcpWhenTruncated() throws Exception {
        Names names = new Names().put("one.example", "192.0.2.1");
        String[] many = new String[40];
        for (int index = 0; index < many.length; index++) many[index] = "192.0.2." + index;
        names.put("many.example", many);
        try (NetworkDns server = new NetworkDns(names)) {
            SocketDnsResolver resolver = new SocketDnsResolver(List.of(server.address()),
                SocketFactory.getDefault(), socket -> { }, false, null);
            byte[] one = DnsMessage.query("one.example", 1);
            assertEquals(List.of(InetAddress.getByName("192.0.2.1")), DnsMessage.addresses(one, resolver.resolve(one)));
            byte[] query = DnsMessage.query("many.example", 2);
            assertEquals(40, DnsMessage.addresses(query, resolver.resolve(query)).size());
            // many.example is asked twice, once for the truncated UDP answer with forty addresses
            // and once for the TCP retry; one.example fits and is asked once.
            assertEquals(List.of("one.example", "many.example", "many.example"), server.asked);
        }
    }

    @Test public void encryptedSocketResolverWithoutHostnameChecksTheServerAddress() throws Exception {
        // The certificate names only dns.example, not the loopback address the resolver connects
        // to.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("dns.example").build();
        SSLContext previous = SSLContext.getDefault();
        // The process-wide default context is made to trust this certificate, so the chain passes
        // and only the address check can fail; finally puts the previous one back for other tests.
        SSLContext.setDefault(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build().sslContext());
        try (ServerSocket server = new HandshakeCertificates.Builder().heldCertificate(certificate).build()
            .sslContext().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server side must accept and handshake, or the client would wait instead of
            // getting a certificate to check.
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    ((SSLSocket) peer).startHandshake();
                } catch (IOException refused) {
                    // The resolver refused the certificate.
                }
            }).start();
            SocketDnsResolver resolver = new SocketDnsResolver(List.of((InetSocketAddress) server.getLocalSocketAddress()),
                SocketFactory.getDefault(), socket -> { }, true, null);
            // With TLS on and no hostname, the resolver checks the server's address against a
            // certificate that names only dns.example, so the handshake fails.
            assertThrows(SSLHandshakeException.class, () -> resolver.resolve(DnsMessage.query("one.example", 1)));
        } finally {
            SSLContext.setDefault(previous);
        }
    }
}
