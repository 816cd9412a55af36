/*
 * Stores the minimum accepted policy version in the "authorization" preferences and keeps it from
 * going backward. A static cache and lock share the value across instances. save rejects lower
 * versions and persists higher ones with commit. The cache changes only after the write succeeds.
 */
package app.velterix;

import android.content.Context;
import android.content.SharedPreferences;

import app.velterix.core.DomainAuthorizer;

import java.io.IOException;

final class PolicyVersionState implements DomainAuthorizer.VersionStore {
    private static final Object LOCK = new Object();
    /**
     * -1 means the stored value has not been read yet.
     */
    private static long durableVersion = -1;
    private final SharedPreferences preferences;

    PolicyVersionState(Context context) {
        preferences = context.getSharedPreferences("authorization", Context.MODE_PRIVATE);
    }

    @Override
    public long load() {
        synchronized (LOCK) {
            if (durableVersion < 0) {
                // Negative stored values are clamped to 0.
                durableVersion = Math.max(0, preferences.getLong("minimum_version", 0));
            }
            return durableVersion;
        }
    }

    @Override
    public void save(long version) throws IOException {
        synchronized (LOCK) {
            long current = load();
            // An equal version is accepted without a write.
            if (version < current) throw new IOException("Old policy revision");
            if (version > current) {
                // commit writes synchronously and reports failure, so memory never runs ahead of
                // what is stored.
                if (!preferences.edit().putLong("minimum_version", version).commit()) {
                    throw new IOException("Cannot persist policy revision");
                }
                durableVersion = version;
            }
        }
    }
}
