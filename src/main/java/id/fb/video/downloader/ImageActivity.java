/*
 * Opens on an intent built by getIntent, whose two string extras onCreate reads back. Glide loads
 * the full source into the image view, with a second Glide request for the thumbnail attached
 * through thumbnail(). The still therefore appears first and is replaced once the source has
 * loaded.
 */
package id.fb.video.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/**
 * Shows an animated GIF, from a link or a local path, with its still thumbnail while the GIF loads.
 */
public class ImageActivity extends Activity {

    static final String EXTRA_THUMBNAIL = "thumbnail";
    static final String EXTRA_SRC = "src";

    public static Intent getIntent(Context context, String thumbnail, String src) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(EXTRA_THUMBNAIL, thumbnail);
        intent.putExtra(EXTRA_SRC, src);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        ImageView image = findViewById(R.id.imageView);
        // Built but not started on its own; Glide runs it as part of the main request.
        RequestBuilder<Drawable> thumbnail = Glide.with(this).load(getIntent().getStringExtra(EXTRA_THUMBNAIL));
        Glide.with(this)
                .load(getIntent().getStringExtra(EXTRA_SRC))
                .thumbnail(thumbnail)
                .into(image);
    }
}
