package app.velterix.stubs;

import app.velterix.core.DnsMessage;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the physical network's own DNS server: plain DNS over UDP (answers over 512 bytes
 * come back truncated) and TCP, on one loopback port, answered from the names table.
 */
public final class NetworkDns implements Closeable {
    public final List<String> asked = new CopyOnWriteArrayList<>();
    private final Names names;
    private final ServerSocket tcp;
    private final DatagramSocket udp;

    public NetworkDns(Names names) throws IOException {
        this.names = names;
        tcp = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(tcp.getLocalSocketAddress());
        start(this::serveUdp);
        start(this::serveTcp);
    }

    public InetSocketAddress address() {
        return (InetSocketAddress) tcp.getLocalSocketAddress();
    }

    private byte[] answer(byte[] query, int limit) {
        asked.add(DnsMessage.hostname(query));
        return names.answer(query, limit);
    }

    private void serveUdp() throws IOException {
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            // Replies are cut at 512 bytes even when the query carries an EDNS0 buffer size, which
            // a DNS server following RFC 6891 would honour.
            byte[] answer = answer(Arrays.copyOf(buffer, packet.getLength()), 512);
            udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
        }
    }

    private void serveTcp() throws IOException {
        while (true) {
            Socket client = tcp.accept();
            start(() -> {
                try (Socket socket = client) {
                    DataInputStream input = new DataInputStream(socket.getInputStream());
                    DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                    // Each TCP connection carries one query and one answer and is then closed,
                    // whereas RFC 7766 lets a client send several queries over one connection.
                    byte[] query = new byte[input.readUnsignedShort()];
                    input.readFully(query);
                    byte[] answer = answer(query, 65535);
                    output.writeShort(answer.length);
                    output.write(answer);
                }
            });
        }
    }

    interface Loop {
        void run() throws IOException;
    }

    static void start(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException closed) {
                // The server or the connection was closed.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override public void close() throws IOException {
        tcp.close();
        udp.close();
    }
}
