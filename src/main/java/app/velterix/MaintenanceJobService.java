/*
 * Runs maintenance work through JobScheduler. firstLaunch does an initial run on a shared
 * background thread, registers a persisted periodic job, and falls back to a one-off retry job
 * when that run fails or throws. onStartJob hands each job to a per-instance worker thread and
 * posts the outcome back to the main thread. There the active map decides whether the run is still
 * current before jobFinished is called. A failed periodic run queues the retry job, while a failed
 * retry run asks JobScheduler to reschedule it with exponential backoff.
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

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MaintenanceJobService extends JobService {
    static final int PERIODIC = 601;
    static final int RETRY = 602;
    /**
     * Shared single thread, so overlapping firstLaunch calls run their initialize, schedule and
     * run sequences one after another.
     */
    private static final ExecutorService launches = Executors.newSingleThreadExecutor();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps job id to the parameters of the run in progress. Completion finishes a job only while
     * its exact params are still mapped, so a stopped or destroyed run never reaches jobFinished.
     */
    private final ConcurrentHashMap<Integer, JobParameters> active = new ConcurrentHashMap<>();

    static void firstLaunch(Context context) {
        Context appContext = context.getApplicationContext();
        launches.execute(() -> {
            try {
                Maintenance.initialize(appContext);
                // Runs after initialize because schedule returns early unless the state already
                // holds "installation_id".
                schedule(appContext);
                if (!Maintenance.run(appContext)) retry(appContext);
            } catch (Exception e) {
                retry(appContext);
            }
        });
    }

    static void schedule(Context context) {
        if (!Maintenance.state(context).contains("installation_id")) return;
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // An existing periodic job is kept as it is rather than replaced, so its timing is not
        // reset.
        if (jobs.getPendingJob(PERIODIC) != null) return;
        JobInfo job = new JobInfo.Builder(PERIODIC, new ComponentName(context, MaintenanceJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(Maintenance.INTERVAL, 15 * 60 * 1_000L)
                .build();
        jobs.schedule(job);
    }

    private static void retry(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (jobs.getPendingJob(RETRY) != null) return;
        JobInfo job = new JobInfo.Builder(RETRY, new ComponentName(context, MaintenanceJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(30_000L)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        jobs.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        active.put(params.getJobId(), params);
        worker.execute(() -> {
            boolean success;
            try {
                success = Maintenance.run(this, params.getJobId() == PERIODIC);
            } catch (RuntimeException e) {
                success = false;
            }
            boolean finalSuccess = success;
            main.post(() -> {
                // The two-argument remove succeeds only if this same params object is still
                // mapped. It fails after onStopJob or onDestroy, which makes the late result a
                // no-op.
                if (!active.remove(params.getJobId(), params)) return;
                if (!finalSuccess && params.getJobId() == PERIODIC) retry(this);
                // A failed periodic run gives retry scheduled plus jobFinished(false). A failed
                // retry run gives jobFinished(true), so backoff applies. Any success gives false.
                jobFinished(params, !finalSuccess && params.getJobId() == RETRY);
            });
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        active.remove(params.getJobId(), params);
        // Returning true asks for a reschedule. The worker may still finish, but its result is
        // dropped by the remove check above.
        return true;
    }

    @Override
    public void onDestroy() {
        active.clear();
        worker.shutdownNow();
        super.onDestroy();
    }
}
