/*
 * Builds raw test packets: a UDP segment from port 40000 or a TCP segment from port 40001, each
 * sent to port 53 and wrapped in a minimal IPv4 header, with every checksum left zero.
 */
package app.velterix;

import app.velterix.core.DnsMessage;
import app.velterix.core.PacketCodec;

/** Client packets from the tunnel's address, 10.111.222.2, to its DNS server, 10.111.222.1:53. */
final class Packets {
    private Packets() {}

    static byte[] udp(byte[] query) {
        byte[] segment = new byte[8 + query.length];
        DnsMessage.put16(segment, 0, 40000);
        DnsMessage.put16(segment, 2, 53);
        // The UDP length covers the 8-byte header plus the query.
        DnsMessage.put16(segment, 4, segment.length);
        System.arraycopy(query, 0, segment, 8, query.length);
        return ipv4(PacketCodec.UDP, segment);
    }

    static byte[] tcp(int flags, long sequence, long acknowledgment, byte[] payload) {
        byte[] segment = new byte[20 + payload.length];
        DnsMessage.put16(segment, 0, 40001);
        DnsMessage.put16(segment, 2, 53);
        PacketCodec.put32(segment, 4, sequence);
        PacketCodec.put32(segment, 8, acknowledgment);
        // 0x50 gives a data offset of five words, a 20-byte header with no options; the window is
        // 65535.
        segment[12] = 0x50;
        segment[13] = (byte) flags;
        DnsMessage.put16(segment, 14, 65535);
        System.arraycopy(payload, 0, segment, 20, payload.length);
        return ipv4(PacketCodec.TCP, segment);
    }

    /** A DNS message with its 2-byte length, as DNS over TCP carries it. */
    static byte[] framed(byte[] message) {
        byte[] framed = new byte[2 + message.length];
        DnsMessage.put16(framed, 0, message.length);
        System.arraycopy(message, 0, framed, 2, message.length);
        return framed;
    }

    static byte[] ipv4(int protocol, byte[] segment) {
        byte[] packet = new byte[20 + segment.length];
        // 0x45 is version 4 with a five-word header; TTL 64, then the client and server addresses
        // at offset 12.
        packet[0] = 0x45;
        DnsMessage.put16(packet, 2, packet.length);
        packet[8] = 64;
        packet[9] = (byte) protocol;
        System.arraycopy(new byte[] {10, 111, (byte) 222, 2, 10, 111, (byte) 222, 1}, 0, packet, 12, 8);
        System.arraycopy(segment, 0, packet, 20, segment.length);
        return packet;
    }

    static PacketCodec.Packet parse(byte[] packet) {
        // Parses the whole array as one packet.
        return PacketCodec.parse(packet, packet.length);
    }
}
