/*
 * Tests DomainAuthorizer with a policy stub that signs each decision, a controllable elapsed clock
 * and an in-memory version store. The tests cover caching, refetching when the stored version
 * rises, expiry, backing off after a failure, and refusal after close.
 */
package app.velterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.velterix.core.DomainAuthorizer;
import app.velterix.stubs.PolicyService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DomainAuthorizerTest {
    private final PolicyService policy = new PolicyService();
    /**
     * asked records each name the transport is called with; failing makes the transport throw.
     */
    private final List<String> asked = new ArrayList<>();
    private boolean failing;
    /**
     * millis drives the authorizer's elapsed clock; stored is what the version store holds.
     */
    private long millis, stored;

    /** The policy service's stand-in answers; its bypass list holds bypass.example. */
    private final DomainAuthorizer authorizer = new DomainAuthorizer(SignedDocumentTest.KEY, name -> {
        asked.add(name);
        if (failing) throw new IOException("Unreachable");
        // The signed decision is the name, then 1 or 0 for bypass, each ending in a newline.
        String decision = name + "\n" + (policy.bypass.contains(name) ? 1 : 0) + "\n";
        try {
            return policy.sign(2, policy.revision, 600, decision.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }, new DomainAuthorizer.Clock() {
        @Override public long epochSeconds() {
            return System.currentTimeMillis() / 1000;
        }

        @Override public long elapsedMillis() {
            return millis;
        }
    }, new DomainAuthorizer.VersionStore() {
        @Override public long load() {
            return stored;
        }

        @Override public void save(long version) {
            stored = version;
        }
    });

    public DomainAuthorizerTest() throws Exception {
        policy.bypass.add("bypass.example");
    }

    @Test public void decisionsAreCachedUntilTheFloorRises() throws Exception {
        assertTrue(authorizer.bypasses("bypass.example"));
        assertFalse(authorizer.bypasses("other.example"));
        // The repeated name is served from the cache, so only two names reach the transport.
        assertTrue(authorizer.bypasses("bypass.example"));
        assertEquals(List.of("bypass.example", "other.example"), asked);
        // Accepting a signed decision stored its version, 2, as the floor.
        assertEquals(2, stored);
        // Raising the stored floor and the signing revision to 3 makes the cached decision stale,
        // so the next call fetches again.
        stored = policy.revision = 3;
        assertTrue(authorizer.bypasses("bypass.example"));
        assertEquals(3, asked.size());
        // After 600,000 ms of elapsed time purgeExpired leaves nothing cached, and -1 means no
        // cleanup is due.
        millis += 600_000;
        authorizer.purgeExpired();
        assertEquals(-1, authorizer.nextCleanupDelay());
    }

    @Test public void failuresBackOffAndCloseRefuses() throws Exception {
        failing = true;
        assertThrows(IOException.class, () -> authorizer.bypasses("bypass.example"));
        failing = false;
        // Right after the failure the name is refused without asking the transport, which is still
        // called only once.
        assertThrows(IOException.class, () -> authorizer.bypasses("bypass.example"));
        assertEquals(1, asked.size());
        // After 5,000 ms the backoff has passed and the transport answers again.
        millis += 5_000;
        assertTrue(authorizer.bypasses("bypass.example"));
        authorizer.close();
        // Once closed, the authorizer refuses every question.
        assertThrows(IOException.class, () -> authorizer.bypasses("bypass.example"));
    }
}
