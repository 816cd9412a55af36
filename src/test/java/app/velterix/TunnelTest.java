package app.velterix;

import static app.velterix.MainActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.velterix.core.DnsMessage;
import app.velterix.core.PacketCodec;
import app.velterix.stubs.Loopback;
import app.velterix.stubs.ShadowDnsResolver;
import app.velterix.stubs.ShadowVpnBuilder;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
        // The connection comes up on background work, so the test polls while running the main
        // looper.
        StandIns.await(() -> "on".equals(ConnectionState.state(activity)));
        return started;
    }

    @After public void down() throws Exception {
        service.destroy();
        loopback.close();
    }

    @Test public void turnsOnWithTheAnsweringProvider() throws Exception {
        // Cloudflare is stored because it answered.
        assertEquals("Cloudflare", ConnectionState.preferences(activity).getString("provider", ""));
        assertTrue(DnsVpnService.connected());
        String on = activity.getString(R.string.status_on);
        StandIns.await(() -> on.equals(text(activity, R.id.status)));
        // With both DoH hosts answering 503, a RECHECK start makes the service test them again;
        // with none answering the status turns to waiting.
        loopback.doh.failing.addAll(List.of("cloudflare-dns.com", "dns.google"));
        service.withIntent(new Intent(DnsVpnService.RECHECK)).startCommand(0, 2);
        String waiting = activity.getString(R.string.status_waiting);
        StandIns.await(() -> waiting.equals(text(activity, R.id.status)));
        assertEquals("waiting", ConnectionState.state(activity));
    }

    @Test public void powerStopsAndRevokeTurnsOff() throws Exception {
        // Pressing power while on starts the service again, and delivering that intent here stops
        // it.
        activity.findViewById(R.id.power).performClick();
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertStopped(service.get());
        ServiceController<DnsVpnService> again = powerOn();
        // A revoke by the system must also clear the enabled flag, not only stop the service.
        again.get().onRevoke();
        assertFalse(ConnectionState.enabled(activity));
        assertStopped(again.get());
        again.destroy();
    }

    private void assertStopped(DnsVpnService stopped) {
        // Stopped means state off, no connection, no token, and the service stopped itself.
        assertEquals("off", ConnectionState.state(activity));
        assertFalse(DnsVpnService.connected());
        assertNull(DnsVpnService.connectionToken());
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }

    /**
     * Once on, the site is checked: SiteReadiness finds no VPN network listing the tunnel's DNS
     * server here, so it sends nothing and answers not ready. The retry 1.5 s later finds it ready.
     */
    private void siteReadyOnRetry() throws Exception {
        // Waits until the first check has failed and scheduled its retry.
        StandIns.await(() -> ReflectionHelpers.<Boolean>getField(activity, "siteRetryScheduled"));
        // From here readiness always reports true, so the retry succeeds.
        ReflectionHelpers.setField(activity, "siteReadiness", new SiteReadiness(activity) {
            @Override boolean ready() {
                return true;
            }
        });
        // At 1499 ms the retry is still pending, and the next millisecond runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "siteRetryScheduled"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    @Test public void opensTheSiteOnceReady() throws Exception {
        siteReadyOnRetry();
        Intent[] browser = new Intent[1];
        StandIns.await(() -> (browser[0] = shadowOf(activity).getNextStartedActivity()) != null
            && Intent.ACTION_VIEW.equals(browser[0].getAction()));
        assertEquals(MainActivity.LANDING_URL, browser[0].getDataString());
    }

    @Test public void withoutABrowserTellsSo() throws Exception {
        // With activity checking on, Robolectric throws when no activity handles an intent, so
        // opening the site finds no browser and the app must show its unavailable toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        siteReadyOnRetry();
        String unavailable = activity.getString(R.string.open_site_unavailable);
        StandIns.await(() -> unavailable.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void answersDnsThroughTheTunnel() throws Exception {
        // Three bytes are not a DNS message, so no reply may come back; otherwise the next receive
        // would read it instead of the bypass.example answer.
        send(Packets.udp(new byte[] {1, 2, 3}));
        assertEquals(List.of(InetAddress.getByName("192.0.2.1")), addresses("bypass.example", false));
        assertTrue(loopback.doh.asked.contains("bypass.example"));
        assertEquals(List.of(InetAddress.getByName("192.0.2.2")), addresses("local.example", false));
        assertEquals(List.of(InetAddress.getByName("192.0.2.2")), addresses("local.example", true));
        // local.example went to the network's DNS instead, once over UDP and once over TCP.
        assertFalse(loopback.doh.asked.contains("local.example"));
        assertEquals(List.of("local.example", "local.example"), loopback.networkDns.asked);
        loopback.doh.failing.addAll(List.of("cloudflare-dns.com", "dns.google"));
        byte[] query = DnsMessage.query("bypass.example", 7);
        // With both DoH providers failing, a listed name gets the error answer to its own query.
        assertArrayEquals(DnsMessage.error(query), udp(query));
    }

    private List<InetAddress> addresses(String name, boolean tcp) throws Exception {
        byte[] query = DnsMessage.query(name, 7);
        return DnsMessage.addresses(query, tcp ? tcp(query) : udp(query));
    }

    private byte[] udp(byte[] query) throws Exception {
        send(Packets.udp(query));
        byte[] reply = receive();
        // Skips the 20-byte IPv4 and 8-byte UDP headers.
        return Arrays.copyOfRange(reply, 28, reply.length);
    }

    /** A handshake, then the framed query; the answer is the first segment that carries data. */
    private byte[] tcp(byte[] query) throws Exception {
        send(Packets.tcp(PacketCodec.SYN, 1000, 0, new byte[0]));
        // The SYN-ACK's sequence number; the data segment acknowledges it plus one.
        long server = PacketCodec.u32(receive(), 24);
        send(Packets.tcp(PacketCodec.PSH | PacketCodec.ACK, 1001, server + 1, Packets.framed(query)));
        // Pure ACKs may come first, so the loop reads until a segment carries data.
        for (byte[] reply; ; ) {
            reply = receive();
            int data = 20 + ((reply[32] & 0xff) >>> 4) * 4;
            // The data starts with the 2-byte DNS-over-TCP length, which is skipped.
            if (reply.length > data) return Arrays.copyOfRange(reply, data + 2, reply.length);
        }
    }

    /** Written on the kernel's side of the tunnel. */
    private static void send(byte[] packet) throws Exception {
        ShadowVpnBuilder.kernel.write(ByteBuffer.wrap(packet));
    }

    private static byte[] receive() throws Exception {
        // 65535 bytes holds any IPv4 packet; receive blocks until one arrives.
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        ShadowVpnBuilder.kernel.socket().receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
