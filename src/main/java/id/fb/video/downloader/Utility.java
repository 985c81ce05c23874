/*
 * Stateless static helpers: string checks, dp conversion, icon tinting, keyboard hiding, duration
 * and file-name formatting, and sizing a ListView to its rows.
 */
package id.fb.video.downloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class Utility {

    /**
     * Characters that no file name may hold.
     */
    private static final String ILLEGAL_CHARS = "[\\\\/:*?\"<>|\\n\\r\\t]";

    public static boolean isValid(String s) {
        // Also rejects blank text and the literal text null.
        return s != null && !s.trim().isEmpty() && !s.equals("null");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static int getPxFromDp(Context context, int dp) {
        // Truncates toward zero; at density 2, 24 dp gives 48 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The drawable tinted with the color, as a copy that leaves other users of the resource alone.
     */
    public static Drawable getVectorDrawable(Context context, int res, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, res).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static void setWhiteIcon(MenuItem item) {
        if (item.getIcon() != null) {
            // mutate keeps the white tint from spreading to other drawables of the same resource;
            // items without an icon are left alone.
            Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
            DrawableCompat.setTint(icon, Color.WHITE);
            item.setIcon(icon);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // There is nothing to hide when no view holds focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String parseVideoLength(int length) {
        // Example: 3725 gives 1 h, 2 min and 5 s, so 1:02:05; 125 gives 2:05.
        int hours = length / 3600;
        int minutes = length % 3600 / 60;
        int seconds = length % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static String parseIllegalChars(String s) {
        // Strips the characters in ILLEGAL_CHARS and then trims; for example, a/b: c followed by a
        // space becomes ab c.
        return s.replaceAll(ILLEGAL_CHARS, "").trim();
    }

    public static String[] getStringArray(Context context, int... res) {
        String[] strings = new String[res.length];
        for (int i = 0; i < res.length; i++) {
            strings[i] = context.getString(res[i]);
        }
        return strings;
    }

    /**
     * Makes a list that sits inside a scrolling page as tall as its rows, each rowDp high.
     */
    public static void setListViewHeight(ListView listView, int rowDp) {
        ListAdapter adapter = listView.getAdapter();
        // A missing adapter counts as zero rows, giving height 0.
        int rows = adapter != null ? adapter.getCount() : 0;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 4 rows of 48 dp at density 2 with 1 px dividers give 4 ×
        // 96 + 3 = 387 px.
        params.height = rows * getPxFromDp(listView.getContext(), rowDp) + Math.max(0, rows - 1) * listView.getDividerHeight();
        listView.setLayoutParams(params);
    }
}
