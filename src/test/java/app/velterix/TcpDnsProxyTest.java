/*
 * Drives TcpDnsProxy with raw IPv4/TCP packets from Packets and records what it writes to output.
 * Queries it extracts go to queries and their reply callbacks to replies, so a test answers later
 * by calling a stored callback. Offsets count from the 20-byte IPv4 header: sequence number at 24,
 * acknowledgment at 28, data offset at 32 and flags at 33.
 */
package app.velterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.velterix.core.DnsMessage;
import app.velterix.core.PacketCodec;
import app.velterix.core.TcpDnsProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

public class TcpDnsProxyTest {
    private final List<byte[]> output = new ArrayList<>();
    private final List<byte[]> queries = new ArrayList<>();
    private final List<Consumer<byte[]>> replies = new ArrayList<>();
    private final TcpDnsProxy proxy = new TcpDnsProxy(output::add, (query, reply) -> {
        queries.add(query);
        replies.add(reply);
    }, () -> 0);

    private static int flags(byte[] reply) {
        return reply[33] & 0xff;
    }

    private static byte[] payload(byte[] reply) {
        // The high nibble of byte 32 is the TCP header length in 4-byte words, and the payload
        // follows it and the 20-byte IP header.
        return Arrays.copyOfRange(reply, 20 + ((reply[32] & 0xff) >>> 4) * 4, reply.length);
    }

    private void accept(int flags, long sequence, long acknowledgment, byte[] payload) {
        proxy.accept(Packets.parse(Packets.tcp(flags, sequence, acknowledgment, payload)), 0);
    }

    @Test public void answersFramedQueriesInOrderThenCloses() {
        accept(PacketCodec.SYN, 100, 0, new byte[0]);
        byte[] synAck = output.get(0);
        assertEquals(PacketCodec.SYN | PacketCodec.ACK, flags(synAck));
        assertEquals(101, PacketCodec.u32(synAck, 28));
        // 20 bytes of IP and 24 of TCP, so the SYN-ACK carries one 4-byte option.
        assertEquals(44, synAck.length);
        long server = PacketCodec.u32(synAck, 24) + 1;
        byte[] query = DnsMessage.query("example.com", 3);
        byte[] framed = Packets.framed(query);
        int half = framed.length / 2;
        // The second half arrives first and is dropped, not buffered: after the first half nothing
        // is complete until the second half is sent again.
        accept(PacketCodec.ACK, 101 + half, server, Arrays.copyOfRange(framed, half, framed.length));
        accept(PacketCodec.ACK, 101, server, Arrays.copyOf(framed, half));
        assertTrue(queries.isEmpty());
        accept(PacketCodec.ACK, 101 + half, server, Arrays.copyOfRange(framed, half, framed.length));
        assertEquals(1, queries.size());
        assertArrayEquals(query, queries.get(0));
        byte[] answer = DnsMessage.error(query);
        replies.get(0).accept(answer);
        byte[] data = output.get(output.size() - 1);
        assertEquals(PacketCodec.PSH | PacketCodec.ACK, flags(data));
        assertArrayEquals(Packets.framed(answer), payload(data));
        long end = 101 + framed.length;
        // The client acknowledges the answer plus its 2-byte length prefix; the proxy replies
        // FIN-ACK and counts the client's FIN as one sequence number.
        accept(PacketCodec.FIN | PacketCodec.ACK, end, server + answer.length + 2, new byte[0]);
        byte[] fin = output.get(output.size() - 1);
        assertEquals(PacketCodec.FIN | PacketCodec.ACK, flags(fin));
        assertEquals(end + 1, PacketCodec.u32(fin, 28));
        accept(PacketCodec.ACK, end + 1, server + answer.length + 3, new byte[0]);
        // The last ACK of the close removes the session.
        assertEquals(0, proxy.sessionCount());
    }

    @Test public void retransmitsThenResets() {
        accept(PacketCodec.SYN, 100, 0, new byte[0]);
        List<Long> sentAt = new ArrayList<>();
        // The SYN-ACK is never acknowledged; each step moves the clock to the next timer and notes
        // when a packet went out.
        for (long now = 0; proxy.sessionCount() > 0; ) {
            now += proxy.nextTickDelay(now);
            int before = output.size();
            proxy.tick(now);
            if (output.size() > before) sentAt.add(now);
        }
        // Gaps of 1, 2, 4 and 8 s between retransmissions, then a reset 8 s after the fourth.
        assertEquals(Arrays.asList(1000L, 3000L, 7000L, 15000L, 23000L), sentAt);
        // Each retransmission repeats the SYN-ACK byte for byte.
        assertArrayEquals(output.get(0), output.get(4));
        assertEquals(PacketCodec.RST, flags(output.get(5)) & PacketCodec.RST);
        // The reset uses the sequence number just past the SYN.
        assertEquals(PacketCodec.u32(output.get(0), 24) + 1, PacketCodec.u32(output.get(5), 24));
        accept(PacketCodec.ACK, 101, 1, new byte[0]);
        // Once the session is gone, an ACK for it draws a bare RST.
        assertEquals(PacketCodec.RST, flags(output.get(6)));
    }
}
