/*
 * Checks for a newer build of this app, downloads it, verifies it and can hand it to the system
 * package installer. Requests are queued on one background thread, and `run` also holds a lock, so
 * only one check runs at a time. Progress, throttling times, version records and the user-visible
 * status are kept in a private `SharedPreferences` file. A check cleans up after an installed
 * update, throttles, fetches and verifies a signed manifest through `UpdateTransport`, and saves a
 * version floor. It then reuses or downloads an APK, checks it and moves it to `ready.apk`, and
 * may open an install session.
 */
package app.velterix;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Network;
import android.os.Build;

import app.velterix.core.AppUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

final class UpdateManager {
    /**
     * Preference key for the automatic-updates switch; every read here uses a default of true, so
     * a missing value means automatic updates are on.
     */
    static final String AUTO = "automatic_updates";
    static final String STATUS = "update_status";
    /**
     * Minimum gap between completed checks; forced runs skip it.
     */
    static final long INTERVAL = TimeUnit.HOURS.toMillis(6L);

    /**
     * One thread runs queued requests in order, so a burst of requests turns into sequential
     * checks.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Held for the whole of `run`, so callers that reach `run` directly also wait for a check that
     * is already in progress.
     */
    private static final ReentrantLock busy = new ReentrantLock();
    /**
     * Cleared just before each install session is committed; volatile so other threads see the
     * write.
     */
    static volatile Intent confirmation;

    private UpdateManager() {
    }

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
    }

    static File directory(Context context) {
        return new File(context.getNoBackupFilesDir(), "updates");
    }

    static File apk(Context context) {
        return new File(directory(context), "ready.apk");
    }

    /**
     * The stored default of 0 is never greater than a real version code, so this is false when
     * nothing has been recorded. It is also false when the record is older than the running build
     * or the file is gone.
     */
    static boolean ready(Context context) {
        SharedPreferences preferences = state(context);
        int version = preferences.getInt("ready_version", 0);
        return version > BuildConfig.VERSION_CODE && apk(context).isFile();
    }

    static void request(Context context) {
        request(context, false);
    }

    /**
     * Uses the application context so the queued task holds no shorter-lived context. Scheduling
     * happens on the caller's thread before the check is queued.
     */
    static void request(Context context, boolean force) {
        Context application = context.getApplicationContext();
        UpdateJobService.schedule(application);
        worker.execute(() -> run(application, force, false));
    }

    /**
     * Passes force and userInitiated, so both throttles and the automatic-updates switch are
     * bypassed, and install may run even when automatic updates are off.
     */
    static void installRequested(Context context) {
        Context application = context.getApplicationContext();
        worker.execute(() -> run(application, true, true));
    }

    /**
     * Returns true when a check finished or was skipped because one completed recently. Returns
     * false when interrupted, throttled by a recent attempt, offline, or failing.
     */
    static boolean run(Context context, boolean force, boolean userInitiated) {
        try {
            // Interruptible, so a cancelled caller stops waiting instead of blocking behind a long
            // download.
            busy.lockInterruptibly();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return false;
        }
        SharedPreferences preferences = state(context);
        try {
            long now = System.currentTimeMillis();
            long lastCheck = preferences.getLong("checked_at", 0L);
            long lastAttempt = preferences.getLong("tried_at", 0L);
            // Runs before the throttles so leftovers from an installed update are removed even
            // when no check follows.
            cleanupInstalled(context);
            // The now >= lastCheck test keeps a saved time in the future, for example after the
            // clock moved back, from blocking checks. Example: a check 2 hours ago returns true at
            // once; one 7 hours ago goes on.
            if (!force && now >= lastCheck && now - lastCheck < INTERVAL) return true;
            // Attempts, successful or not, are spaced at least five minutes apart; this skip
            // reports false.
            if (!force && now >= lastAttempt && now - lastAttempt < TimeUnit.MINUTES.toMillis(5L)) return false;
            Network network = Maintenance.physicalNetwork(context);
            if (network == null || Thread.currentThread().isInterrupted()) return false;
            // Saved before any network work so that failing attempts are throttled as well.
            preferences.edit().putLong("tried_at", now).apply();
            try (UpdateTransport transport = new UpdateTransport(network.getSocketFactory())) {
                // The last argument is the larger of the build's version code and the saved floor;
                // with build 40 and floor 42 it is 42.
                AppUpdate update = AppUpdate.verify(transport.manifest(), key(context),
                        System.currentTimeMillis() / 1000L,
                        Math.max(BuildConfig.VERSION_CODE, preferences.getLong("version_floor", 0L)));
                // Committed synchronously, and a failed write is treated as an error, so the floor
                // is on disk before anything else acts on this manifest.
                if (!preferences.edit().putLong("version_floor", update.versionCode).commit()) {
                    throw new IOException("Cannot save update floor");
                }
                // No newer version, or one that needs a newer SDK, counts as a completed check.
                if (update.versionCode <= BuildConfig.VERSION_CODE || update.minSdk > Build.VERSION.SDK_INT) {
                    preferences.edit().putLong("checked_at", System.currentTimeMillis()).apply();
                    return true;
                }
                boolean automatic = preferences.getBoolean(AUTO, true);
                preferences.edit().putInt("available_version", update.versionCode).apply();
                // With automatic updates off, a background check only records that a version is
                // available.
                if (!automatic && !userInitiated) {
                    preferences.edit().putString(STATUS, "available")
                            .putLong("checked_at", System.currentTimeMillis()).apply();
                    return true;
                }
                File directory = directory(context);
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot prepare update storage");
                File ready = apk(context);
                File partial = new File(directory, "download.part");
                // Set when no valid APK is already stored and a fresh download is needed.
                boolean needsDownload = false;
                // An APK kept from an earlier run is reused only if it passes full validation
                // against this manifest; otherwise it is deleted and downloaded again.
                if (ready.isFile()) {
                    try {
                        validateApk(context, update, ready, BuildConfig.VERSION_CODE);
                    } catch (Exception invalid) {
                        if (!ready.delete()) throw new IOException("Cannot replace old APK");
                        needsDownload = true;
                    }
                } else {
                    needsDownload = true;
                }
                if (needsDownload) {
                    preferences.edit().putString(STATUS, "downloading").apply();
                    try {
                        // Downloads into a separate partial file and renames it to `ready.apk`
                        // only after validation. The finally block removes the partial file after
                        // a failure.
                        transport.download(update, partial);
                        validateApk(context, update, partial, BuildConfig.VERSION_CODE);
                        if (!partial.renameTo(ready)) throw new IOException("Cannot publish downloaded APK");
                    } finally {
                        if (partial.exists()) partial.delete();
                    }
                }
                // A last interruption check, so nothing is marked ready after cancellation.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Update interrupted");
                if (!preferences.edit().putInt("ready_version", update.versionCode)
                        .putString(STATUS, "ready").putLong("checked_at", System.currentTimeMillis()).commit()) {
                    throw new IOException("Cannot save ready update");
                }
                // Needs the install-sources permission. A user request always installs. A
                // background run installs only on SDK 31+ with automatic updates on, and only for
                // a version not already attempted or stored as `confirmation_version`.
                if (context.getPackageManager().canRequestPackageInstalls()
                        && (userInitiated || (Build.VERSION.SDK_INT >= 31
                                && preferences.getBoolean(AUTO, true)
                                && preferences.getInt("confirmation_version", 0) != update.versionCode
                                && preferences.getInt("attempted_version", 0) != update.versionCode))) {
                    // Background runs ask for a quiet install; user requests ask for user action.
                    install(context, update, ready, !userInitiated);
                }
                return true;
            }
        } catch (Exception ignored) {
            preferences.edit().putString(STATUS, "failed").apply();
            return false;
        } finally {
            busy.unlock();
        }
    }

    /**
     * Reads the bundled key from assets, rejects anything over 512 bytes, and parses it as an
     * X.509-encoded EC public key.
     */
    static PublicKey key(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("verification-key.der");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[256];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Checked before writing, so the buffer never grows past the limit.
                if (output.size() + read > 512) throw new IOException("Invalid verification key");
                output.write(buffer, 0, read);
            }
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(output.toByteArray()));
        }
    }

    /**
     * Throws on the first mismatch and returns normally only when every check passes. Cheap
     * version and size checks come first, then the full SHA-256, then package metadata and signer.
     */
    static void validateApk(Context context, AppUpdate update, File file, int currentVersion) throws Exception {
        if (update.versionCode <= currentVersion
                || update.minSdk > Build.VERSION.SDK_INT
                || file.length() != update.size) throw new IOException("Wrong APK version or size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Lets a cancelled run stop hashing a large file early.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Update interrupted");
                digest.update(buffer, 0, read);
            }
        }
        // `hex` produces lowercase text and the comparison is exact, so the manifest digest must
        // also be lowercase hex.
        if (!hex(digest.digest()).equals(update.sha256)) throw new IOException("APK checksum mismatch");
        PackageManager packages = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        // The archive must have this app's package name, exactly the manifest's version code, name
        // and minSdk, and must not be debuggable.
        if (archive == null
                || !context.getPackageName().equals(archive.packageName)
                || code(archive) != update.versionCode
                || !update.versionName.equals(archive.versionName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion != update.minSdk
                || (archive.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            throw new IOException("Wrong APK identity");
        }
        Signature[] newSignatures = signatures(archive);
        Signature[] installedSignatures = signatures(installed);
        // Both sides must have exactly one signer with identical certificate bytes, and the
        // certificate's SHA-256 must match the manifest's pin; several signers are rejected.
        if (newSignatures == null || installedSignatures == null
                || newSignatures.length != 1 || installedSignatures.length != 1
                || !Arrays.equals(newSignatures[0].toByteArray(),
                        installedSignatures[0].toByteArray())
                || !hex(MessageDigest.getInstance("SHA-256").digest(newSignatures[0].toByteArray()))
                        .equals(update.certificateSha256)) {
            throw new IOException("Wrong APK signing certificate");
        }
    }

    @SuppressWarnings("deprecation") private static Signature[] signatures(PackageInfo info) {
        // Returns null when signing info is absent, which the caller rejects.
        return Build.VERSION.SDK_INT >= 28
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
    }

    @SuppressWarnings("deprecation") private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Lowercase hex, two characters per byte. Example: bytes 0x0f and 0xa0 give "0fa0"; masking
     * with 0xff turns the byte 0xa0, which is -96 in Java, into 160, and 160 >>> 4 is 10, which
     * gives 'a'.
     */
    static String hex(byte[] value) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] output = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            output[index * 2] = digits[(value[index] & 0xff) >>> 4];
            output[index * 2 + 1] = digits[value[index] & 0x0f];
        }
        return new String(output);
    }

    private static void install(Context context, AppUpdate update, File file, boolean quiet)
            throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Abandons this app's earlier sessions. It returns instead when a session is still active
        // and this version is not the one stored as `confirmation_version`.
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            if (context.getPackageName().equals(session.getAppPackageName())) {
                if (session.isActive()
                        && state(context).getInt("confirmation_version", 0) != update.versionCode) {
                    return;
                }
                installer.abandonSession(session.getSessionId());
            }
        }
        int sessionId;
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(update.size);
        // The user-action setting exists only from SDK 31.
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(quiet
                    ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        sessionId = installer.createSession(params);
        // Stays false until commit succeeds, so the finally block abandons the session whenever an
        // earlier step throws.
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (FileInputStream input = new FileInputStream(file);
                 OutputStream output = session.openWrite("base.apk", 0, update.size)) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Update interrupted");
                    output.write(buffer, 0, read);
                }
                // Flushes the written APK to storage before the session is committed.
                session.fsync(output);
            }
            // Mutable on SDK 31+ so the installer can add its result extras to the broadcast.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id is the request code, so each session gets its own PendingIntent.
            PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(context, UpdateInstallReceiver.class)
                            .setAction("app.velterix.UPDATE_RESULT"),
                    flags);
            // Session id and attempted version are saved synchronously before commit.
            if (!state(context).edit().putInt("session_id", sessionId)
                    .putInt("attempted_version", update.versionCode)
                    .putString(STATUS, "installing").commit()) {
                throw new IOException("Cannot save install session");
            }
            confirmation = null;
            session.commit(result.getIntentSender());
            committed = true;
        } finally {
            if (!committed) installer.abandonSession(sessionId);
        }
    }

    /**
     * Does nothing while a recorded ready or available version is newer than the running build.
     * Otherwise, for example ready 41 on build 41, it deletes the stored files (not subfolders)
     * and clears all update records.
     */
    static void cleanupInstalled(Context context) {
        SharedPreferences preferences = state(context);
        if (Math.max(preferences.getInt("ready_version", 0),
                preferences.getInt("available_version", 0)) > BuildConfig.VERSION_CODE) return;
        File[] files = directory(context).listFiles();
        if (files != null) {
            for (File file : files) if (file.isFile()) file.delete();
        }
        preferences.edit().remove("ready_version").remove("available_version")
                .remove("session_id").remove("confirmation_version")
                .remove("attempted_version").remove(STATUS).apply();
    }
}
