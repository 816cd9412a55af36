/*
 * Tests PacketCodec on IPv4 and IPv6 packets addressed to the tunnel's DNS server: parsing of UDP
 * and TCP, refusal of fragments, other ports and cut packets, and replies whose checksums verify
 * to zero.
 */
package app.velterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.velterix.core.DnsMessage;
import app.velterix.core.PacketCodec;

import java.util.Arrays;

import org.junit.Test;

public class PacketCodecTest {
    private static final byte[] QUERY = DnsMessage.query("example.com", 1);
    /**
     * CLIENT and SERVER are the tunnel and DNS addresses that Packets writes into each packet.
     */
    private static final byte[] CLIENT = {10, 111, (byte) 222, 2};
    private static final byte[] SERVER = {10, 111, (byte) 222, 1};

    @Test public void parsesUdpAndTcpOverIpv4AndIpv6() {
        PacketCodec.Packet udp = Packets.parse(Packets.udp(QUERY));
        assertEquals(PacketCodec.UDP, udp.protocol);
        assertEquals(40000, udp.sourcePort);
        assertArrayEquals(SERVER, udp.destination);
        assertArrayEquals(QUERY, udp.payload);
        // A PSH and ACK segment with sequence 5 and acknowledgment 6, carrying the query.
        PacketCodec.Packet tcp = Packets.parse(Packets.tcp(PacketCodec.PSH | PacketCodec.ACK, 5, 6, QUERY));
        assertEquals(PacketCodec.PSH | PacketCodec.ACK, tcp.flags);
        assertEquals(5, tcp.sequence);
        assertEquals(6, tcp.acknowledgment);
        assertArrayEquals(QUERY, tcp.payload);
        // The IPv6 case reuses the UDP segment cut from the IPv4 packet.
        PacketCodec.Packet v6 = Packets.parse(ipv6(udpSegment()));
        assertEquals(6, v6.version);
        assertEquals(16, v6.source.length);
        assertArrayEquals(QUERY, v6.payload);
    }

    @Test public void refusesFragmentsOtherPortsAndCutPackets() {
        byte[] packet = Packets.udp(QUERY);
        byte[] dontFragment = packet.clone();
        // Byte 6 holds the fragment flags: DF (0x40) alone is accepted, while MF (0x20) or a
        // non-zero offset in byte 7 is refused.
        dontFragment[6] = 0x40;
        assertArrayEquals(QUERY, Packets.parse(dontFragment).payload);
        byte[] moreFragments = packet.clone();
        moreFragments[6] = 0x20;
        assertNull(Packets.parse(moreFragments));
        byte[] offset = packet.clone();
        offset[7] = 1;
        assertNull(Packets.parse(offset));
        byte[] otherPort = packet.clone();
        // Byte 23 is the low byte of the destination port, so 54 replaces 53 and the packet is
        // refused.
        otherPort[23] = 54;
        assertNull(Packets.parse(otherPort));
        // A length one byte short of the header's total is refused.
        assertNull(PacketCodec.parse(packet, packet.length - 1));
    }

    @Test public void repliesSwapTheEndsWithValidChecksums() {
        PacketCodec.Packet request = Packets.parse(Packets.udp(QUERY));
        byte[] reply = PacketCodec.udpReply(request, new byte[] {1, 2, 3});
        // Summing the IPv4 header with its checksum in place gives 0, and the reply's source and
        // destination are swapped.
        assertEquals(0, PacketCodec.checksum(Arrays.copyOf(reply, 20)));
        assertArrayEquals(SERVER, Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(CLIENT, Arrays.copyOfRange(reply, 16, 20));
        assertEquals(53, DnsMessage.u16(reply, 20));
        assertEquals(40000, DnsMessage.u16(reply, 22));
        // The UDP checksum verifies over the pseudo-header and the segment.
        assertEquals(0, PacketCodec.checksum(pseudo(Arrays.copyOfRange(reply, 12, 20), PacketCodec.UDP,
            Arrays.copyOfRange(reply, 20, reply.length))));
        PacketCodec.Packet v6 = Packets.parse(ipv6(udpSegment()));
        // The IPv6 SYN and ACK has a 40-byte header, so its TCP part is 24 bytes; the two 16-byte
        // addresses sit at offsets 8 to 40.
        byte[] synAck = PacketCodec.tcpReply(v6, 1, 2, PacketCodec.SYN | PacketCodec.ACK, new byte[0]);
        assertEquals(64, synAck.length);
        assertEquals(0, PacketCodec.checksum(pseudo(Arrays.copyOfRange(synAck, 8, 40), PacketCodec.TCP,
            Arrays.copyOfRange(synAck, 40, synAck.length))));
    }

    private static byte[] udpSegment() {
        // Bytes 20 to 28 plus the query length of the IPv4 packet: the UDP header and the query.
        return Arrays.copyOfRange(Packets.udp(QUERY), 20, 28 + QUERY.length);
    }

    private static byte[] ipv6(byte[] segment) {
        byte[] packet = new byte[40 + segment.length];
        // 0x60 puts version 6 in the top nibble; the source ends in 2 at byte 23 and the
        // destination ends in 1 at byte 39.
        packet[0] = 0x60;
        DnsMessage.put16(packet, 4, segment.length);
        packet[6] = PacketCodec.UDP;
        packet[23] = 2;
        packet[39] = 1;
        System.arraycopy(segment, 0, packet, 40, segment.length);
        return packet;
    }

    /** The addresses, then protocol and length: a pseudo-header that sums as either version's does. */
    private static byte[] pseudo(byte[] addresses, int protocol, byte[] segment) {
        // Addresses, a zero byte, the protocol and a 16-bit length, followed by the segment.
        byte[] pseudo = new byte[addresses.length + 4 + segment.length];
        System.arraycopy(addresses, 0, pseudo, 0, addresses.length);
        pseudo[addresses.length + 1] = (byte) protocol;
        DnsMessage.put16(pseudo, addresses.length + 2, segment.length);
        System.arraycopy(segment, 0, pseudo, addresses.length + 4, segment.length);
        return pseudo;
    }
}
