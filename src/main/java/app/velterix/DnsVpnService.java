/*
 * Runs a local VPN whose one route is its own DNS address. A daemon reader thread pulls IP packets
 * from the tunnel: UDP queries go to a cached thread pool, and TCP segments go to a TcpDnsProxy.
 * Each query is resolved through the current Upstream's split resolver, and the reply packet is
 * written back into the tunnel. A single control thread rebuilds the Upstream whenever the
 * physical network or its link properties change, then probes it with a test query. The service's
 * lock guards the tunnel, proxy and timer fields, and the output stream has a lock of its own.
 */
package app.velterix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import app.velterix.core.DnsMessage;
import app.velterix.core.DohResolver;
import app.velterix.core.DomainAuthorizer;
import app.velterix.core.PacketCodec;
import app.velterix.core.SplitDnsResolver;
import app.velterix.core.TcpDnsProxy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * The local VPN. Its one route is its own DNS server, so only DNS enters the tunnel. Each question
 * is answered over DNS-over-HTTPS when the signed policy lets its name bypass, and by the physical
 * network's resolver otherwise.
 */
public final class DnsVpnService extends VpnService {
    /**
     * Intent actions: STOP ends the service, and RECHECK asks a running tunnel to re-test its
     * upstream.
     */
    static final String STOP = "app.velterix.STOP";
    static final String RECHECK = "app.velterix.RECHECK";
    private static final String DNS_SERVER = "10.111.222.1";
    /**
     * Set in onCreate and cleared in onDestroy, so it follows the service object's life rather
     * than the tunnel's.
     */
    static volatile boolean active;
    /**
     * A new object for each established tunnel, and null while there is none.
     */
    private static volatile Object token;
    /**
     * Each UDP query and each complete TCP query is resolved as its own task here, so a slow
     * upstream never blocks the reader thread.
     */
    private final ExecutorService resolvers = Executors.newCachedThreadPool();
    /**
     * Follows the physical network and tests the upstream, one task at a time.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    /**
     * Runs both the TCP proxy's tick and the authorizer's cleanup; close shuts it down, after
     * which reschedule schedules nothing.
     */
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private ParcelFileDescriptor tunnel;
    private FileChannel input;
    /**
     * Volatile because write reads it from resolver and proxy threads without the service lock;
     * null after close, so late replies are dropped.
     */
    private volatile FileOutputStream output;
    private TcpDnsProxy tcp;
    /**
     * At most one pending future each, because reschedule cancels the previous one before
     * scheduling the next.
     */
    private ScheduledFuture<?> tick, cleanup;
    private ConnectivityManager connectivity;
    /**
     * Replaced only by follow on the control thread and cleared by close; every reader copies it
     * once into a local and uses that copy throughout.
     */
    private volatile Upstream upstream;

    /**
     * True from the moment a tunnel is established in start until close clears the token.
     */
    static boolean connected() {
        return token != null;
    }

    /**
     * Callers can compare tokens to tell one established tunnel from the next, since each start
     * creates a fresh object.
     */
    static Object connectionToken() {
        return token;
    }

    @Override public void onCreate() {
        super.onCreate();
        active = true;
        connectivity = getSystemService(ConnectivityManager.class);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a plain start.
        String action = intent == null ? null : intent.getAction();
        if (STOP.equals(action)) {
            stop();
            return START_NOT_STICKY;
        }
        // While a tunnel exists, only RECHECK does anything: it queues a full re-test on the
        // control thread.
        if (tunnel == null) start();
        else if (RECHECK.equals(action)) control.execute(() -> follow(true));
        return START_STICKY;
    }

    @Override public void onRevoke() {
        // The enabled flag is cleared and OFF reported before stopping.
        ConnectionState.enabled(this, false);
        ConnectionState.update(this, ConnectionState.OFF, "");
        stop();
    }

    @Override public void onDestroy() {
        close();
        active = false;
        super.onDestroy();
    }

    private void start() {
        // The foreground notification is posted before the tunnel is built, and stays posted even
        // when establishing fails.
        ConnectionState.update(this, ConnectionState.CONNECTING, "");
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            "vpn", getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build());
        ParcelFileDescriptor established;
        try {
            // One address, and a route to the DNS server alone.
            InetAddress server = InetAddress.getByName(DNS_SERVER);
            // establish returns null when the app is not prepared as a VPN; that case and any
            // exception both take the error path below.
            established = new Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName("10.111.222.2"), 32)
                .addDnsServer(server)
                .addRoute(server, 32)
                .establish();
        } catch (IOException | RuntimeException refused) {
            established = null;
        }
        if (established == null) {
            ConnectionState.enabled(this, false);
            ConnectionState.update(this, ConnectionState.ERROR, "");
            stop();
            return;
        }
        // All shared fields are set under the lock that close takes, with the token last, so
        // connected() turns true only once the tunnel is usable.
        synchronized (this) {
            tunnel = established;
            input = new FileInputStream(established.getFileDescriptor()).getChannel();
            output = new FileOutputStream(established.getFileDescriptor());
            // Each complete TCP query is resolved on the resolver pool; afterwards the tick is
            // rescheduled, so the proxy's next deadline is recomputed once the reply has been
            // handed over.
            tcp = new TcpDnsProxy(this::write, (query, reply) -> resolvers.execute(() -> {
                reply.accept(resolve(query));
                scheduleTick();
            }));
            token = new Object();
        }
        // Requiring NOT_VPN keeps this service's own tunnel out of the callbacks, so only physical
        // networks drive follow.
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkCallback);
        // The first follow builds the Upstream and tests it, which sets the state to ON or WAITING
        // through the DoH listener.
        control.execute(() -> follow(true));
        // The reader gets the channel as an argument rather than reading the field from its own
        // thread.
        FileChannel channel = input;
        Thread reader = new Thread(() -> read(channel), "tunnel");
        reader.setDaemon(true);
        reader.start();
    }

    private void stop() {
        close();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Safe to call with no tunnel; the fields are cleared either way, and the executors and
     * upstream are always shut.
     */
    private void close() {
        synchronized (this) {
            if (tunnel != null) {
                connectivity.unregisterNetworkCallback(networkCallback);
                // Closing the channel wakes the reader that is blocked on it.
                try { input.close(); } catch (IOException ignored) { }
                try { tunnel.close(); } catch (IOException ignored) { }
                tcp.clear();
            }
            tunnel = null;
            output = null;
            token = null;
            // Shut inside the lock that reschedule also runs under, so once it is shut reschedule
            // sees isShutdown and schedules nothing more.
            timers.shutdownNow();
        }
        // shutdownNow interrupts running resolve and follow tasks; any later execute throws, which
        // read and the network callback both catch.
        resolvers.shutdownNow();
        control.shutdownNow();
        // The upstream is taken and cleared before being closed, so resolves that start afterwards
        // answer SERVFAIL instead of using closed transports.
        Upstream current = upstream;
        upstream = null;
        if (current != null) current.close();
    }

    /**
     * Each read returns one IP packet, which must fit the 32767-byte buffer. A negative length
     * means the tunnel has ended, and unparsable packets are skipped.
     */
    private void read(FileChannel channel) {
        ByteBuffer buffer = ByteBuffer.allocate(32767);
        try {
            while (true) {
                ((Buffer) buffer).clear();
                int length = channel.read(buffer);
                if (length < 0) return;
                PacketCodec.Packet packet = PacketCodec.parse(buffer.array(), length);
                if (packet == null) continue;
                if (packet.protocol == PacketCodec.UDP) {
                    resolvers.execute(() -> {
                        // forUdp keeps the reply within the client's advertised UDP size; an empty
                        // result leaves nothing to send.
                        byte[] reply = DnsMessage.forUdp(packet.payload, resolve(packet.payload));
                        if (reply.length > 0) write(PacketCodec.udpReply(packet, reply));
                    });
                } else {
                    tcp.accept(packet, now());
                    // Each TCP segment may change the proxy's deadlines, so the tick is recomputed
                    // after it.
                    scheduleTick();
                }
            }
        } catch (IOException | RuntimeException closed) {
            // The tunnel was closed, or the service stopped while a packet was handed on.
        }
    }

    /**
     * Returns the answer, or SERVFAIL when there is no upstream or resolving fails.
     */
    private byte[] resolve(byte[] query) {
        // Read once, so a concurrent swap in follow cannot change the resolver partway through;
        // only IOException becomes SERVFAIL.
        Upstream current = upstream;
        try {
            if (current == null) throw new IOException("No upstream network");
            return current.resolver.resolve(query);
        } catch (IOException failed) {
            return DnsMessage.error(query);
        } finally {
            // Runs after every resolve, even a failed one, so expired decisions of the authorizer
            // that was used are purged. Because there is a single cleanup future, scheduling for a
            // newer authorizer replaces the older one's.
            if (current != null) scheduleCleanup(current.authorizer);
        }
    }

    /**
     * Locks the stream alone: TcpDnsProxy writes while holding its own lock, which the service's
     * lock is taken before.
     */
    private void write(byte[] packet) {
        // Read once, so a close that happens during the write cannot turn the stream null under
        // it.
        FileOutputStream stream = output;
        if (stream == null) return;
        synchronized (stream) {
            try {
                stream.write(packet);
            } catch (IOException closed) {
                // The tunnel is gone; the reply is dropped.
            }
        }
    }

    /**
     * The proxy returns a negative delay when nothing is pending, which leaves no tick scheduled;
     * each tick re-arms itself with the proxy it captured.
     */
    private synchronized void scheduleTick() {
        TcpDnsProxy proxy = tcp;
        if (proxy != null) tick = reschedule(tick, proxy.nextTickDelay(now()), () -> {
            proxy.tick(now());
            scheduleTick();
        });
    }

    /**
     * The same self-rearming pattern as the tick: a negative delay from the authorizer stops the
     * chain until the next resolve.
     */
    private synchronized void scheduleCleanup(DomainAuthorizer authorizer) {
        cleanup = reschedule(cleanup, authorizer.nextCleanupDelay(), () -> {
            authorizer.purgeExpired();
            scheduleCleanup(authorizer);
        });
    }

    /**
     * The caller holds the service's lock; a negative delay leaves nothing scheduled.
     */
    private ScheduledFuture<?> reschedule(ScheduledFuture<?> previous, long delay, Runnable task) {
        if (previous != null) previous.cancel(false);
        // The isShutdown check prevents schedule from rejecting the task after close.
        return delay < 0 || timers.isShutdown() ? null : timers.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    private static long now() {
        // Monotonic milliseconds, so changes to the wall clock cannot disturb the TCP proxy's
        // timing.
        return System.nanoTime() / 1_000_000;
    }

    /**
     * Builds new transports when the physical network or its links changed, and tests the
     * upstream then, or whenever asked.
     */
    private void follow(boolean recheck) {
        Network network = Maintenance.physicalNetwork(this);
        // With no physical network the properties are null, and follow sees no change only while
        // the upstream is also null.
        LinkProperties properties = network == null ? null : connectivity.getLinkProperties(network);
        Upstream current = upstream;
        // The upstream is kept when it is on the same network with equal link properties; a change
        // in either, such as new DNS servers, rebuilds it.
        boolean same = current == null ? network == null
            : current.network.equals(network) && Objects.equals(current.properties, properties);
        if (!same) {
            Upstream next = null;
            try {
                // No network, or a constructor failure, leaves the upstream null, so resolves
                // answer SERVFAIL until a later change.
                if (network != null) next = new Upstream(network, properties);
            } catch (Exception unavailable) {
                // Without its verification key the upstream cannot decide names.
            }
            // The new upstream is published before the old one is closed; resolves still holding
            // the old copy may fail and answer SERVFAIL.
            upstream = next;
            if (current != null) current.close();
        } else if (!recheck) return;
        Upstream tested = upstream;
        if (tested == null) {
            // Reported only while a tunnel exists, so a follow that runs after close cannot
            // overwrite the final state.
            if (connected()) ConnectionState.update(this, ConnectionState.WAITING, "");
            return;
        }
        try {
            // The query ID is the low 16 bits of elapsed time, for example 70000 ms gives 70000 &
            // 0xffff = 4464. A successful answer reports ON through the listener's success.
            byte[] answer = tested.doh.resolve(DnsMessage.query(
                BuildConfig.ACCESS_TEST_HOST, (int) SystemClock.elapsedRealtime() & 0xffff));
            // A WAITING from a probe whose upstream was replaced in the meantime would be stale,
            // so it is reported only if this upstream is still current.
            if (!DnsMessage.successfulAnswer(answer) && upstream == tested) {
                ConnectionState.update(this, ConnectionState.WAITING, "");
            }
        } catch (IOException unavailable) {
            // The listener has already written waiting.
        }
    }

    /**
     * Every event only queues follow(false) on the control thread, so all network handling stays
     * serialized there.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
        new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                changed();
            }

            @Override public void onLost(Network network) {
                changed();
            }

            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                changed();
            }

            private void changed() {
                try {
                    // execute throws once control has been shut down by close.
                    control.execute(() -> follow(false));
                } catch (RuntimeException stopped) {
                    // The service is stopping.
                }
            }
        };

    /**
     * The transports of one physical network. Their sockets come from that network, so this
     * traffic bypasses the tunnel.
     */
    private final class Upstream {
        /**
         * network and properties are what follow compares to decide whether this upstream still
         * matches the physical network.
         */
        final Network network;
        final LinkProperties properties;
        final DohTransport dohTransport;
        final DohResolver doh;
        final AuthorizationTransport authorization;
        final DomainAuthorizer authorizer;
        final NetworkDnsTransport ordinary;
        final SplitDnsResolver resolver;

        Upstream(Network network, LinkProperties properties) throws Exception {
            this.network = network;
            this.properties = properties;
            // Every transport uses this network's socket factory, so its sockets are bound to the
            // physical network.
            SocketFactory sockets = network.getSocketFactory();
            dohTransport = new DohTransport(sockets);
            // Each listener reports state only while this object is the current upstream, so a
            // replaced upstream stays silent.
            doh = new DohResolver(DohResolver.PROVIDERS, dohTransport, new DohResolver.Listener() {
                @Override public void success(String providerName) {
                    if (upstream == Upstream.this) {
                        ConnectionState.update(DnsVpnService.this, ConnectionState.ON, providerName);
                    }
                }

                @Override public void unavailable() {
                    if (upstream == Upstream.this) {
                        ConnectionState.update(DnsVpnService.this, ConnectionState.WAITING, "");
                    }
                }
            });
            authorization = new AuthorizationTransport(sockets);
            // UpdateManager.key may throw, in which case the whole constructor fails and follow
            // leaves the upstream null.
            authorizer = new DomainAuthorizer(UpdateManager.key(DnsVpnService.this), authorization,
                new DomainAuthorizer.Clock() {
                    @Override public long epochSeconds() {
                        return System.currentTimeMillis() / 1000;
                    }

                    @Override public long elapsedMillis() {
                        return SystemClock.elapsedRealtime();
                    }
                }, new PolicyVersionState(DnsVpnService.this));
            ordinary = new NetworkDnsTransport(network, properties);
            // Names the authorizer says bypass are answered by doh; all others go to the network's
            // ordinary resolver.
            resolver = SplitDnsResolver.forBytes(authorizer::bypassesBytes, doh, ordinary);
        }

        void close() {
            // The authorizer is closed before the transports it uses.
            authorizer.close();
            authorization.close();
            dohTransport.close();
            ordinary.close();
        }
    }
}
