/*
 * Builds the app-wide FirebaseRemoteConfig once at process start and gives it local defaults.
 * Screens that read it through getRemoteConfig therefore get values for these three keys even
 * without any fetch.
 */
package id.fb.video.downloader;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

    private static FirebaseRemoteConfig remoteConfig;

    public static FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ad rows in the video lists: the first at row 3, then one every 5 rows.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("native_first_index", 3L);
        defaults.put("native_step_size", 5L);
        defaults.put("native_enabled", true);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(defaults);
    }
}
