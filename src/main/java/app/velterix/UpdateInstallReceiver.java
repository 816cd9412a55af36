/*
 * Handles PackageInstaller status broadcasts for the update session recorded in UpdateManager
 * state, and ignores other actions or sessions. A pending user action stores the confirmation
 * intent and marks the ready version for confirmation. Success hands off to cleanupInstalled. Any
 * other status drops the confirmation and session and returns status to "ready".
 */
package app.velterix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    static final String ACTION = "app.velterix.UPDATE_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The defaults differ (-1 and -2), so a missing extra never matches a missing stored
        // session id.
        if (!ACTION.equals(intent.getAction()) || intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID, -1) !=
                UpdateManager.state(context).getInt("session_id", -2)) {
            return;
        }
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            UpdateManager.confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            UpdateManager.state(context).edit()
                    .putInt("confirmation_version", UpdateManager.state(context).getInt("ready_version", 0))
                    .putString("update_status", "ready")
                    .apply();
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateManager.cleanupInstalled(context);
        } else {
            UpdateManager.confirmation = null;
            UpdateManager.state(context).edit()
                    .putString("update_status", "ready")
                    .remove("session_id")
                    .apply();
        }
    }
}
