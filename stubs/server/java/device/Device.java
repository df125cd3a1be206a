package device;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import conversionserver.ConversionServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device's OS under Robolectric, for the start and the tests: it runs each
 * service the app starts, fires the app's alarms and jobs when they are due on a clock it moves
 * forward, and delivers the app's broadcasts (Robolectric's main looper). Nothing else.
 */
public final class Device {
    /**
     * When each pending job is due, on the elapsed-realtime clock, counted from when it was seen.
     */
    private static final Map<Integer, Long> sJobsDue = new HashMap<>();

    private Device() {
    }

    /**
     * Alarms fire from the main looper as the clock passes them, and AsyncTasks run where they
     * are started, so a job has finished when onStartJob returns.
     */
    public static void setUp() {
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sJobsDue.clear();
        // Robolectric registers the manifest's receivers at priority 0; the OS runs an ordered
        // broadcast by the priority each declares, so a visible screen's receiver comes first.
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            Intent intent = new Intent(wrapper.getIntentFilter().getAction(0)).setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER)) {
                if (info.activityInfo.name.equals(wrapper.getBroadcastReceiver().getClass().getName())) {
                    wrapper.getIntentFilter().setPriority(info.filter.getPriority());
                }
            }
        }
    }

    /**
     * Does what the OS would do until nothing is left to run within aheadMillis from now.
     */
    public static void run(long aheadMillis) {
        Application app = RuntimeEnvironment.getApplication();
        long end = SystemClock.elapsedRealtime() + aheadMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                runService(service);
                continue;
            }
            JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            long now = SystemClock.elapsedRealtime();
            long next = Long.MAX_VALUE;
            JobInfo dueJob = null;
            for (JobInfo job : jobScheduler.getAllPendingJobs()) {
                Long due = sJobsDue.get(job.getId());
                if (due == null) {
                    due = now + job.getMinLatencyMillis();
                    sJobsDue.put(job.getId(), due);
                }
                if (due <= now) {
                    dueJob = job;
                }
                next = Math.min(next, due);
            }
            if (dueJob != null) {
                runJob(jobScheduler, dueJob);
                continue;
            }
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
            if (alarm != null) {
                next = Math.min(next, alarm.getTriggerAtMs());
            }
            if (next > end) {
                return;
            }
            // A real server converts while the device waits, so the clock moves on only once it has.
            awaitServer();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, next - now)));
        }
    }

    /**
     * Runs one started service: an IntentService handles its intent here, on the caller's thread.
     */
    public static void runService(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends IntentService> controller =
                    Robolectric.buildService(serviceClass.asSubclass(IntentService.class), intent).create();
            Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void runJob(JobScheduler jobScheduler, JobInfo job) {
        try {
            Class<?> serviceClass = Class.forName(job.getService().getClassName());
            JobService jobService = Robolectric.buildService(serviceClass.asSubclass(JobService.class)).create().get();
            jobService.onStartJob(null);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(jobService).getIsJobFinished() && !shadowOf(jobService).getIsRescheduleNeeded()) {
                jobScheduler.cancel(job.getId());
                sJobsDue.remove(job.getId());
            } else {
                sJobsDue.put(job.getId(), SystemClock.elapsedRealtime() + job.getInitialBackoffMillis());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void awaitServer() {
        if (ConversionServer.worker() != null && !ConversionServer.worker().isShutdown()) {
            try {
                ConversionServer.worker().submit(() -> null).get(2, TimeUnit.MINUTES);
            } catch (Exception e) {
                // A worker held by a test stays busy: the clock moves on regardless.
            }
        }
    }
}
