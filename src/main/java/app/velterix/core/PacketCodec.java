/*
 * Reads IPv4 and IPv6 packets carrying UDP or TCP to port 53 and builds the matching replies.
 * parse returns a Packet with copied addresses, ports, TCP fields and payload, or null for
 * anything else. udpReply and tcpReply build a transport segment from port 53 back to the
 * request's source port. wrap then fills in the checksum and adds an IP header with the request's
 * addresses swapped.
 */
package app.velterix.core;

import java.util.Arrays;

public final class PacketCodec {
    public static final int UDP = 17;
    public static final int TCP = 6;
    public static final int FIN = 0x01;
    public static final int SYN = 0x02;
    public static final int RST = 0x04;
    public static final int PSH = 0x08;
    public static final int ACK = 0x10;

    /**
     * Parsed view of a request; for UDP, flags, window, sequence and acknowledgment are zero.
     */
    public static final class Packet {
        public final int version;
        public final int protocol;
        public final byte[] source;
        public final byte[] destination;
        public final int sourcePort;
        public final int destinationPort;
        public final int flags;
        public final int window;
        public final long sequence;
        public final long acknowledgment;
        public final byte[] payload;

        Packet(int version, int protocol, byte[] source, byte[] destination,
               int sourcePort, int destinationPort, int flags, int window,
               long sequence, long acknowledgment, byte[] payload) {
            this.version = version;
            this.protocol = protocol;
            this.source = source;
            this.destination = destination;
            this.sourcePort = sourcePort;
            this.destinationPort = destinationPort;
            this.flags = flags;
            this.window = window;
            this.sequence = sequence;
            this.acknowledgment = acknowledgment;
            this.payload = payload;
        }

        /**
         * Identifies a flow by source address and port plus destination address; the destination
         * port is always 53 here.
         */
        public String key() {
            return Arrays.toString(source) + ":" + sourcePort + "/"
                    + Arrays.toString(destination);
        }
    }

    private PacketCodec() {}

    public static Packet parse(byte[] packet, int length) {
        // 20 bytes is the smallest IPv4 header; IPv6 requires 40 below.
        if (length < 20 || length > packet.length) return null;
        int version = (packet[0] & 0xff) >>> 4;
        int offset;
        int total;
        int protocol;
        byte[] source;
        byte[] destination;
        if (version == 4) {
            // IHL counts 32-bit words: a first byte of 0x45 gives version 4 and offset 20.
            offset = (packet[0] & 0x0f) * 4;
            total = DnsMessage.u16(packet, 2);
            // The mask 0x3fff covers the more-fragments bit and the fragment offset, so every
            // fragment is dropped while don't-fragment is allowed. total may be below length, in
            // which case the trailing bytes are ignored.
            if (offset < 20 || total < offset || total > length
                    || (DnsMessage.u16(packet, 6) & 0x3fff) != 0) return null;
            protocol = packet[9] & 0xff;
            source = Arrays.copyOfRange(packet, 12, 16);
            destination = Arrays.copyOfRange(packet, 16, 20);
        } else if (version == 6) {
            if (length < 40) return null;
            offset = 40;
            // The payload length excludes the fixed 40-byte header. The next-header byte is taken
            // directly as the transport protocol, so packets whose next header is not UDP or TCP
            // return null.
            total = 40 + DnsMessage.u16(packet, 4);
            if (total > length) return null;
            protocol = packet[6] & 0xff;
            source = Arrays.copyOfRange(packet, 8, 24);
            destination = Arrays.copyOfRange(packet, 24, 40);
        } else return null;
        // Both transports need at least the 8 bytes that hold the ports.
        if (total < offset + 8) return null;
        int sourcePort = DnsMessage.u16(packet, offset);
        int destinationPort = DnsMessage.u16(packet, offset + 2);
        if (destinationPort != 53) return null;
        if (protocol == UDP) {
            int udpLength = DnsMessage.u16(packet, offset + 4);
            // The payload runs from the end of the UDP header to the UDP length, not to total.
            if (udpLength < 8 || offset + udpLength > total) return null;
            return new Packet(version, UDP, source, destination, sourcePort,
                    destinationPort, 0, 0, 0, 0,
                    Arrays.copyOfRange(packet, offset + 8, offset + udpLength));
        }
        if (protocol == TCP && total >= offset + 20) {
            // The data offset sits in the top nibble, in 32-bit words; TCP options are skipped
            // along with it.
            int headerLength = ((packet[offset + 12] & 0xff) >>> 4) * 4;
            if (headerLength < 20 || offset + headerLength > total) return null;
            return new Packet(version, TCP, source, destination, sourcePort,
                    destinationPort, packet[offset + 13] & 0xff,
                    DnsMessage.u16(packet, offset + 14), u32(packet, offset + 4),
                    u32(packet, offset + 8),
                    Arrays.copyOfRange(packet, offset + headerLength, total));
        }
        return null;
    }

    public static byte[] udpReply(Packet request, byte[] payload) {
        // Checksum bytes 6 and 7 stay zero here and are filled in by wrap.
        byte[] segment = new byte[8 + payload.length];
        DnsMessage.put16(segment, 0, 53);
        DnsMessage.put16(segment, 2, request.sourcePort);
        DnsMessage.put16(segment, 4, segment.length);
        System.arraycopy(payload, 0, segment, 8, payload.length);
        return wrap(request, UDP, segment, 6);
    }

    public static byte[] tcpReply(Packet request, long sequence, long acknowledgment,
                                  int flags, byte[] payload) {
        // A SYN reply carries a 4-byte MSS option, making the header 24 bytes and the data offset
        // 6.
        int headerLength = (flags & SYN) != 0 ? 24 : 20;
        byte[] segment = new byte[headerLength + payload.length];
        DnsMessage.put16(segment, 0, 53);
        DnsMessage.put16(segment, 2, request.sourcePort);
        put32(segment, 4, sequence);
        put32(segment, 8, acknowledgment);
        segment[12] = (byte) ((headerLength / 4) << 4);
        segment[13] = (byte) flags;
        // Advertised window fixed at 65535.
        DnsMessage.put16(segment, 14, 65535);
        if (headerLength == 24) {
            // MSS option
            segment[20] = 2;
            segment[21] = 4;
            DnsMessage.put16(segment, 22, 1200);
        }
        System.arraycopy(payload, 0, segment, headerLength, payload.length);
        return wrap(request, TCP, segment, 16);
    }

    private static byte[] wrap(Packet request, int protocol, byte[] transport,
                               int checksumOffset) {
        // Pseudo-header for IPv4: 4 plus 4 address bytes, a zero, the protocol and a 16-bit
        // length, 12 bytes in all. For IPv6: 16 plus 16 address bytes, a 32-bit length, three
        // zeros and the next header, 40 bytes. The reply's source is the request's destination.
        byte[] pseudo = new byte[(request.version == 4 ? 12 : 40) + transport.length];
        int offset = 0;
        System.arraycopy(request.destination, 0, pseudo, offset, request.source.length);
        offset += request.source.length;
        System.arraycopy(request.source, 0, pseudo, offset, request.source.length);
        offset += request.source.length;
        if (request.version == 4) {
            pseudo[offset + 1] = (byte) protocol;
            DnsMessage.put16(pseudo, offset + 2, transport.length);
        } else {
            put32(pseudo, offset, transport.length);
            pseudo[offset + 7] = (byte) protocol;
        }
        System.arraycopy(transport, 0, pseudo, pseudo.length - transport.length,
                transport.length);
        int checksum = checksum(pseudo);
        // A computed zero is sent as 0xffff, its ones'-complement equivalent, since a zero UDP
        // checksum means none was computed.
        DnsMessage.put16(transport, checksumOffset, checksum == 0 ? 65535 : checksum);

        int headerLength = request.version == 4 ? 20 : 40;
        byte[] packet = new byte[headerLength + transport.length];
        if (request.version == 4) {
            // 0x45 means version 4 with a 20-byte header; identification, flags and fragment
            // fields stay zero, and TTL is 64.
            packet[0] = 0x45;
            DnsMessage.put16(packet, 2, packet.length);
            packet[8] = 64;
            packet[9] = (byte) protocol;
            System.arraycopy(request.destination, 0, packet, 12, 4);
            System.arraycopy(request.source, 0, packet, 16, 4);
            // The header checksum is computed while its own field is still zero, over the 20
            // header bytes only.
            DnsMessage.put16(packet, 10, checksum(Arrays.copyOf(packet, 20)));
        } else {
            packet[0] = 0x60;
            DnsMessage.put16(packet, 4, transport.length);
            packet[6] = (byte) protocol;
            packet[7] = 64;
            System.arraycopy(request.destination, 0, packet, 8, 16);
            System.arraycopy(request.source, 0, packet, 24, 16);
        }
        System.arraycopy(transport, 0, packet, headerLength, transport.length);
        // The scratch copies are zeroed; the returned packet holds the only remaining copy of the
        // segment.
        Arrays.fill(pseudo, (byte) 0);
        Arrays.fill(transport, (byte) 0);
        return packet;
    }

    /**
     * Ones'-complement sum of 16-bit words, first byte high, with an odd last byte padded by zero
     * and carries folded back in. Example: a sum of 0x12345 folds to 0x2346 and returns 0xdcb9.
     */
    public static int checksum(byte[] data) {
        long sum = 0;
        for (int index = 0; index < data.length; index += 2) {
            sum += ((data[index] & 0xff) << 8)
                    | (index + 1 < data.length ? data[index + 1] & 0xff : 0);
        }
        while ((sum >>> 16) != 0) sum = (sum & 0xffff) + (sum >>> 16);
        return (int) (~sum & 0xffff);
    }

    /**
     * Unsigned 32-bit value from two 16-bit reads, the first as the high half, kept in a long so
     * that values above 0x7fffffff stay positive.
     */
    public static long u32(byte[] data, int offset) {
        return ((long) DnsMessage.u16(data, offset) << 16) | DnsMessage.u16(data, offset + 2);
    }

    /**
     * Writes value >>> 16 at offset and the lower half at offset + 2.
     */
    public static void put32(byte[] data, int offset, long value) {
        DnsMessage.put16(data, offset, (int) (value >>> 16));
        DnsMessage.put16(data, offset + 2, (int) value);
    }

    /**
     * Sequence-number arithmetic modulo 2^32: add(0xffffffffL, 2) returns 1.
     */
    public static long add(long base, int value) {
        return (base + value) & 0xffffffffL;
    }
}
