package id.fb.video.downloader.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * Stand-in for the ad network, which is not rebuilt: each ad row is a plain labelled row.
 */
public class NativeAdsManager {

    private static NativeAdsManager instance;
    private int shown;

    public static synchronized NativeAdsManager getInstance() {
        if (instance == null) {
            instance = new NativeAdsManager();
        }
        return instance;
    }

    /**
     * Starts the numbering of the rows again, for a new list.
     */
    public void resetStatus() {
        shown = 0;
    }

    public TextView getNativeAdView(Activity activity) {
        TextView view = new TextView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 48, 0, 48);
        view.setBackgroundColor(Color.parseColor("#FFF8E1"));
        view.setTextColor(Color.parseColor("#5D4037"));
        view.setText(String.format(Locale.US, "Ad %d", ++shown));
        return view;
    }
}
