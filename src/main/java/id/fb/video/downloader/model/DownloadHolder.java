package id.fb.video.downloader.model;

import java.io.File;

/**
 * One queued download: the video, the link it is read from and the file it goes to.
 */
public class DownloadHolder {

    public Video video;
    public String url;
    public String name;
    public File file;
    public String error;
    public String info;
    public long downloadedBytes;
    public long totalBytes;

    public DownloadHolder(Video video, String url, String name, File file) {
        this.video = video;
        this.url = url;
        this.name = name;
        this.file = file;
    }

    /**
     * From 0 to 100; 0 while the total size is unknown.
     */
    public float getPercentage() {
        return totalBytes > 0 ? downloadedBytes * 100f / totalBytes : 0;
    }
}
