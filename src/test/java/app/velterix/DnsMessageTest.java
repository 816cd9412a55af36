/*
 * Tests DnsMessage's query building and validation, how answers are matched to their query, and
 * how UDP replies are kept within the size a client advertises.
 */
package app.velterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.velterix.core.DnsMessage;
import app.velterix.stubs.Names;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DnsMessageTest {
    @Test public void queriesAreCheckedAndNamesReadBack() {
        byte[] query = DnsMessage.query("Www.Example.com", 0x1234);
        // The ID sits at offset 0 and the flags word at offset 2, where 0x0100 is the
        // recursion-desired bit.
        assertEquals(0x1234, DnsMessage.u16(query, 0));
        assertEquals(0x0100, DnsMessage.u16(query, 2));
        assertTrue(DnsMessage.validQuery(query));
        // hostname reads the name back in lower case.
        assertEquals("www.example.com", DnsMessage.hostname(query));
        // An error reply is not a valid query, because it is marked as a response.
        assertFalse(DnsMessage.validQuery(DnsMessage.error(query)));
        // An empty label and a 64-byte label are both refused, since labels run from 1 to 63
        // bytes.
        assertThrows(IllegalArgumentException.class, () -> DnsMessage.query("a..b", 1));
        assertThrows(IllegalArgumentException.class, () -> DnsMessage.query("x".repeat(64) + ".com", 1));
        byte[] spaced = DnsMessage.query("a b.com", 1);
        // A space can be encoded, but hostname refuses to read it back and returns null.
        assertNull(DnsMessage.hostname(spaced));
    }

    @Test public void answersMustMatchTheirQuery() throws Exception {
        byte[] query = DnsMessage.query("example.com", 7);
        Names names = new Names().put("example.com", "192.0.2.1", "2001:db8::1");
        byte[] answer = names.answer(query, 65535);
        assertEquals(List.of(InetAddress.getByName("192.0.2.1")), DnsMessage.addresses(query, answer));
        assertTrue(DnsMessage.successfulAnswer(answer));
        byte[] otherId = answer.clone();
        // Changing the ID's low byte makes the answer fail to match the query.
        otherId[1]++;
        assertFalse(DnsMessage.validResponse(query, otherId));
        byte[] otherCase = answer.clone();
        // Offset 13 is the first character of the question name, just after its length byte at 12,
        // so the question must echo the query's case exactly.
        otherCase[13] = 'E';
        assertFalse(DnsMessage.validResponse(query, otherCase));
        // An answer cut one byte short is rejected with IOException rather than parsed.
        assertThrows(IOException.class, () -> DnsMessage.addresses(query, Arrays.copyOf(answer, answer.length - 1)));
        byte[] missing = DnsMessage.query("missing.example", 8);
        byte[] nxdomain = names.answer(missing, 65535);
        // The stub's answer for an unknown name is a valid response but not a successful one, and
        // it yields no addresses.
        assertTrue(DnsMessage.validResponse(missing, nxdomain));
        assertFalse(DnsMessage.successfulAnswer(nxdomain));
        assertThrows(IOException.class, () -> DnsMessage.addresses(missing, nxdomain));
    }

    @Test public void udpAnswersKeepToTheAdvertisedSize() {
        byte[] query = DnsMessage.query("example.com", 9);
        // Without OPT the limit is 512; an advertised 4096 is capped at 1232, and 600 is kept as
        // is.
        assertEquals(512, DnsMessage.udpLimit(query));
        assertEquals(1232, DnsMessage.udpLimit(withOpt(query, 4096)));
        assertEquals(600, DnsMessage.udpLimit(withOpt(query, 600)));
        byte[] small = new byte[512];
        // A reply that fits is returned as the same array, not copied.
        assertSame(small, DnsMessage.forUdp(query, small));
        byte[] truncated = DnsMessage.forUdp(query, new byte[513]);
        // A 513-byte reply is truncated: 0x8380 sets QR, TC, RD and RA, and only the header and
        // question remain.
        assertEquals(0x8380, DnsMessage.u16(truncated, 2));
        assertArrayEquals(Arrays.copyOfRange(query, 12, query.length), Arrays.copyOfRange(truncated, 12, truncated.length));
        byte[] error = DnsMessage.error(withOpt(query, 4096));
        // 0x8182 is a response with RD and RA and rcode 2, SERVFAIL. The OPT record is dropped, so
        // the length is the plain query's and ARCOUNT at offset 10 is 0.
        assertEquals(0x8182, DnsMessage.u16(error, 2));
        assertEquals(query.length, error.length);
        assertEquals(0, DnsMessage.u16(error, 10));
    }

    /** The query with an EDNS OPT record advertising size. */
    private static byte[] withOpt(byte[] query, int size) {
        // 11 bytes are added: a root name, type 41, the size in the class field, and a zero TTL
        // and data length; ARCOUNT is set to 1.
        byte[] withOpt = Arrays.copyOf(query, query.length + 11);
        DnsMessage.put16(withOpt, 10, 1);
        DnsMessage.put16(withOpt, query.length + 1, 41);
        DnsMessage.put16(withOpt, query.length + 3, size);
        return withOpt;
    }
}
