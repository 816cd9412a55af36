/*
 * Builds, validates and rewrites raw DNS wire-format messages through static helpers that read
 * big-endian fields with u16. questionEnd and skipName bound the single question, and validQuery,
 * hostnameBytes, validResponse and udpLimit build on them. validResponse ties a reply to its query
 * by ID and identical question bytes before addresses reads its A and AAAA records. error and
 * forUdp send back only the query's header and question under new flags.
 */
package app.velterix.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DnsMessage {
    private DnsMessage() {}

    public static int u16(byte[] m, int o) {
        return ((m[o] & 0xff) << 8) | (m[o + 1] & 0xff);
    }

    public static void put16(byte[] m, int o, int v) {
        m[o] = (byte) (v >>> 8);
        m[o + 1] = (byte) v;
    }

    /**
     * Builds a one-question A/IN query with recursion desired. An empty inner label or a label
     * over 63 bytes throws, while split drops trailing empty strings, so trailing dots are
     * tolerated.
     */
    public static byte[] query(String hostname, int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] h = new byte[12];
        put16(h, 0, id);
        put16(h, 2, 0x0100); // recursion desired
        put16(h, 4, 1);
        out.write(h, 0, h.length);
        for (String label : hostname.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            if (bytes.length == 0 || bytes.length > 63) throw new IllegalArgumentException("Invalid hostname");
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        out.write(0);
        out.write(1); // A
        out.write(0);
        out.write(1); // IN
        return out.toByteArray();
    }

    /** Validate the incoming stub-resolver question before contacting a provider. */
    public static boolean validQuery(byte[] message) {
        // 17 is the 12-byte header plus a root name byte plus type and class; the 0xf800 mask
        // requires QR clear and opcode zero.
        return message.length >= 17 && message.length <= 0xffff
                && (u16(message, 2) & 0xf800) == 0   // QR=0, standard query
                && u16(message, 4) == 1 && questionEnd(message) > 0;
    }

    /** Extract the sole question name. */
    public static String hostname(byte[] message) {
        byte[] name = hostnameBytes(message);
        if (name == null) return null;
        try {
            return new String(name, StandardCharsets.US_ASCII);
        } finally {
            Arrays.fill(name, (byte) 0);
        }
    }

    /** Like {@link #hostname(byte[])}, but exposes bytes so callers can zero them after use. */
    public static byte[] hostnameBytes(byte[] message) {
        if (!validQuery(message)) return null;
        // 253 bytes is the longest dotted text name. The result is a copy made before the finally
        // clears this buffer.
        byte[] out = new byte[253];
        try {
            int pos = 12, length = 0;
            while (pos < message.length) {
                int label = message[pos++] & 0xff;
                if (label == 0) return Arrays.copyOf(out, length);
                // Compression pointers have values above 63 and are rejected here, so only an
                // uncompressed name passes; a root name yields an empty array.
                if (label > 63 || pos + label > message.length) return null;
                if (length > 0) {
                    if (length >= out.length) return null;
                    out[length++] = '.';
                }
                if (length + label > out.length) return null;
                for (int i = 0; i < label; i++) {
                    int c = message[pos++] & 0xff;
                    if (c >= 'A' && c <= 'Z') c += 'a' - 'A';
                    if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_'))
                        return null;
                    out[length++] = (byte) c;
                }
            }
            return null;
        } finally {
            Arrays.fill(out, (byte) 0);
        }
    }

    /** Extract A/AAAA endpoint addresses from a matching successful DNS response. */
    public static List<InetAddress> addresses(byte[] query, byte[] response) throws IOException {
        // Masking with 0x820f and comparing to 0x8000 demands QR set, TC clear and RCODE zero.
        if (!validResponse(query, response) || (u16(response, 2) & 0x820f) != 0x8000)
            throw new IOException("Invalid endpoint DNS response");
        int answers = u16(response, 6), pos = questionEnd(response);
        if (answers > 64) throw new IOException("Oversized endpoint DNS answer");
        List<InetAddress> out = new ArrayList<>();
        for (int i = 0; i < answers; i++) {
            pos = skipName(response, pos);
            if (pos < 0 || pos + 10 > response.length) throw new IOException("Truncated endpoint DNS answer");
            // After the owner name come type, class, a skipped TTL and then the data length at
            // offset 8. Records other than IN A with 4 bytes or IN AAAA with 16 bytes are stepped
            // over by that length.
            int type = u16(response, pos), klass = u16(response, pos + 2);
            int length = u16(response, pos + 8);
            int data = pos + 10, next = data + length;
            if (next > response.length) throw new IOException("Truncated endpoint DNS address");
            if (klass == 1 && ((type == 1 && length == 4) || (type == 28 && length == 16)))
                out.add(InetAddress.getByAddress(Arrays.copyOfRange(response, data, next)));
            pos = next;
        }
        return out;
    }

    public static boolean validResponse(byte[] query, byte[] response) {
        if (!validQuery(query) || response.length < 12 || response.length > 0xffff
                || u16(query, 0) != u16(response, 0)
                || (u16(response, 2) & 0x8000) == 0 || (u16(response, 2) & 0x7800) != 0
                || u16(response, 4) != 1) return false;
        int queryEnd = questionEnd(query), responseEnd = questionEnd(response);
        // The question sections must end at the same offset and match byte for byte, so a reply
        // whose name differs only in case is rejected.
        return queryEnd > 0 && responseEnd == queryEnd
                && Arrays.equals(Arrays.copyOfRange(query, 12, queryEnd),
                Arrays.copyOfRange(response, 12, responseEnd));
    }

    /** True for an untruncated NOERROR response with at least one answer record. */
    public static boolean successfulAnswer(byte[] response) {
        return response.length >= 12 && (u16(response, 2) & 0x820f) == 0x8000
                && u16(response, 6) > 0;
    }

    public static int questionEnd(byte[] message) {
        if (message.length < 12 || u16(message, 4) != 1) return -1;
        int pos = skipName(message, 12);
        return pos > 0 && pos + 4 <= message.length ? pos + 4 : -1;
    }

    private static int skipName(byte[] m, int pos) {
        int encoded = 0;
        while (pos < m.length) {
            int label = m[pos++] & 0xff;
            if (label == 0) return pos;
            // A compression pointer ends the name after its two bytes. It is not followed, only
            // checked to point at or after the header and before itself.
            if ((label & 0xc0) == 0xc0) {
                if (pos >= m.length) return -1;
                int target = ((label & 0x3f) << 8) | (m[pos] & 0xff);
                return target >= 12 && target < pos - 1 ? pos + 1 : -1;
            }
            if (label > 63 || (pos += label) > m.length || (encoded += label + 1) > 254) return -1;
        }
        return -1;
    }

    public static int udpLimit(byte[] query) {
        int pos = questionEnd(query);
        if (pos < 0) return 512;
        // Walks the answer, authority and additional records after the question looking for an OPT
        // record (type 41), whose class field carries the requested UDP size. That size is clamped
        // to 512..1232, so 4096 gives 1232 and 100 gives 512; a malformed record gives 512.
        int records = u16(query, 6) + u16(query, 8) + u16(query, 10);
        if (records > 64) return 512;
        for (int i = 0; i < records && pos + 10 <= query.length; i++) {
            pos = skipName(query, pos);
            if (pos < 0 || pos + 10 > query.length) return 512;
            int type = u16(query, pos), length = u16(query, pos + 8);
            if (type == 41) return Math.max(512, Math.min(1232, u16(query, pos + 2)));
            pos += 10 + length;
            if (pos > query.length) return 512;
        }
        return 512;
    }

    /**
     * Flags 0x8082 mark a response with recursion available and RCODE 2, server failure.
     */
    public static byte[] error(byte[] query) { return headerAndQuestion(query, 0x8082); }

    public static byte[] forUdp(byte[] query, byte[] response) {
        // An oversized reply is replaced by flags 0x8280, which set TC so the client can retry
        // over TCP.
        return response.length <= udpLimit(query) ? response : headerAndQuestion(query, 0x8280);
    }

    private static byte[] headerAndQuestion(byte[] query, int flags) {
        int end = questionEnd(query);
        if (end < 0) return new byte[0];
        byte[] out = Arrays.copyOf(query, end);
        // Keeps the query's ID, QDCOUNT and RD bit. Zeroing bytes 6 to 11 clears the three record
        // counts to match the empty body.
        put16(out, 2, flags | (u16(query, 2) & 0x0100));
        Arrays.fill(out, 6, 12, (byte) 0);
        return out;
    }
}
