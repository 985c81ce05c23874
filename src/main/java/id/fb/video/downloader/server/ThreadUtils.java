package id.fb.video.downloader.server;

import java.util.concurrent.Future;

public class ThreadUtils {

    /**
     * True while the task exists and has not completed, failed or been cancelled.
     */
    public static boolean isNotDone(Future future) {
        return future != null && !future.isDone();
    }
}
