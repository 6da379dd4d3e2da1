/*
 * Fetches the Huawei ODID synchronously for a caller that cannot wait on an HMS Task directly. It
 * wraps a callable that polls the task in a FutureTask, runs it on a private single-thread
 * executor, and waits with a timeout. The outcome is cached in a field under the object's monitor.
 * A failure is cached as the constant NONE, so after one failed call later calls return NONE
 * without contacting HMS again.
 */
package ru.pelraro.mrgservice.internal.identifier.huawei;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mrgservice.MRGSLog;

class OdidFetcher {

    private static final String TAG = OdidFetcher.class.getSimpleName();

    private static final String NONE = "00000000-0000-0000-0000-000000000000";


    /**
     * Null only before the first completed call.
     */
    private String odid = null;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();


    /**
     * Synchronized so that concurrent callers wait for the single in-flight fetch and then read
     * the cached value.
     */
    public synchronized String fetchOdidSync(final Context context) {
        if (odid != null) {
            return odid;
        }

        try {
            final Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();
            return this.odid = fetchOdid(task);
        } catch (Throwable e) {
            MRGSLog.vp(TAG + " getAdvertisingIdInfo odid failed: " + e);
            return this.odid = NONE;
        }

    }

    private String fetchOdid(final Task<OdidResult> task)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Wrapping the callable in a FutureTask allows a bounded get and a later cancel.
        final FutureTask<OdidResult> futureTask = new FutureTask<OdidResult>(new TaskExecutor(task));
        this.executorService.submit(futureTask);
        // Blocks the caller for at most 10 seconds, then cancels the polling task and shuts down the
        // executor, which serves this single fetch. A timeout or a null result is caught in
        // fetchOdidSync and becomes NONE.
        try {
            return futureTask.get(10, TimeUnit.SECONDS).getId();
        } finally {
            // The interrupt from cancel(true) breaks the polling loop out of its sleep.
            futureTask.cancel(true);
            this.executorService.shutdown();
        }
    }

    /**
     * Checks completion every 500 ms, so about twenty checks fit in the ten-second wait.
     */
    private static class TaskExecutor implements Callable<OdidResult> {

        final Task<OdidResult> task;

        TaskExecutor(final Task<OdidResult> task) {
            this.task = task;
        }

        // Polls the HMS task until it completes
        @Override
        public OdidResult call() throws Exception {
            while (true) {
                if (task.isComplete()) {
                    return task.getResult();
                } else {
                    Thread.sleep(500);
                }
            }
        }
    }
}
