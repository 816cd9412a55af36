/*
 * Sends a DNS query to a list of servers in order and returns the first valid answer. Plain mode
 * uses UDP and repeats the query over TCP when the answer is truncated; encrypted mode sends every
 * query over TCP wrapped in TLS. TCP sockets come from the supplied factory, while UDP sockets
 * pass through the Binder hook before connecting. Both transports reject answers that
 * DnsMessage.validResponse does not match to the query.
 */
package app.velterix.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Network DNS resolver with UDP-to-TCP fallback on truncated answers. */
public final class SocketDnsResolver implements SplitDnsResolver.Resolver {
    /**
     * Runs on each new UDP socket before connect; an IOException it throws counts as a failure of
     * that server.
     */
    public interface Binder {
        void bind(DatagramSocket socket) throws IOException;
    }

    private final List<InetSocketAddress> servers;
    private final SocketFactory sockets;
    private final Binder binder;
    private final boolean encrypted;
    private final String tlsHostname;

    public SocketDnsResolver(
            List<InetSocketAddress> servers,
            SocketFactory sockets,
            Binder binder,
            boolean encrypted,
            String tlsHostname
    ) {
        this.servers = servers;
        this.sockets = sockets;
        this.binder = binder;
        this.encrypted = encrypted;
        this.tlsHostname = tlsHostname;
    }

    /**
     * An IOException from one server moves on to the next; if all fail the last error is rethrown,
     * and an empty list gives a fixed error.
     */
    @Override
    public byte[] resolve(byte[] query) throws IOException {
        if (!DnsMessage.validQuery(query)) throw new IOException("Invalid DNS question");
        IOException last = null;
        for (InetSocketAddress server : servers) {
            try {
                byte[] response = encrypted ? tcp(server, query) : udp(server, query);
                // 0x0200 in the flags word at offset 2 is the DNS truncation bit; a truncated
                // answer is asked again over TCP, which in encrypted mode repeats the TLS
                // exchange. If that retry fails, the next server is tried.
                if ((DnsMessage.u16(response, 2) & 0x0200) != 0) response = tcp(server, query);
                return response;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last == null ? new IOException("No network DNS servers") : last;
    }

    private byte[] udp(InetSocketAddress server, byte[] query) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            binder.bind(socket);
            socket.connect(server);
            socket.setSoTimeout(1500);
            socket.send(new DatagramPacket(query, query.length));
            byte[] buffer = new byte[65535];
            // The 1.5-second limit covers the whole wait, not each receive.
            long deadline = System.nanoTime() + 1_500_000_000L;
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] response = Arrays.copyOf(buffer, packet.getLength());
                // Packets that do not match the query are dropped and the wait resumes with the
                // time left: a stray packet at 400 ms leaves 1,100 ms. Math.max keeps the timeout
                // at least 1 ms because 0 means wait forever.
                if (DnsMessage.validResponse(query, response)) return response;
                long remaining = (deadline - System.nanoTime()) / 1_000_000L;
                if (remaining <= 0) throw new SocketTimeoutException("No matching DNS answer");
                socket.setSoTimeout((int) Math.max(1, remaining));
            }
        }
    }

    private byte[] tcp(InetSocketAddress server, byte[] query) throws IOException {
        try (Socket socket = sockets.createSocket()) {
            // Connecting may take up to 2 s, and each read up to 3.5 s.
            socket.connect(server, 2000);
            socket.setSoTimeout(3500);
            if (!encrypted) return framed(socket, query);
            // Without tlsHostname, the IP literal is used as the peer name, and the certificate
            // must name that address.
            String serverName = tlsHostname != null ? tlsHostname : server.getAddress().getHostAddress();
            // The TLS socket wraps the connected socket and, with autoClose true, closes it too;
            // HTTPS endpoint identification makes the handshake check the certificate against
            // serverName.
            try (SSLSocket tls = (SSLSocket)
                    ((SSLSocketFactory) SSLSocketFactory.getDefault())
                            .createSocket(socket, serverName, server.getPort(), true)) {
                tls.setSoTimeout(3500);
                SSLParameters parameters = tls.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                tls.startHandshake();
                return framed(tls, query);
            }
        }
    }

    /**
     * Each DNS message over TCP is prefixed by its length as 2 big-endian bytes; the reply length
     * (0 to 65,535) is read the same way, filled completely and then matched to the query.
     */
    private byte[] framed(Socket socket, byte[] query) throws IOException {
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        output.writeShort(query.length);
        output.write(query);
        output.flush();
        DataInputStream input = new DataInputStream(socket.getInputStream());
        byte[] response = new byte[input.readUnsignedShort()];
        input.readFully(response);
        if (!DnsMessage.validResponse(query, response)) throw new IOException("Invalid network DNS response");
        return response;
    }
}
