package id.fb.video.downloader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Sets the preferences that the screens read: play_hq, native_downloader, thumbsize, filename_id.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
