/*
 * Runs UpdateManager.run as a persisted periodic job that needs a network, on a worker thread, and
 * reports back on the main thread. active holds the current run's params, so a result arriving
 * after onStopJob or onDestroy is dropped. A failed run asks JobScheduler to reschedule.
 */
package app.velterix;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class UpdateJobService extends JobService {
    static final int JOB_ID = 603;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread: JobService callbacks run there, and completion is
     * posted through main.
     */
    private JobParameters active;
    private Future<?> task;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateJobService.class))
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(UpdateManager.INTERVAL, 15 * 60 * 1_000L)
                .build();
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        active = params;
        task = worker.submit(() -> {
            boolean success = UpdateManager.run(this, true, false);
            main.post(() -> {
                if (active != params) return;
                active = null;
                // An unsuccessful run passes true, requesting a reschedule with backoff.
                jobFinished(params, !success);
            });
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        active = null;
        // cancel(true) interrupts the worker thread; returning true asks for the job to be
        // rescheduled.
        if (task != null) task.cancel(true);
        return true;
    }

    @Override
    public void onDestroy() {
        active = null;
        worker.shutdownNow();
        super.onDestroy();
    }
}
