package app.velterix;

import static app.velterix.MainActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.velterix.core.DnsMessage;
import app.velterix.core.PacketCodec;
import app.velterix.stubs.Loopback;
import app.velterix.stubs.ShadowDnsResolver;
import app.velterix.stubs.ShadowVpnBuilder;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowDnsResolver.class})
public class TunnelTest {
    private Loopback loopback;
    private MainActivity activity;
    private ServiceController<DnsVpnService> service;

    @Before public void turnOn() throws Exception {
        loopback = StandIns.up(org.robolectric.RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(MainActivity.class);
        service = powerOn();
    }

    private ServiceController<DnsVpnService> powerOn() throws InterruptedException {
        ServiceController<DnsVpnService> started = Robolectric.buildService(DnsVpnService.class,
            StandIns.powerOn(activity)).create().startCommand(0, 1);
        StandIns.await(() -> "on".equals(ConnectionState.state(activity)));
        return started;
    }

    @After public void down() throws Exception {
        service.destroy();
        loopback.close();
    }

    @Test public void turnsOnWithTheAnsweringProvider() throws Exception {
        assertEquals("Cloudflare", ConnectionState.preferences(activity).getString("provider", ""));
        assertTrue(DnsVpnService.connected());
        String on = activity.getString(R.string.status_on);
        StandIns.await(() -> on.equals(text(activity, R.id.status)));
        loopback.doh.failing.addAll(List.of("cloudflare-dns.com", "dns.google"));
        service.withIntent(new Intent(DnsVpnService.RECHECK)).startCommand(0, 2);
        String waiting = activity.getString(R.string.status_waiting);
        StandIns.await(() -> waiting.equals(text(activity, R.id.status)));
        assertEquals("waiting", ConnectionState.state(activity));
    }

    @Test public void powerStopsAndRevokeTurnsOff() throws Exception {
        activity.findViewById(R.id.power).performClick();
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertStopped(service.get());
        ServiceController<DnsVpnService> again = powerOn();
        again.get().onRevoke();
        assertFalse(ConnectionState.enabled(activity));
        assertStopped(again.get());
        again.destroy();
    }

    private void assertStopped(DnsVpnService stopped) {
        assertEquals("off", ConnectionState.state(activity));
        assertFalse(DnsVpnService.connected());
        assertNull(DnsVpnService.connectionToken());
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }

    @Test public void answersDnsThroughTheTunnel() throws Exception {
        assertEquals(List.of(InetAddress.getByName("192.0.2.1")), addresses("bypass.example", false));
        assertTrue(loopback.doh.asked.contains("bypass.example"));
        assertEquals(List.of(InetAddress.getByName("192.0.2.2")), addresses("local.example", false));
        assertEquals(List.of(InetAddress.getByName("192.0.2.2")), addresses("local.example", true));
        assertFalse(loopback.doh.asked.contains("local.example"));
        assertEquals(List.of("local.example", "local.example"), loopback.networkDns.asked);
        loopback.doh.failing.addAll(List.of("cloudflare-dns.com", "dns.google"));
        byte[] query = DnsMessage.query("bypass.example", 7);
        assertArrayEquals(DnsMessage.error(query), udp(query));
    }

    private List<InetAddress> addresses(String name, boolean tcp) throws Exception {
        byte[] query = DnsMessage.query(name, 7);
        return DnsMessage.addresses(query, tcp ? tcp(query) : udp(query));
    }

    private byte[] udp(byte[] query) throws Exception {
        byte[] segment = new byte[8 + query.length];
        DnsMessage.put16(segment, 0, 40000);
        DnsMessage.put16(segment, 2, 53);
        DnsMessage.put16(segment, 4, segment.length);
        System.arraycopy(query, 0, segment, 8, query.length);
        send(PacketCodec.UDP, segment);
        byte[] reply = receive();
        return Arrays.copyOfRange(reply, 28, reply.length);
    }

    /** A handshake, then the framed query; the answer is the first segment that carries data. */
    private byte[] tcp(byte[] query) throws Exception {
        send(PacketCodec.TCP, tcpSegment(PacketCodec.SYN, 1000, 0, new byte[0]));
        long server = PacketCodec.u32(receive(), 24);
        byte[] framed = new byte[2 + query.length];
        DnsMessage.put16(framed, 0, query.length);
        System.arraycopy(query, 0, framed, 2, query.length);
        send(PacketCodec.TCP, tcpSegment(PacketCodec.PSH | PacketCodec.ACK, 1001, server + 1, framed));
        for (byte[] reply; ; ) {
            reply = receive();
            int data = 20 + ((reply[32] & 0xff) >>> 4) * 4;
            if (reply.length > data) return Arrays.copyOfRange(reply, data + 2, reply.length);
        }
    }

    private static byte[] tcpSegment(int flags, long sequence, long acknowledgment, byte[] payload) {
        byte[] segment = new byte[20 + payload.length];
        DnsMessage.put16(segment, 0, 40001);
        DnsMessage.put16(segment, 2, 53);
        PacketCodec.put32(segment, 4, sequence);
        PacketCodec.put32(segment, 8, acknowledgment);
        segment[12] = 0x50;
        segment[13] = (byte) flags;
        DnsMessage.put16(segment, 14, 65535);
        System.arraycopy(payload, 0, segment, 20, payload.length);
        return segment;
    }

    /** An IPv4 packet from the tunnel's address to its DNS server, written on the kernel's side. */
    private static void send(int protocol, byte[] segment) throws Exception {
        byte[] packet = new byte[20 + segment.length];
        packet[0] = 0x45;
        DnsMessage.put16(packet, 2, packet.length);
        packet[8] = 64;
        packet[9] = (byte) protocol;
        System.arraycopy(InetAddress.getByName("10.111.222.2").getAddress(), 0, packet, 12, 4);
        System.arraycopy(InetAddress.getByName("10.111.222.1").getAddress(), 0, packet, 16, 4);
        System.arraycopy(segment, 0, packet, 20, segment.length);
        ShadowVpnBuilder.kernel.write(java.nio.ByteBuffer.wrap(packet));
    }

    private static byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        ShadowVpnBuilder.kernel.socket().receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
