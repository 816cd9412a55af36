package app.velterix.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.SocketFactory;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The setting that points the code's fixed addresses at this machine. One TLS server on loopback
 * carries the HTTPS stand-ins, by Host: the DoH providers and the policy service. Its certificate
 * names cloudflare-dns.com, dns.google, dns-config.example and site.example, and this JVM trusts
 * it. sockets() is the physical network's socket factory: its sockets connect to that server
 * whatever address they are given. The network's own DNS stand-in runs beside it.
 */
public final class Loopback implements Closeable {
    public final Names names = new Names();
    public final DohProviders doh = new DohProviders(names);
    public final PolicyService policy = new PolicyService();
    public final NetworkDns networkDns = new NetworkDns(names);
    private final MockWebServer server = new MockWebServer();

    public Loopback() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("cloudflare-dns.com").addSubjectAlternativeName("dns.google")
            .addSubjectAlternativeName("dns-config.example").addSubjectAlternativeName("site.example")
            .build();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("stand-in", certificate.certificate());
        File store = File.createTempFile("stand-in", ".p12");
        store.deleteOnExit();
        try (OutputStream output = new FileOutputStream(store)) {
            trusted.store(output, "stand-in".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
            .sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String host = request.getHeader("Host");
                try {
                    if ("dns-config.example".equals(host)) return policy.dispatch(request);
                    if ("cloudflare-dns.com".equals(host) || "dns.google".equals(host)) {
                        return doh.dispatch(host, request);
                    }
                    return new MockResponse().setResponseCode(404);
                } catch (Exception failed) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public SocketFactory sockets() {
        InetSocketAddress target = new InetSocketAddress(server.getHostName(), server.getPort());
        return new SocketFactory() {
            @Override public Socket createSocket() {
                return new Socket() {
                    // The endpoint is ignored and the socket always connects to the loopback
                    // server, where java.net.Socket.connect would connect to the endpoint it is
                    // given.
                    @Override public void connect(SocketAddress endpoint, int timeout) throws IOException {
                        super.connect(target, timeout);
                    }
                };
            }

            // Every createSocket overload ignores the host, port and local address it is given and
            // connects to the loopback server, unlike javax.net.SocketFactory, whose overloads
            // connect to the host and port they are passed.
            @Override public Socket createSocket(String host, int port) throws IOException {
                return connected();
            }

            @Override public Socket createSocket(String host, int port, InetAddress local, int localPort)
                throws IOException {
                return connected();
            }

            @Override public Socket createSocket(InetAddress host, int port) throws IOException {
                return connected();
            }

            @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
                throws IOException {
                return connected();
            }

            private Socket connected() throws IOException {
                Socket socket = createSocket();
                socket.connect(target);
                return socket;
            }
        };
    }

    @Override public void close() throws IOException {
        server.shutdown();
        networkDns.close();
    }
}
