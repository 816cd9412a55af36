package app.velterix;

import static app.velterix.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.view.View;

import app.velterix.stubs.Loopback;
import app.velterix.stubs.PackageHost;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences updates = UpdateManager.state(application);
    private Loopback loopback;

    @Before public void up() throws Exception {
        loopback = StandIns.up(application);
        PackageHost.signInstalledApp(application);
    }

    @After public void down() throws Exception {
        loopback.close();
    }

    /**
     * Setting up the activity is enough for the update to be fetched; this waits until the message
     * reads ready.
     */
    private MainActivity ready() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String ready = activity.getString(R.string.update_ready);
        StandIns.await(() -> ready.equals(text(activity, R.id.update_message)));
        return activity;
    }

    @Test public void resumeDownloadsAndReadiesTheUpdate() throws Exception {
        MainActivity activity = ready();
        assertEquals(16, updates.getInt("available_version", 0));
        assertEquals("ready", updates.getString(UpdateManager.STATUS, ""));
        assertTrue(UpdateManager.ready(application));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_card).getVisibility());
    }

    @Test public void installsThroughASessionAndItsConfirmation() throws Exception {
        MainActivity activity = ready();
        // Without permission to install packages, the first press only shows the permission
        // dialog.
        activity.findViewById(R.id.update_button).performClick();
        assertEquals(activity.getString(R.string.update_permission_title),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With permission granted, the same press opens an installer session and saves its id.
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.findViewById(R.id.update_button).performClick();
        StandIns.await(() -> "installing".equals(updates.getString(UpdateManager.STATUS, "")));
        int session = updates.getInt("session_id", -1);
        assertNotNull(application.getPackageManager().getPackageInstaller().getSessionInfo(session));
        Intent confirmation = new Intent("confirm");
        // When the installer asks for user action, the app returns to ready and starts exactly the
        // confirmation intent it was given.
        application.sendBroadcast(result(session, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmation));
        StandIns.await(() -> "ready".equals(updates.getString(UpdateManager.STATUS, "")));
        assertSame(confirmation, shadowOf(activity).getNextStartedActivity());
        // A failure result clears the session id and the held confirmation, but the downloaded
        // update stays ready for another try.
        application.sendBroadcast(result(session, PackageInstaller.STATUS_FAILURE));
        StandIns.await(() -> !updates.contains("session_id"));
        assertNull(UpdateManager.confirmation);
        assertTrue(UpdateManager.ready(application));
    }

    private Intent result(int session, int status) {
        // Shaped like the status broadcast the package installer sends to UpdateInstallReceiver,
        // with session id and status extras.
        return new Intent(application, UpdateInstallReceiver.class).setAction(UpdateInstallReceiver.ACTION)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test public void changedApkFails() throws Exception {
        loopback.policy.corrupt = true;
        assertFalse(UpdateManager.run(application, true, false));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("failed", updates.getString(UpdateManager.STATUS, ""));
        assertEquals(activity.getString(R.string.update_unavailable), text(activity, R.id.update_message));
    }

    @Test public void currentVersionIsNotAvailable() throws Exception {
        // With the 0.5.8 package served, the run succeeds and records when it checked, but marks
        // nothing available.
        loopback.policy.release = Paths.get("stubs/update/Forbidden-Pass-0.5.8-release.apk");
        assertTrue(UpdateManager.run(application, true, false));
        assertTrue(updates.contains("checked_at"));
        assertFalse(updates.contains("available_version"));
    }

    @Test public void backgroundCheckWithoutAutomaticUpdatesOnlyRecords() throws Exception {
        // With automatic updates off, a run records version 16 as available and downloads nothing.
        updates.edit().putBoolean(UpdateManager.AUTO, false).commit();
        assertTrue(UpdateManager.run(application, true, false));
        assertEquals(16, updates.getInt("available_version", 0));
        assertEquals("available", updates.getString(UpdateManager.STATUS, ""));
        assertFalse(UpdateManager.apk(application).exists());
    }
}
