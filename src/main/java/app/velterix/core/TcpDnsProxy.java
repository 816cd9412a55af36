/*
 * Serves DNS over TCP from raw captured packets by running a small TCP endpoint per connection
 * key. accept handles each inbound segment: SYN opens a session, ACKs retire sent segments, and
 * in-order data is buffered and split into length-prefixed queries passed to Exchange. Answers
 * return through respond, are framed and queued, and flush sends them within the peer's window.
 * Sent segments stay pending until acknowledged; the caller must call tick to retransmit and
 * expire sessions, using nextTickDelay for timing. Public entry points and respond synchronize on
 * the proxy, so answers may arrive on any thread.
 */
package app.velterix.core;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Adapter from captured DNS-over-TCP byte streams to the DNS message resolver. */
public final class TcpDnsProxy {
    /**
     * The callback may run inside the call or later; respond accepts both.
     */
    public interface Exchange {
        void resolve(byte[] dnsQuery, Consumer<byte[]> response);
    }

    // TCP header flag bits.
    private static final int FIN = 0x01;
    private static final int SYN = 0x02;
    private static final int RST = 0x04;
    private static final int PSH = 0x08;
    private static final int ACK = 0x10;

    private static final byte[] EMPTY = new byte[0];
    /**
     * Keyed by packet.key(); the SYN path keeps it at 64 sessions.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Consumer<byte[]> output;
    private final Exchange exchange;
    private final SecureRandom random = new SecureRandom();
    private final LongSupplier clock;

    public TcpDnsProxy(Consumer<byte[]> output, Exchange exchange, LongSupplier clock) {
        this.output = output;
        this.exchange = exchange;
        this.clock = clock;
    }

    public TcpDnsProxy(Consumer<byte[]> output, Exchange exchange) {
        this(output, exchange, () -> System.nanoTime() / 1_000_000);
    }

    public synchronized void accept(PacketCodec.Packet packet, long now) {
        String key = packet.key();
        Session session = sessions.get(key);
        // RST drops the session without any reply.
        if ((packet.flags & RST) != 0) {
            sessions.remove(key);
            return;
        }
        if ((packet.flags & SYN) != 0) {
            // A repeated SYN with the same initial sequence gets the same SYN-ACK again; a
            // different sequence replaces the session.
            if (session != null && packet.sequence == session.clientStart) {
                output.accept(PacketCodec.tcpReply(
                        packet, session.serverStart,
                        PacketCodec.add(session.clientStart, 1),
                        SYN | ACK, EMPTY));
                return;
            }
            if (sessions.size() >= 64) {
                reset(packet);
                return;
            }
            // Random 32-bit initial sequence, masked to an unsigned value.
            session = new Session(packet, random.nextInt() & 0xFFFFFFFFL, now);
            sessions.put(key, session);
            send(session, SYN | ACK, EMPTY, now);
            return;
        }
        // Non-SYN segments for unknown connections are answered with a reset.
        if (session == null) {
            reset(packet);
            return;
        }
        session.lastSeen = now;
        if ((packet.flags & ACK) == 0) return;
        // Casting differences to int keeps them right across the 32-bit wrap: serverAck
        // 0xFFFFFFF0, serverNext 0x10 gives 32 bytes in flight, and ack 0x05 gives 21, which is
        // accepted.
        int bytesInFlight = (int) (session.serverNext - session.serverAck);
        int acknowledged = (int) (packet.acknowledgment - session.serverAck);
        if (acknowledged < 0 || acknowledged > bytesInFlight) {
            acknowledge(session);
            return;
        }
        session.serverAck = packet.acknowledgment;
        session.remoteWindow = packet.window;
        // Segments whose end is at or before the acknowledgment are retired and their bytes
        // zeroed.
        session.pending.removeIf(segment -> {
            if ((int) (packet.acknowledgment - segment.end) < 0) return false;
            Arrays.fill(segment.packet, (byte) 0);
            return true;
        });
        // Our FIN has been acknowledged with nothing outstanding, so the connection is finished.
        if (session.finSent && session.pending.isEmpty()) {
            sessions.remove(key);
            return;
        }
        boolean carriesInput = packet.payload.length > 0 || (packet.flags & FIN) != 0;
        if (carriesInput) {
            // Only in-order data is taken, up to 131,074 buffered bytes (two framed 65,535-byte
            // messages) and not after FIN; anything else only gets a repeated ACK.
            if (packet.sequence == session.clientNext
                    && session.input.size() + packet.payload.length <= 131_074
                    && !session.readClosed) {
                session.input.write(packet.payload, 0, packet.payload.length);
                session.clientNext = PacketCodec.add(session.clientNext, packet.payload.length);
                if ((packet.flags & FIN) != 0) {
                    // FIN takes one sequence number.
                    session.clientNext = PacketCodec.add(session.clientNext, 1);
                    session.readClosed = true;
                }
                acknowledge(session);
                readQuestions(key, session);
            } else {
                acknowledge(session);
                return;
            }
        }
        flush(session, now);
    }

    private void readQuestions(String key, Session session) {
        byte[] buffered = session.input.toByteArray();
        int offset = 0;
        while (buffered.length - offset >= 2) {
            int length = DnsMessage.u16(buffered, offset);
            // A 12-byte header plus the shortest question (root name, type, class) is 17 bytes, so
            // shorter lengths end the session.
            if (length < 17) {
                reset(session);
                sessions.remove(key);
                return;
            }
            // A partial message waits for more data; the remainder is kept below.
            if (buffered.length - offset - 2 < length) break;
            // More than 16 unanswered queries end the session.
            if (++session.inFlight > 16) {
                reset(session);
                sessions.remove(key);
                return;
            }
            byte[] query = Arrays.copyOfRange(buffered, offset + 2, offset + 2 + length);
            if (!DnsMessage.validQuery(query)) {
                reset(session);
                sessions.remove(key);
                return;
            }
            exchange.resolve(query, response -> respond(key, session, response));
            offset += 2 + length;
        }
        session.input.reset();
        session.input.write(buffered, offset, buffered.length - offset);
        Arrays.fill(buffered, (byte) 0);
    }

    private synchronized void respond(String key, Session session, byte[] response) {
        // Answers for a removed or replaced session are dropped.
        if (sessions.get(key) != session) return;
        session.inFlight--;
        // Queued answers may total at most 262,144 bytes per session.
        if (response.length < 12 || response.length > 65_535
                || session.queuedBytes + response.length > 262_144) {
            reset(session);
            sessions.remove(key);
            return;
        }
        byte[] framed = new byte[response.length + 2];
        DnsMessage.put16(framed, 0, response.length);
        System.arraycopy(response, 0, framed, 2, response.length);
        session.queued.add(framed);
        session.queuedBytes += framed.length;
        flush(session, clock.getAsLong());
    }

    private void flush(Session session, long now) {
        while (!session.queued.isEmpty()) {
            int bytesInFlight = (int) (session.serverNext - session.serverAck);
            // Example: window 2,000 with 500 in flight and a 3,000-byte framed answer sends 1,200
            // bytes, then 300, then stops.
            int window = session.remoteWindow - bytesInFlight;
            if (window <= 0) break;
            byte[] front = session.queued.peek();
            int chunkLength = Math.min(1200,
                    Math.min(window, front.length - session.queueOffset));
            byte[] chunk = Arrays.copyOfRange(front,
                    session.queueOffset, session.queueOffset + chunkLength);
            session.queueOffset += chunkLength;
            session.queuedBytes -= chunkLength;
            if (session.queueOffset == front.length) {
                session.queued.remove();
                Arrays.fill(front, (byte) 0);
                session.queueOffset = 0;
            }
            send(session, PSH | ACK, chunk, now);
            Arrays.fill(chunk, (byte) 0);
        }
        // FIN goes out once the client closed, no query is unanswered and the queue is empty.
        if (session.readClosed && !session.finSent
                && session.inFlight == 0 && session.queued.isEmpty()) {
            session.finSent = true;
            send(session, FIN | ACK, EMPTY, now);
        }
    }

    private void send(Session session, int flags, byte[] payload, long now) {
        byte[] packet = PacketCodec.tcpReply(session.template,
                session.serverNext, session.clientNext, flags, payload);
        session.serverNext = PacketCodec.add(
                session.serverNext,
                payload.length + ((flags & (SYN | FIN)) != 0 ? 1 : 0));
        // end is the sequence after this segment; the consumer gets a copy so the retained bytes
        // stay intact for retransmission.
        session.pending.add(new Segment(packet, session.serverNext, now));
        output.accept(packet.clone());
    }

    /**
     * Bare ACKs are not tracked for retransmission.
     */
    private void acknowledge(Session session) {
        output.accept(PacketCodec.tcpReply(session.template,
                session.serverNext, session.clientNext, ACK, EMPTY));
    }

    private void reset(Session session) {
        // An open session is reset from our next sequence, acknowledging what the client sent.
        output.accept(PacketCodec.tcpReply(session.template,
                session.serverNext, session.clientNext, RST | ACK, EMPTY));
    }

    /**
     * Follows TCP reset rules: with ACK, the reset uses that acknowledgment as its sequence;
     * without, it acknowledges the segment, counting the SYN as one.
     */
    private void reset(PacketCodec.Packet packet) {
        if ((packet.flags & ACK) != 0) {
            output.accept(PacketCodec.tcpReply(packet,
                    packet.acknowledgment, 0, RST, EMPTY));
        } else {
            output.accept(PacketCodec.tcpReply(packet,
                    0, PacketCodec.add(packet.sequence, packet.payload.length + 1),
                    RST | ACK, EMPTY));
        }
    }

    public synchronized void tick(long now) {
        Iterator<Session> sessionIterator = sessions.values().iterator();
        while (sessionIterator.hasNext()) {
            Session session = sessionIterator.next();
            // Sessions idle for over 30 s are dropped without a reset.
            if (now - session.lastSeen > 30_000) {
                sessionIterator.remove();
                continue;
            }
            for (Segment segment : session.pending) {
                // Backoff is 1, 2, 4, 8, 8 s from the last send; a fifth timeout resets the
                // session, about 23 s after the first send.
                long timeout = 1_000L << Math.min(segment.retries, 3);
                if (now - segment.sentAt < timeout) continue;
                if (++segment.retries > 4) {
                    reset(session);
                    sessionIterator.remove();
                    break;
                }
                segment.sentAt = now;
                output.accept(segment.packet.clone());
            }
        }
    }

    /**
     * Drops every session without sending resets.
     */
    public synchronized void clear() {
        sessions.clear();
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    /** Milliseconds to the nearest timer deadline, or -1 when there is none. */
    public synchronized long nextTickDelay(long now) {
        if (sessions.isEmpty()) return -1;
        long soonest = Long.MAX_VALUE;
        for (Session session : sessions.values()) {
            // 30,001 because tick expires only when idle time exceeds 30,000 ms.
            soonest = Math.min(soonest, session.lastSeen + 30_001 - now);
            for (Segment segment : session.pending) {
                soonest = Math.min(soonest,
                        segment.sentAt + (1_000L << Math.min(segment.retries, 3)) - now);
            }
        }
        return Math.max(0, soonest);
    }

    private static final class Session {
        final PacketCodec.Packet template;
        final long clientStart;
        final long serverStart;
        /**
         * reset zeroes the old buffer contents before discarding them.
         */
        final ByteArrayOutputStream input = new ByteArrayOutputStream() {
            @Override public synchronized void reset() {
                Arrays.fill(buf, (byte) 0);
                super.reset();
            }
        };
        final ArrayDeque<byte[]> queued = new ArrayDeque<>();
        final List<Segment> pending = new ArrayList<>();
        /**
         * clientNext is the next client sequence expected; serverAck the oldest unacknowledged and
         * serverNext the next sequence we send.
         */
        long clientNext;
        long serverAck;
        long serverNext;
        long lastSeen;
        int remoteWindow;
        int inFlight;
        int queuedBytes;
        int queueOffset;
        boolean readClosed;
        boolean finSent;

        Session(PacketCodec.Packet syn, long serverStart, long now) {
            template = syn;
            clientStart = syn.sequence;
            this.serverStart = serverStart;
            clientNext = PacketCodec.add(syn.sequence, 1);
            serverAck = serverStart;
            serverNext = serverStart;
            lastSeen = now;
            remoteWindow = syn.window;
        }
    }

    private static final class Segment {
        final byte[] packet;
        final long end;
        long sentAt;
        int retries;

        Segment(byte[] packet, long end, long sentAt) {
            this.packet = packet;
            this.end = end;
            this.sentAt = sentAt;
        }
    }
}
