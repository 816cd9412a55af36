package app.velterix.stubs;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's resolver: android.net.DnsResolver.rawQuery fails in Robolectric ("fd
 * must not be null"). Here it asks the physical network's DNS stand-in at server over UDP.
 */
@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    public static volatile InetSocketAddress server;

    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
                            CancellationSignal signal, DnsResolver.Callback<? super byte[]> callback) {
        // The network, flags and cancellation signal are ignored and the query always goes over
        // UDP to server, unlike DnsResolver.rawQuery, which honours them.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            socket.connect(server);
            socket.send(new DatagramPacket(query, query.length));
            DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
            socket.receive(reply);
            byte[] answer = Arrays.copyOf(reply.getData(), reply.getLength());
            executor.execute(() -> callback.onAnswer(answer, answer[3] & 0x0f));
        } catch (IOException | RuntimeException failed) {
            executor.execute(() -> callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, failed)));
        }
    }
}
