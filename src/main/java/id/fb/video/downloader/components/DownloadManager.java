package id.fb.video.downloader.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import id.fb.video.downloader.model.StoredVideo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Finished downloads are stored in their own preferences file, one entry per video keyed by id.
 * Each value is the video's state string.
 */
public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();

    private static final String PREFS_DOWN = "down_videos";

    public static List<StoredVideo> getDownloadedVideos(Context ctx) {
        List<StoredVideo> videos = new ArrayList<>();

        SharedPreferences pref = ctx.getSharedPreferences(PREFS_DOWN, Context.MODE_PRIVATE);
        Map<String, ?> map = pref.getAll();

        StoredVideo video;
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Every value in this file must be a String; any other type fails this cast.
            video = new StoredVideo((String) entry.getValue());
            videos.add(video);
        }

        //order by timestamp DESC
        Collections.sort(videos, (first, second) -> Long.signum(second.timestamp - first.timestamp));

        return videos;
    }

    public static void addDownloadedVideo(Context ctx, StoredVideo video) {
        Log.d(TAG, "Added " + video.id);

        SharedPreferences pref = ctx.getSharedPreferences(PREFS_DOWN, Context.MODE_PRIVATE);
        // Using the same id again overwrites the earlier entry instead of adding a duplicate.
        // apply() writes in the background.
        pref.edit().putString(video.id, video.getStateString()).apply();
    }

    public static void deleteDownloadedVideo(Context ctx, StoredVideo video) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFS_DOWN, Context.MODE_PRIVATE);
        pref.edit().remove(video.id).apply();
    }

}
