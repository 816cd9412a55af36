/*
 * Decides whether a hostname bypasses by asking a remote service, through Transport, for a signed
 * decision about that one name, then caching the verified answer. bypasses and bypassesBytes check
 * the name's form and look up an HMAC fingerprint in an access-ordered cache. On a miss they run,
 * or join, the single fetch for that fingerprint. fetch verifies the SignedDocument, checks that
 * the payload echoes the name, and stores the result. A version floor, loaded from and saved to
 * VersionStore, rejects older decisions and clears the cache when it rises. The cache lock guards
 * the cache, the floor and the closed transition.
 */
package app.velterix.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DomainAuthorizer implements SplitDnsResolver.Policy, AutoCloseable {
    /**
     * Upper bound on cached decisions; fetch evicts least recently used entries beyond it.
     */
    private static final int CACHE_SIZE = 2048;
    /**
     * Cap in seconds on a decision's life, passed to SignedDocument.verify and also bounding how
     * long an entry stays cached.
     */
    private static final long MAX_LIFETIME_SECONDS = 600L;

    /**
     * epochSeconds is compared with signed document times, while elapsedMillis is a separate
     * millisecond clock for cache deadlines and the retry backoff, so entries still lapse if the
     * wall clock jumps.
     */
    public interface Clock {
        long epochSeconds();
        long elapsedMillis();
    }

    public interface Transport {
        /**
         * The default passes the raw name as a US-ASCII string to check; bypassesBytes only calls
         * it with names that canonical has accepted, which are ASCII.
         */
        default byte[] checkBytes(byte[] name) throws IOException {
            return check(new String(name, StandardCharsets.US_ASCII));
        }

        byte[] check(String name) throws IOException;
    }

    /**
     * Persists the version floor; load is reread on each lookup, and save runs before the
     * in-memory floor rises.
     */
    public interface VersionStore {
        long load();

        void save(long version) throws IOException;
    }

    /**
     * acceptedAt and expires are epoch seconds, deadline is in elapsedMillis units, and version is
     * the floor the entry was cached under, so a floor change drops it.
     */
    private static final class Entry {
        final boolean allowed;
        final long version;
        final long expires;
        final long acceptedAt;
        final long deadline;

        Entry(boolean allowed, long version, long expires, long acceptedAt, long deadline) {
            this.allowed = allowed;
            this.version = version;
            this.expires = expires;
            this.acceptedAt = acceptedAt;
            this.deadline = deadline;
        }
    }

    /**
     * Cache key wrapping an HMAC digest, compared by content so that equal digests from separate
     * calls match in map lookups.
     */
    private static final class Fingerprint {
        final byte[] digest;

        Fingerprint(byte[] digest) {
            this.digest = digest;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(digest);
        }

        @Override
        public boolean equals(Object value) {
            return value instanceof Fingerprint
                    && Arrays.equals(digest, ((Fingerprint) value).digest);
        }
    }

    /**
     * Per-instance random HMAC key, so cache and pending keys are digests rather than hostnames;
     * close zeroes it.
     */
    private final byte[] cacheKey = new byte[32];
    /**
     * Access order (third argument true) makes get move an entry to the end, so the iterator's
     * first entry is the least recently used.
     */
    private final Map<Fingerprint, Entry> cache =
            new LinkedHashMap<>(32, 0.75f, true);
    /**
     * One in-flight fetch per fingerprint, shared by concurrent callers asking about the same
     * name.
     */
    private final ConcurrentHashMap<Fingerprint, FutureTask<Boolean>> pending =
            new ConcurrentHashMap<>();
    private final PublicKey key;
    private final Transport transport;
    private final Clock clock;
    private final VersionStore versions;
    /**
     * Lowest accepted document version; read and written only under the cache lock.
     */
    private long minimumVersion;
    /**
     * elapsedMillis value before which cache misses fail fast; set 5 s ahead after a failed fetch.
     */
    private volatile long retryAfter;
    private volatile boolean closed;

    public DomainAuthorizer(
            PublicKey key,
            Transport transport,
            Clock clock,
            VersionStore versions
    ) {
        this.key = key;
        this.transport = transport;
        this.clock = clock;
        this.versions = versions;
        new SecureRandom().nextBytes(cacheKey);
        // Negative stored versions clamp to zero.
        minimumVersion = Math.max(0L, versions.load());
    }

    @Override
    public boolean bypasses(String domain) throws IOException {
        if (domain == null) return false;
        // Any non-ASCII character is rejected before encoding, because getBytes with US_ASCII
        // would substitute a replacement byte rather than fail.
        for (int index = 0; index < domain.length(); index++) {
            if (domain.charAt(index) > 127) return false;
        }
        byte[] name = domain.getBytes(StandardCharsets.US_ASCII);
        try {
            return bypassesBytes(name);
        } finally {
            // The encoded copy is zeroed whatever the outcome.
            Arrays.fill(name, (byte) 0);
        }
    }

    public boolean bypassesBytes(byte[] name) throws IOException {
        // Malformed names are never looked up or sent; they simply do not bypass.
        if (!canonical(name)) return false;
        Fingerprint fingerprint;
        synchronized (cache) {
            if (closed) throw new IOException("Domain authorization closed");
            // Refreshing and purging before the lookup ensures that an entry from an older floor,
            // or one past its time, is not returned.
            refreshVersionFloor();
            purgeExpiredLocked();
            fingerprint = fingerprint(name);
            Entry cached = cache.get(fingerprint);
            if (cached != null) return cached.allowed;
        }
        // During backoff, misses fail fast instead of calling the transport; hits from the cache
        // above are still served.
        if (clock.elapsedMillis() < retryAfter) {
            throw new IOException("Authorization service is reconnecting");
        }
        // The task gets its own copy because bypasses zeroes name after returning; this copy is
        // zeroed in the finally below.
        byte[] privateName = name.clone();
        FutureTask<Boolean> created =
                new FutureTask<>(() -> fetch(privateName, fingerprint));
        boolean owner;
        FutureTask<Boolean> task;
        synchronized (cache) {
            if (closed) {
                Arrays.fill(privateName, (byte) 0);
                throw new IOException("Domain authorization closed");
            }
            // Registration happens under the lock after the closed check, so no task is added once
            // close has set closed. A second caller with the same fingerprint gets the existing
            // task and only waits on it.
            FutureTask<Boolean> existing =
                    pending.putIfAbsent(fingerprint, created);
            task = existing == null ? created : existing;
            owner = existing == null;
        }
        // The owner runs the fetch on its own thread, so task.get below returns at once for it.
        if (owner) {
            created.run();
        }

        try {
            return task.get();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Domain authorization interrupted", error);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // Any fetch failure, including a rejected signature or payload, starts the 5 s
            // backoff, for the owner and for every waiter.
            retryAfter = clock.elapsedMillis() + 5_000L;
            throw new IOException("Domain authorization unavailable", cause);
        } catch (CancellationException error) {
            throw new IOException("Domain authorization cancelled", error);
        } finally {
            Arrays.fill(privateName, (byte) 0);
            if (owner) {
                // The two-argument remove deletes only this caller's task, after it has finished,
                // so a later miss for the same name starts a new fetch.
                pending.remove(fingerprint, created);
            }
        }
    }

    /**
     * Runs inside the owner's FutureTask, so any exception thrown here reaches bypassesBytes as an
     * ExecutionException.
     */
    private boolean fetch(byte[] name, Fingerprint fingerprint) throws IOException {
        byte[] response = null;
        byte[] payload = null;
        try {
            response = transport.checkBytes(name);
            long floor;
            synchronized (cache) {
                // The floor is read under the lock but used outside it, so it is checked again
                // before caching.
                refreshVersionFloor();
                floor = minimumVersion;
            }
            long now = clock.epochSeconds();
            try (SignedDocument document = SignedDocument.verify(
                    response,
                    key,
                    SignedDocument.DOMAIN_DECISION,
                    now,
                    floor,
                    MAX_LIFETIME_SECONDS
            )) {
                payload = document.payload();
                // Example: for name "ab.cd" (5 bytes) the payload must be 8 bytes, "ab.cd\n1\n",
                // with the decision at offset 6.
                int decisionOffset = name.length + 1;
                // Expected payload: "<name>\n<0|1>\n"
                if (payload.length != name.length + 3
                        || payload[name.length] != '\n'
                        || payload[payload.length - 1] != '\n'
                        || (payload[decisionOffset] != '0' && payload[decisionOffset] != '1')) {
                    throw new IOException("Invalid domain decision");
                }
                // The byte-for-byte echo check means a decision signed for one name cannot be
                // cached under another.
                for (int index = 0; index < name.length; index++) {
                    if (payload[index] != name[index]) {
                        throw new IOException("Authorization for a different hostname");
                    }
                }
                boolean allowed = payload[decisionOffset] == '1';
                synchronized (cache) {
                    // close may have run during the network call; nothing is cached after it.
                    if (closed) throw new IOException("Domain authorization closed");
                    refreshVersionFloor();
                    // The floor may have risen since verification, either from the store or from
                    // another fetch.
                    if (document.version < minimumVersion) {
                        throw new IOException("Old authorization revision");
                    }
                    // save runs first: if it throws, the floor stays put and nothing is cached.
                    // Raising the floor clears entries cached under the old one.
                    if (document.version > minimumVersion) {
                        versions.save(document.version);
                        minimumVersion = document.version;
                        cache.clear();
                    }
                    // Example: an expiresAt 900 s after now gives a 600 s cache life, so the
                    // deadline is elapsedMillis plus 600000.
                    long lifetime = document.expiresAt - now;
                    long cacheLifetime = Math.min(MAX_LIFETIME_SECONDS, lifetime);
                    purgeExpiredLocked();
                    cache.put(fingerprint, new Entry(
                            allowed,
                            document.version,
                            document.expiresAt,
                            now,
                            clock.elapsedMillis() + cacheLifetime * 1000L
                    ));
                    // Drops least recently used entries until the size is back at CACHE_SIZE.
                    while (cache.size() > CACHE_SIZE) {
                        cache.remove(cache.keySet().iterator().next());
                    }
                }
                return allowed;
            }
        } finally {
            if (response != null) Arrays.fill(response, (byte) 0);
            if (payload != null) Arrays.fill(payload, (byte) 0);
        }
    }

    /**
     * For scheduled cleanup; the floor is refreshed first so that entries under a superseded
     * version are removed as well.
     */
    public void purgeExpired() {
        synchronized (cache) {
            refreshVersionFloor();
            purgeExpiredLocked();
        }
    }

    /**
     * Returns the milliseconds until the first entry lapses by either clock, at least 1, or -1
     * when the cache is empty. Example: an entry with 30000 ms left to its deadline and 20 s left
     * to expires gives 20000.
     */
    public long nextCleanupDelay() {
        synchronized (cache) {
            purgeExpiredLocked();
            long now = clock.epochSeconds();
            long elapsed = clock.elapsedMillis();
            long earliest = Long.MAX_VALUE;
            for (Entry entry : cache.values()) {
                earliest = Math.min(
                        earliest,
                        Math.min(
                                entry.deadline - elapsed,
                                (entry.expires - now) * 1_000L
                        )
                );
            }
            return cache.isEmpty() ? -1L : Math.max(1L, earliest);
        }
    }

    /**
     * Removes entries cached under another floor, past their signed expiry, whose wall clock now
     * reads more than 300 s before acceptedAt, or past their elapsed-time deadline. The caller
     * holds the cache lock.
     */
    private void purgeExpiredLocked() {
        long now = clock.epochSeconds();
        long elapsed = clock.elapsedMillis();
        cache.values().removeIf(entry ->
                entry.version != minimumVersion
                        || now >= entry.expires
                        || now < entry.acceptedAt - 300L
                        || elapsed >= entry.deadline);
    }

    /**
     * A new Mac is built on each call, and its only caller reads cacheKey while holding the cache
     * lock.
     */
    private Fingerprint fingerprint(byte[] name) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(cacheKey, "HmacSHA256"));
            return new Fingerprint(mac.doFinal(name));
        } catch (GeneralSecurityException error) {
            throw new IOException("Private cache unavailable", error);
        }
    }

    @Override
    public void close() {
        // Marks the authorizer closed and wipes the cache and key under the lock, then cancels
        // pending fetches with interruption. Waiters see a CancellationException, which is
        // reported as an IOException.
        synchronized (cache) {
            closed = true;
            cache.clear();
            Arrays.fill(cacheKey, (byte) 0);
        }
        for (FutureTask<Boolean> task : pending.values()) {
            task.cancel(true);
        }
        pending.clear();
    }

    /**
     * The caller holds the cache lock. Only a higher stored value changes state; a lower one is
     * ignored.
     */
    private void refreshVersionFloor() {
        long loaded = versions.load();
        if (loaded > minimumVersion) {
            minimumVersion = loaded;
            cache.clear();
        }
    }

    /**
     * Accepts 1 to 253 bytes of lowercase a-z, digits, '-' and '_' in dot-separated labels of 1 to
     * 63 bytes, with at least one dot and at least one non-digit. Example: "ex.com" passes;
     * "Ex.com", "com", "a..b", "a.b." and "1.2" fail.
     */
    private static boolean canonical(byte[] name) {
        if (name == null || name.length > 253 || name.length == 0) return false;
        boolean dot = false;
        boolean letter = false;
        int label = 0;
        for (byte unsigned : name) {
            int value = unsigned & 0xff;
            if (value == '.') {
                if (label == 0) return false;
                label = 0;
                dot = true;
                continue;
            }
            if ((value < 'a' || value > 'z') && (value < '0' || value > '9')
                    && value != '-' && value != '_') {
                return false;
            }
            label++;
            if (label > 63) return false;
            // '-' and '_' also count here, since only one non-digit byte is needed, so all-numeric
            // names are rejected.
            if (value < '0' || value > '9') letter = true;
        }
        return dot && letter && label > 0;
    }
}
