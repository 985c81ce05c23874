/*
 * Wraps each share in a system chooser titled with the given title. Text goes out as EXTRA_TEXT.
 * Video and GIF files are first turned into content URIs by the FileProvider under AUTHORITY and
 * sent as EXTRA_STREAM, with the MIME type picked by the public method that was called.
 */
package id.fb.video.downloader.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands a text or a file to the system's share chooser. Files go through the app's FileProvider
 * (res/xml/file_paths.xml).
 */
public class Sharer {

    /**
     * Must match the provider authority declared for the app; getUriForFile fails for an authority
     * with no provider or for a file outside that provider's configured paths.
     */
    private static final String AUTHORITY = "id.fb.video.downloader.fileprovider";

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void shareVideo(Context context, String title, File file) {
        shareFile(context, title, file, "video/mp4");
    }

    public static void shareGif(Context context, String title, File file) {
        shareFile(context, title, file, "image/gif");
    }

    private static void shareFile(Context context, String title, File file, String type) {
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the app that receives the share cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
