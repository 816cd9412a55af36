package app.velterix.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's tunnel: VpnService.Builder.establish() returns null in Robolectric.
 * Here it hands the service one end of a connected pair of loopback datagram sockets, which keeps
 * each IP packet whole as a tunnel does. The other end, kernel, is the kernel's side: IP packets
 * written there enter the tunnel, and the replies come out there.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static volatile DatagramChannel kernel;
    /** Held so that the service's descriptor is never collected. */
    private static DatagramChannel tunnel;

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        tunnel = DatagramChannel.open().bind(loopback);
        kernel = DatagramChannel.open().bind(loopback);
        tunnel.connect(kernel.getLocalAddress());
        kernel.connect(tunnel.getLocalAddress());
        kernel.socket().setSoTimeout(10_000);
        Field descriptor = tunnel.getClass().getDeclaredField("fd");
        descriptor.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) descriptor.get(tunnel));
    }
}
