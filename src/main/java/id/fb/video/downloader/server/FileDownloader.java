/*
 * Copies a URL's body into a file on an AsyncTask, reporting whole percents and then a single
 * error flag. A failed or cancelled run deletes the file at the path, so a file left after success
 * holds the full body.
 */
package id.fb.video.downloader.server;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL to a file on a background task. Progress and completion reach the callback on the
 * main thread.
 */
public class FileDownloader {

    public interface Callback {
        /**
         * Percent of the file written so far, 0 while the size is unknown.
         */
        void onProgress(int percent);

        /**
         * error is true when the download failed or was cancelled.
         */
        void onCompleted(boolean error);
    }

    /**
     * Starts the download and returns its task; task.cancel(true) stops it.
     */
    public static AsyncTask download(String url, String path, Callback callback) {
        // THREAD_POOL_EXECUTOR lets several downloads run at once instead of one after another.
        return new DownloadTask(url, path, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        private final String url;
        private final File file;
        private final Callback callback;

        DownloadTask(String url, String path, Callback callback) {
            this.url = url;
            this.file = new File(path);
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            boolean completed = false;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // A non-2xx answer fails before the file is opened, and finally still deletes any
                // file already at the path.
                if (connection.getResponseCode() / 100 != 2) {
                    return false;
                }
                // getContentLength is -1 when the server sends no length, which keeps percent at
                // 0.
                long total = connection.getContentLength();
                File parent = file.getParentFile();
                if (parent != null) {
                    // Creates missing folders; if that fails, the error surfaces when
                    // FileOutputStream opens the file.
                    parent.mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16 * 1024];
                    long written = 0;
                    int lastPercent = -1;
                    int read;
                    // Cancellation is checked between reads of up to 16 KB.
                    while (!isCancelled() && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        written += read;
                        // For example, 500,000 of 2,000,000 bytes gives 25. Progress is posted
                        // only when the whole percent changes, so there are at most 101 updates.
                        int percent = total > 0 ? (int) (written * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress(percent);
                        }
                    }
                }
                // A run cancelled after its last read still counts as incomplete, and its file is
                // removed.
                completed = !isCancelled();
                return completed;
            } catch (IOException e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // This also covers the early returns and IOException, so no partial file remains.
                if (!completed) {
                    file.delete();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (callback != null) {
                callback.onProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (callback != null) {
                callback.onCompleted(!success);
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // AsyncTask calls this instead of onPostExecute after a cancel, so the callback still
            // hears once, as an error.
            if (callback != null) {
                callback.onCompleted(true);
            }
        }
    }
}
