/*
 * Holds a parsed video entry with its links and thumbnail, stored as a JSON string. getStateString
 * and the String constructor share their key names. saved is not written, so a rebuilt video
 * always has saved false.
 */
package id.fb.video.downloader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video found on the site. Two videos are the same when their ids are.
 */
public class Video {

    public String id;
    public VideoType type;
    public String title;
    public String author;
    public String date;
    public int length;
    public String thumbnail;
    public String imgHQ;
    public String src;
    public String srcHQ;
    public boolean saved;

    public Video() {
    }

    /**
     * Rebuilds a video from the text that getStateString made.
     */
    public Video(String state) {
        try {
            JSONObject json = new JSONObject(state);
            id = json.optString("id", null);
            // A missing type reads as FB_VIDEO. An unknown name makes valueOf throw
            // IllegalArgumentException.
            type = VideoType.valueOf(json.optString("type", VideoType.FB_VIDEO.name()));
            title = json.optString("title", null);
            author = json.optString("author", null);
            date = json.optString("date", null);
            // An absent length reads as 0.
            length = json.optInt("length");
            thumbnail = json.optString("thumbnail", null);
            imgHQ = json.optString("imgHQ", null);
            src = json.optString("src", null);
            srcHQ = json.optString("srcHQ", null);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getStateString() {
        try {
            // JSONObject.put with null removes the key, so null fields are absent from the text
            // and read back as null.
            return new JSONObject()
                    .put("id", id)
                    .put("type", type != null ? type.name() : null)
                    .put("title", title)
                    .put("author", author)
                    .put("date", date)
                    .put("length", length)
                    .put("thumbnail", thumbnail)
                    .put("imgHQ", imgHQ)
                    .put("src", src)
                    .put("srcHQ", srcHQ)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone: two parses of the same post compare equal even when their
        // titles or links differ. A null id matches nothing.
        return o instanceof Video && id != null && id.equals(((Video) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
