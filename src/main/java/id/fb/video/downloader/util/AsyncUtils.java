package id.fb.video.downloader.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncUtils {

    private static final ExecutorService WAITERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncUtils-wait");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the runnable on the main thread once the task has ended (completed, failed or
     * cancelled), or once the timeout has passed while it still runs. A timeout of 0 waits without
     * limit; a null unit means seconds. A null task runs the runnable at once.
     */
    public static void onTaskTermination(Future future, int timeout, TimeUnit unit, Runnable runnable) {
        if (future == null || future.isDone()) {
            onMainThread(runnable);
            return;
        }
        WAITERS.execute(() -> {
            try {
                if (timeout > 0) {
                    future.get(timeout, unit != null ? unit : TimeUnit.SECONDS);
                } else {
                    future.get();
                }
            } catch (InterruptedException e) {
                return;
            } catch (ExecutionException | CancellationException | TimeoutException ignore) {
                // ended with an error, cancelled or still running: the runnable goes on all the same
            }
            onMainThread(runnable);
        });
    }

    /**
     * Posts the runnable to the main thread's queue.
     */
    public static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
