/*
 * Reads the two sources from the intent built by getIntent, picks one by the play_hq preference
 * and hands it to a VideoView with a MediaController anchored to it. An invalid choice and a
 * playback error both show a toast and close the activity.
 */
package id.fb.video.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays one video, from a link or a local path, in a VideoView with the standard media controls.
 */
public class PlayVideo extends Activity {

    static final String EXTRA_SRC = "src";
    static final String EXTRA_SRC_HQ = "srcHQ";

    public static Intent getIntent(Context context, String src, String srcHQ) {
        Intent intent = new Intent(context, PlayVideo.class);
        intent.putExtra(EXTRA_SRC, src);
        intent.putExtra(EXTRA_SRC_HQ, srcHQ);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        String src = getIntent().getStringExtra(EXTRA_SRC);
        String srcHQ = getIntent().getStringExtra(EXTRA_SRC_HQ);
        boolean playHQ = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("play_hq", false);
        // srcHQ wins only when play_hq is on and srcHQ passes isValid; with play_hq on and srcHQ
        // null, src plays.
        String path = playHQ && Utility.isValid(srcHQ) ? srcHQ : src;
        if (!Utility.isValid(path)) {
            Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        VideoView videoView = findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnErrorListener((player, what, extra) -> {
            Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            finish();
            // Returning true marks the error as handled, so VideoView shows no dialog of its own.
            return true;
        });
        videoView.setVideoPath(path);
        videoView.start();
    }
}
