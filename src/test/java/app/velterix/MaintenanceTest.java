/*
 * Robolectric tests of the maintenance run on first launch. With a loopback policy service, the
 * installation is reported once, the revision is stored, and the periodic job is scheduled.
 * Without that service, the failed run schedules the retry job.
 */
package app.velterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;

import app.velterix.stubs.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = application.getSystemService(JobScheduler.class);

    @Test public void firstLaunchReportsOnceAndStoresTheRevision() throws Exception {
        try (Loopback loopback = StandIns.up(application)) {
            // The loopback service reports revision 5, which the run must store as the policy
            // version floor.
            loopback.policy.revision = 5;
            Robolectric.setupActivity(MainActivity.class);
            SharedPreferences state = Maintenance.state(application);
            // The run happens off the main thread, so the test waits until the check time is
            // stored.
            StandIns.await(() -> state.contains("revision_checked_at"));
            assertNotNull(jobs.getPendingJob(MaintenanceJobService.PERIODIC));
            assertEquals(1, loopback.policy.installations.size());
            // The reported entry begins with the stored installation ID followed by a newline.
            assertTrue(loopback.policy.installations.get(0).startsWith(state.getString("installation_id", "") + "\n"));
            assertEquals(5, new PolicyVersionState(application).load());
            // A second run succeeds without reporting again and leaves no retry job.
            assertTrue(Maintenance.run(application, true));
            assertEquals(1, loopback.policy.installations.size());
            assertNull(jobs.getPendingJob(MaintenanceJobService.RETRY));
        }
    }

    @Test public void failedRunSchedulesTheRetry() throws Exception {
        // No loopback service runs here, so the run fails; the installation ID is still created
        // first.
        Robolectric.setupActivity(MainActivity.class);
        StandIns.await(() -> jobs.getPendingJob(MaintenanceJobService.RETRY) != null);
        assertTrue(Maintenance.state(application).contains("installation_id"));
    }
}
