/*
 * Runs background maintenance over a physical, non-VPN network. initialize saves a one-time
 * installation identity, and run reports it once, then every six hours or when forced fetches a
 * policy revision, checks it with the EC key in the assets and stores the result. run does nothing
 * and returns true until initialize has saved the identity, and returns false whenever a step is
 * left for a later attempt. Both methods synchronize on the class, so they never overlap.
 */
package app.velterix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.velterix.core.PolicyRevision;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class Maintenance {
  static final long INTERVAL = TimeUnit.HOURS.toMillis(6);

  private Maintenance() {}

  static SharedPreferences state(Context context) {
    return context.getSharedPreferences("maintenance", Context.MODE_PRIVATE);
  }

  /**
   * Scores each non-VPN internet network, 100 for validated plus 10 for Wi-Fi, so validated
   * cellular at 100 beats unvalidated Wi-Fi at 10; ties keep the first found, and null means none
   * qualified.
   */
  static Network physicalNetwork(Context context) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    Network selected = null;
    int bestScore = -1;
    for (Network candidate : manager.getAllNetworks()) {
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
      if (capabilities == null
          || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue;
      int score = (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 100 : 0)
          + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 10 : 0);
      if (score > bestScore) {
        selected = candidate;
        bestScore = score;
      }
    }
    return selected;
  }

  static synchronized void initialize(Context context) throws Exception {
    SharedPreferences state = state(context);
    // The identity is created once and never replaced.
    if (state.contains("installation_id")) return;
    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // Equal install and update times mean no update since installation, recorded as new.
    String kind = packageInfo.firstInstallTime == packageInfo.lastUpdateTime ? "new" : "existing";
    // commit is synchronous so a failed write is seen; both keys are then removed so the next call
    // starts over.
    if (!state.edit()
        .putString("installation_id", UUID.randomUUID().toString())
        .putString("installation_kind", kind)
        .commit()) {
      state.edit().remove("installation_id").remove("installation_kind").apply();
      throw new IOException("Cannot save installation state");
    }
  }

  static boolean run(Context context) {
    return run(context, false);
  }

  static synchronized boolean run(Context context, boolean forceRevision) {
    SharedPreferences state = state(context);
    // Before initialize there is nothing to report, and true tells the caller the run is finished.
    if (!state.contains("installation_id")) return true;
    Network network = physicalNetwork(context);
    // false asks for a later retry when no physical network exists or the thread was interrupted.
    if (network == null || Thread.currentThread().isInterrupted()) return false;
    boolean complete = true;
    try (AuthorizationTransport transport = new AuthorizationTransport(network.getSocketFactory())) {
      // The reported flag is written only after the server call succeeds, so a failure repeats the
      // report on the next run.
      if (!state.getBoolean("installation_reported", false)) {
        try {
          transport.reportInstallation(state.getString("installation_id", "") + "\n"
              + state.getString("installation_kind", "existing") + "\n");
          complete = state.edit()
              .putBoolean("installation_reported", true)
              .commit();
        } catch (IOException error) {
          complete = false;
        }
      }
      long now = System.currentTimeMillis();
      long lastCheck = state.getLong("revision_checked_at", 0);
      // now < lastCheck covers a clock moved back; otherwise a check 6 hours old or more runs and
      // a 5-hour-old one does not unless forced.
      if (forceRevision || now < lastCheck || now - lastCheck >= INTERVAL) {
        try (InputStream input = context.getAssets().open("verification-key.der")) {
          ByteArrayOutputStream key = new ByteArrayOutputStream();
          byte[] buffer = new byte[256];
          for (int read; (read = input.read(buffer)) != -1;) {
            // The key is capped at 512 bytes; a larger asset fails the revision check.
            if (key.size() + read > 512) throw new IOException("Invalid verification key size");
            key.write(buffer, 0, read);
          }
          PublicKey verificationKey = KeyFactory.getInstance("EC")
              .generatePublic(new X509EncodedKeySpec(key.toByteArray()));
          PolicyVersionState versions = new PolicyVersionState(context);
          // The fetched revision is verified with the key, the current time in seconds and the
          // stored versions, and the result replaces them.
          versions.save(PolicyRevision.verify(transport.revision(), verificationKey,
              System.currentTimeMillis() / 1000, versions.load()));
          // The check time is saved only after the revision was stored, so a failure retries on
          // the next run; the trailing && keeps an earlier report failure.
          complete = state.edit().putLong("revision_checked_at", System.currentTimeMillis())
              .commit() && complete;
        } catch (Exception ignored) {
          // A failed revision check leaves the run incomplete.
          complete = false;
        }
      }
      return complete;
    }
  }
}
