package app.velterix.stubs;

import app.velterix.core.DnsMessage;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in data for the DNS servers that can't be had here: the names table from which the DoH
 * providers' stand-in and the physical network's DNS stand-in both answer.
 */
public final class Names {
    private final Map<String, List<InetAddress>> table = new ConcurrentHashMap<>();

    public Names put(String name, String... addresses) throws UnknownHostException {
        List<InetAddress> list = new ArrayList<>();
        for (String address : addresses) list.add(InetAddress.getByName(address));
        table.put(name, list);
        return this;
    }

    /**
     * Answers a plain DNS query with the name's A or AAAA records, or NXDOMAIN for a name not in
     * the table. An answer longer than limit comes back with no records and TC set.
     */
    public byte[] answer(byte[] query, int limit) {
        String name = DnsMessage.hostname(query);
        int end = DnsMessage.questionEnd(query);
        int type = DnsMessage.u16(query, end - 4);
        List<InetAddress> addresses = table.get(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query, 0, end);
        int count = 0;
        for (InetAddress address : addresses == null ? List.<InetAddress>of() : addresses) {
            byte[] data = address.getAddress();
            if ((data.length == 4 ? 1 : 28) != type) continue;
            // The owner name points back at the question's name, at offset 12.
            out.write(new byte[] {(byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0, (byte) data.length}, 0, 12);
            out.write(data, 0, data.length);
            count++;
        }
        byte[] response = out.toByteArray();
        if (response.length > limit) {
            response = Arrays.copyOf(response, end);
            response[2] |= 0x02;
            count = 0;
        }
        response[2] |= (byte) 0x80;
        response[3] = (byte) (addresses == null ? 0x83 : 0x80);
        Arrays.fill(response, 6, 12, (byte) 0);
        response[7] = (byte) count;
        return response;
    }
}
