/*
 * Runs one worker thread that takes entries from a shared downloads list, streams each URL into
 * its file with HttpURLConnection and reports progress to static listeners. Callers go through
 * enqueue, which either adds to the running instance or parks the entry in pending and starts the
 * service; onStartCommand then drains pending. Queue changes, pause waits, the worker hand-over
 * and the completed count happen with the downloads list locked. The list's notifyAll wakes a
 * worker that is paused between reads. Events pass through dispatch, so listeners run on the main
 * thread, and the service stops itself once the list is empty and the worker has exited.
 */
package id.fb.video.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import id.fb.video.downloader.components.DownloadManager;
import id.fb.video.downloader.model.DownloadHolder;
import id.fb.video.downloader.model.StoredVideo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads the queued videos one after another on a background thread. The queue is ordered
 * newest first, as the Downloads screen shows it, and the oldest waiting entry is downloaded
 * next. A failed download stays in the queue with its error until it is restarted or canceled.
 * Listeners get every event on the main thread.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Progress events during a transfer are spaced at least this far apart; other updates come at
     * the start, at the end and on queue changes.
     */
    private static final long UPDATE_INTERVAL_MS = 200;

    /**
     * Set in onCreate; onDestroy clears it only while it still points at this object, so a newer
     * instance is kept.
     */
    private static volatile DownloadService instance;
    /**
     * Copy-on-write lets dispatch iterate on the main thread while listeners are added or removed.
     */
    private static final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    // Downloads enqueued while no service is running, taken over in onStartCommand.
    private static final List<DownloadHolder> pending = new ArrayList<>();

    /**
     * While this is true, the worker waits in waitWhilePaused before each buffer read.
     */
    public volatile boolean paused;
    public volatile boolean downloading;

    private final List<DownloadHolder> downloads = Collections.synchronizedList(new ArrayList<>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread worker;
    private volatile DownloadHolder current;
    /**
     * Reset each time the worker picks an entry. A cancel of that entry, or onDestroy, raises it
     * to end the read loop and drop the file.
     */
    private volatile boolean cancelCurrent;
    /**
     * Downloads finished by this instance, counted into the totals that sendUpdate reports.
     */
    private int completed;
    /**
     * Set when stopSelf is requested or onDestroy runs; from then on enqueue sends new entries
     * through pending and a fresh start.
     */
    private boolean stopping;

    public static DownloadService getInstance() {
        return instance;
    }

    public static void addListener(DownloadListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds the download to the running service, or keeps it until the service started here runs.
     */
    public static void enqueue(Context ctx, DownloadHolder holder) {
        DownloadService service = instance;
        if (service != null && !service.stopping) {
            service.add(Collections.singletonList(holder));
        } else {
            synchronized (pending) {
                pending.add(holder);
            }
            ctx.startService(new Intent(ctx, DownloadService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dispatch(DownloadListener::onServiceStarted);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<DownloadHolder> added;
        synchronized (pending) {
            added = new ArrayList<>(pending);
            pending.clear();
        }
        if (!added.isEmpty())
            add(added);
        // When this start brought nothing and no work remains, the service stops straight away.
        stopIfIdle();
        // The system does not recreate the service after killing it, so queued entries are not
        // restored.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the list, raising cancelCurrent and calling notifyAll under one lock make a
        // paused worker wake, end its read loop and find no next entry.
        synchronized (downloads) {
            stopping = true;
            downloads.clear();
            cancelCurrent = true;
            downloads.notifyAll();
        }
        if (instance == this)
            instance = null;
        dispatch(DownloadListener::onServiceDestroyed);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The list the service works on; lock it while iterating.
     */
    public List<DownloadHolder> getDownloads() {
        return downloads;
    }

    public void pauseOrResumeDownloads() {
        synchronized (downloads) {
            paused = !paused;
            downloads.notifyAll();
        }
    }

    public void cancelCurrentDownloads() {
        List<DownloadHolder> all;
        synchronized (downloads) {
            all = new ArrayList<>(downloads);
        }
        for (DownloadHolder holder : all)
            cancel(holder);
    }

    public void cancel(DownloadHolder holder) {
        synchronized (downloads) {
            // An entry no longer in the list was already canceled or finished, so no event is
            // sent.
            if (!downloads.remove(holder))
                return;
            if (holder == current)
                cancelCurrent = true;
            downloads.notifyAll();
        }
        dispatch(l -> l.onCanceledDownload(holder));
        // Re-sends the running download's progress with the smaller total.
        updateCurrent();
        stopIfIdle();
    }

    /**
     * Clears the error of a failed download so that it is downloaded again.
     */
    public void restart(DownloadHolder holder) {
        synchronized (downloads) {
            // Only failed entries still in the queue qualify; once error is cleared, nextDownload
            // picks the entry again.
            if (holder.error == null || !downloads.contains(holder))
                return;
            holder.error = null;
            holder.info = null;
            holder.downloadedBytes = 0;
            holder.totalBytes = 0;
            // Starts a new worker if the last one exited when only failed entries were left.
            startWorker();
        }
        updateCurrent();
    }

    private void add(List<DownloadHolder> holders) {
        synchronized (downloads) {
            for (DownloadHolder holder : holders)
                downloads.add(0, holder);
            startWorker();
        }
        for (DownloadHolder holder : holders)
            dispatch(l -> l.onAddedDownload(holder));
        updateCurrent();
    }

    // The count of downloads changed: the running one is reported again with the new total.
    private void updateCurrent() {
        DownloadHolder holder = current;
        if (holder != null && !cancelCurrent)
            sendUpdate(holder);
    }

    // Called with the list locked.
    private void startWorker() {
        // work clears worker under this same lock before it exits, so null here means no thread
        // will pick up the new entry.
        if (worker == null) {
            worker = new Thread(this::work, TAG);
            worker.start();
        }
        // Also wakes a worker waiting in waitWhilePaused; notifyAll needs the monitor, which is
        // why the caller must hold the lock.
        downloads.notifyAll();
    }

    private void stopIfIdle() {
        synchronized (downloads) {
            // Failed entries keep the list non-empty, so the service stays up until they are
            // restarted or canceled.
            if (!downloads.isEmpty() || worker != null || stopping)
                return;
            stopping = true;
        }
        stopSelf();
    }

    // Oldest entry without an error, with the list locked.
    private DownloadHolder nextDownload() {
        // Example: [C, B with error, A] returns A; after A finishes and is removed, it returns C.
        for (int i = downloads.size() - 1; i >= 0; i--) {
            if (downloads.get(i).error == null)
                return downloads.get(i);
        }
        return null;
    }

    private void work() {
        while (true) {
            DownloadHolder holder;
            synchronized (downloads) {
                holder = nextDownload();
                if (holder == null) {
                    worker = null;
                    current = null;
                    downloading = false;
                    break;
                }
                current = holder;
                cancelCurrent = false;
                downloading = true;
            }
            download(holder);
        }
        // If an add started a new worker before this runs, worker is non-null and stopIfIdle keeps
        // the service running.
        mainHandler.post(() -> {
            dispatch(DownloadListener::onDownloadsFinish);
            stopIfIdle();
        });
    }

    private void download(DownloadHolder holder) {
        holder.downloadedBytes = 0;
        holder.totalBytes = 0;
        HttpURLConnection connection = null;
        try {
            File parent = holder.file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            connection = (HttpURLConnection) new URL(holder.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            // getContentLength gives -1 when the length is unknown, which also turns off the size
            // check after the loop.
            holder.totalBytes = connection.getContentLength();
            sendUpdate(holder);
            long lastUpdate = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(holder.file)) {
                byte[] buffer = new byte[16384];
                int read;
                // Checking waitWhilePaused before each read lets a pause block and a cancel end
                // the loop between buffers.
                while (waitWhilePaused() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    holder.downloadedBytes += read;
                    if (System.currentTimeMillis() - lastUpdate >= UPDATE_INTERVAL_MS) {
                        lastUpdate = System.currentTimeMillis();
                        sendUpdate(holder);
                    }
                }
            }
            // A short body fails: with 1000000 bytes announced and 600000 read, the reason is
            // 600000 / 1000000 bytes.
            if (!cancelCurrent && holder.totalBytes > 0 && holder.downloadedBytes != holder.totalBytes)
                throw new IOException(holder.downloadedBytes + " / " + holder.totalBytes + " bytes");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Download failed: " + holder.url, e);
            // The partial file is removed on every failure.
            holder.file.delete();
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            synchronized (downloads) {
                // A canceled entry has already left the list, so it gets no error.
                if (!cancelCurrent)
                    holder.error = getString(R.string.dl_failed, reason);
            }
            sendUpdate(holder);
            return;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        synchronized (downloads) {
            // A cancel ends the read loop quietly; the file is dropped here and no completion is
            // reported.
            if (cancelCurrent) {
                holder.file.delete();
                return;
            }
            // The entry is removed and counted before the events, so the totals already include it
            // as completed.
            downloads.remove(holder);
            completed++;
        }
        sendUpdate(holder);
        StoredVideo video = new StoredVideo();
        video.id = holder.video.id;
        video.type = holder.video.type;
        video.title = holder.name;
        video.path = holder.file.getPath();
        video.imgUrl = holder.video.thumbnail;
        video.timestamp = System.currentTimeMillis();
        // Recorded once now without a uri, and again in the scan callback with the uri the media
        // scanner assigns.
        DownloadManager.addDownloadedVideo(this, video);
        // The application context outlives the service, which may be destroyed before the scan
        // returns.
        Context appContext = getApplicationContext();
        MediaScannerConnection.scanFile(appContext, new String[]{video.path}, null, (path, uri) -> {
            video.uri = uri;
            DownloadManager.addDownloadedVideo(appContext, video);
        });
        dispatch(l -> l.onCompletedDownload(holder, video));
    }

    // False once the current download is canceled.
    private boolean waitWhilePaused() {
        synchronized (downloads) {
            // The loop re-checks after every wake-up and ends as soon as the current entry is
            // canceled.
            while (paused && !cancelCurrent) {
                try {
                    downloads.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return !cancelCurrent;
        }
    }

    private void sendUpdate(DownloadHolder holder) {
        float progress = holder.getPercentage();
        int partial, total;
        synchronized (downloads) {
            // Example: 2 completed and 3 queued give total 5 and partial 3. After the last one, 3
            // completed and none queued give min(4, 3) = 3 of 3.
            total = completed + downloads.size();
            partial = Math.min(completed + 1, total);
        }
        dispatch(l -> l.onDownloadsUpdate(progress, partial, total));
    }

    private void dispatch(Event event) {
        Runnable send = () -> {
            for (DownloadListener listener : listeners)
                event.send(listener);
        };
        // On the main thread listeners run at once; from the worker, the batch is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper())
            send.run();
        else
            mainHandler.post(send);
    }

    private interface Event {
        void send(DownloadListener listener);
    }

    public interface DownloadListener {
        void onServiceStarted();

        void onServiceDestroyed();

        void onDownloadsUpdate(float progress, int partial, int total);

        void onDownloadsFinish();

        void onAddedDownload(DownloadHolder holder);

        void onCanceledDownload(DownloadHolder holder);

        void onCompletedDownload(DownloadHolder holder, StoredVideo video);
    }
}
