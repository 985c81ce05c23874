/*
 * Holds a saved download and turns it to and from a JSON string so it can be stored as text.
 * getStateString writes each field under its own key and the String constructor reads them back,
 * so both must keep the same key names. Identity rests on id alone.
 */
package id.fb.video.downloader.model;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

/**
 * A finished download kept on the device. Two entries are the same when their ids are.
 */
public class StoredVideo {

    public String id;
    public VideoType type;
    public String title;
    public String path;
    public String imgUrl;
    public Uri uri;
    public long timestamp;

    public StoredVideo() {
    }

    /**
     * Rebuilds an entry from the text that getStateString made.
     */
    public StoredVideo(String state) {
        try {
            JSONObject json = new JSONObject(state);
            id = json.optString("id", null);
            // A missing type reads as FB_VIDEO. A name that is not a VideoType constant makes
            // valueOf throw IllegalArgumentException, which the catch below does not wrap.
            type = VideoType.valueOf(json.optString("type", VideoType.FB_VIDEO.name()));
            title = json.optString("title", null);
            path = json.optString("path", null);
            imgUrl = json.optString("imgUrl", null);
            String uriString = json.optString("uri", null);
            uri = uriString != null ? Uri.parse(uriString) : null;
            // An absent timestamp reads as 0.
            timestamp = json.optLong("timestamp");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getStateString() {
        try {
            // JSONObject.put with a null value drops the key, so a null field is left out of the
            // text and reads back as null.
            return new JSONObject()
                    .put("id", id)
                    .put("type", type != null ? type.name() : null)
                    .put("title", title)
                    .put("path", path)
                    .put("imgUrl", imgUrl)
                    .put("uri", uri != null ? uri.toString() : null)
                    .put("timestamp", timestamp)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The size of the file on the device, such as "1.25 MB".
     */
    public String getFileDimension() {
        long bytes = path != null ? new File(path).length() : 0;
        // Megabytes with two decimals in the device locale: 1,310,720 bytes gives 1.25. A missing
        // file or a null path gives 0.00.
        return String.format(Locale.getDefault(), "%.2f MB", bytes / 1024f / 1024f);
    }

    @Override
    public boolean equals(Object o) {
        // An entry with a null id equals nothing, not even itself.
        return o instanceof StoredVideo && id != null && id.equals(((StoredVideo) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
