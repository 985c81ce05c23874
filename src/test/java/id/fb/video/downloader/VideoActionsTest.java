/*
 * Drives video rows of MainActivity's lists against the site that SiteTest starts: tapping a row
 * to play it, the actions menu (share, bookmark, copy link), bookmarks kept across starts, and ad
 * rows placed among videos. The activity is made by the first call to open, which fires a drawer
 * entry and waits until a BaseListVideos holds loaded videos and bound rows; later helpers all
 * read whichever list shows then. Rows are found by the text of their videoName view, the actions
 * menu is the latest AlertDialog, and started activities come from the shadow activity's queue
 * through next or waitNext. The fragment's private videos list is read by reflection, giving the
 * order rows are expected to open in.
 */
package id.fb.video.downloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import id.fb.video.downloader.fragments.BaseListVideos;
import id.fb.video.downloader.fragments.Bookmarks;
import id.fb.video.downloader.model.Video;
import id.fb.video.downloader.model.VideoType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video actions in lists opened from MainActivity, against the stand-in site. */
public class VideoActionsTest extends SiteTest {

    /**
     * Drawer entry numbers, in the order MainActivityTest checks: 1 is the news feed, 10 watched
     * videos, 11 bookmarks.
     */
    private static final int NEWS_FEED = 1, WATCHED = 10, BOOKMARKS = 11;
    /**
     * Item positions in a row's actions dialog; after bookmarking, item 3 reads
     * remove_from_bookmarks instead.
     */
    private static final int SHARE = 2, BOOKMARK = 3, COPY_LINK = 4;
    private static final String TRAIL = "Mountain trail", GUITAR = "Guitar lesson: first chords", DOG = "Dancing dog";

    /**
     * Starts null in each test, as JUnit makes a new instance per test method; open or start fills
     * it.
     */
    private MainActivity activity;

    @Test
    public void play() throws Exception {
        open(WATCHED);
        row(TRAIL).performClick();
        // playedPath builds PlayVideo from the intent and reads the path its VideoView was given,
        // so this checks the SD link actually reaches the player.
        assertEquals(media("4005_sd.mp4"), playedPath(next()));

        row(GUITAR).performClick();
        // With nothing checked, the first tap on a YouTube row yields a vnd.youtube intent.
        assertEquals("vnd.youtube:gTr4002lsn1", next().getDataString());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=gTr4002lsn1"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, Robolectric throws for an intent no activity resolves, so the
        // vnd.youtube intent fails and the row is expected to open the web watch URL that the
        // registered browser entry resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        row(GUITAR).performClick();
        assertEquals(web.getDataString(), next().getDataString());
        // Turned off again so later intents need no registered resolver.
        shadowOf(activity.getApplication()).checkActivities(false);

        row(DOG).performClick();
        Intent gif = next();
        assertEquals(media("thumb3.png"), gif.getStringExtra(ImageActivity.EXTRA_THUMBNAIL));
        assertEquals(media("4007.gif"), gif.getStringExtra(ImageActivity.EXTRA_SRC));
        // Building ImageActivity from the intent and waiting for a GifDrawable checks that the GIF
        // source actually loads.
        ImageView shown = Robolectric.buildActivity(ImageActivity.class, gif).setup().get().findViewById(R.id.imageView);
        waitFor(() -> shown.getDrawable() instanceof GifDrawable);

        // a tap on the GIF's thumbnail in the list plays it there, a second tap stops it
        View overlay = row(DOG).findViewById(R.id.video_gif_overlay);
        ImageView thumb = row(DOG).findViewById(R.id.videoImage);
        thumb.performClick();
        // The overlay's background animates as soon as the tap lands, before the GIF has loaded.
        assertNotNull(overlay.findViewById(R.id.overlay_background).getAnimation());
        waitFor(() -> overlay.getVisibility() == View.GONE && thumb.getDrawable() instanceof GifDrawable);
        thumb.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        waitFor(() -> thumb.getDrawable() != null && !(thumb.getDrawable() instanceof GifDrawable));
        // the GIF's row, bound again to a video, takes a tap on its image as a video row does
        RecyclerView.ViewHolder reused = recycler().getChildViewHolder(row(DOG));
        ((RecyclerView.Adapter) recycler().getAdapter()).onBindViewHolder(reused, recycler().getChildAdapterPosition(row(TRAIL)));
        thumb.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // playHq stores play_hq and reopens Watched, so the rows are rebuilt with the setting on.
        playHq();
        row(TRAIL).performClick();
        // waitNext, since with HQ on the intent can come only after further looper runs.
        assertEquals(media("4005_hd.mp4"), playedPath(waitNext()));
    }

    @Test
    public void share() throws Exception {
        open(WATCHED);
        // The permission and a mounted external storage let the app write temp/video.mp4 there
        // before sharing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        actions(TRAIL, SHARE);
        // The started intent is a chooser; the ACTION_SEND it wraps sits in EXTRA_INTENT.
        Intent send = waitNext().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals("content://id.fb.video.downloader.fileprovider/external/temp/video.mp4",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The file path is relative to the working directory, so this assertion needs the tests
        // run from the project root.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site/data/4005_sd.mp4")),
                Files.readAllBytes(Environment.getExternalStorageDirectory().toPath().resolve("temp/video.mp4")));
        // After the download the progress dialog is closed, and exactly one of the dialogs shown
        // read "100 %".
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ArrayList<View> percent = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.getWindow().getDecorView().findViewsWithText(percent, "100 %", View.FIND_VIEWS_WITH_TEXT);
        }
        assertEquals(1, percent.size());

        // its links are known now, so the spinner shows at once; cancelling it shares nothing
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        actions(TRAIL, SHARE);
        ShadowDialog.getLatestDialog().cancel();
        // Idling first handles the cancel on the main thread; the download then finishes, and no
        // share activity must start.
        shadowOf(Looper.getMainLooper()).idle();
        downloads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        actions(GUITAR, SHARE);
        // A YouTube video shares its watch URL as text with no download, so the intent is already
        // queued and next suffices.
        send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("https://www.youtube.com/watch?v=gTr4002lsn1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyLink() throws Exception {
        open(WATCHED);
        actions(TRAIL, COPY_LINK);
        assertEquals(media("4005_sd.mp4"), clipboard());

        playHq();
        AlertDialog dialog = menu(TRAIL);
        // Copying is tapped only once the list's own Video for the trail holds an srcHQ that
        // Utility.isValid accepts; before that the SD link would be copied.
        waitFor(() -> videos().stream().anyMatch(v -> TRAIL.equals(v.title) && Utility.isValid(v.srcHQ)));
        shadowOf(dialog).clickOnItem(COPY_LINK);
        assertEquals(media("4005_hd.mp4"), clipboard());
    }

    @Test
    public void bookmark() throws Exception {
        open(WATCHED);
        actions(TRAIL, BOOKMARK);
        AlertDialog dialog = menu(TRAIL);
        // Once bookmarked, the same menu position offers removal.
        assertEquals(app.getString(R.string.remove_from_bookmarks), dialog.getListView().getAdapter().getItem(BOOKMARK));
        dialog.dismiss();

        // stale links in the bookmark are read again before it plays
        Video saved = Bookmarks.getFavoriteVideos(app).get(0);
        // The stored entry is changed in place to an old link with no HQ link, and playing it from
        // Bookmarks must still give both current links.
        saved.src = media("old.mp4");
        saved.srcHQ = null;
        // open requires the content-frame fragment itself to be a BaseListVideos, while Bookmarks
        // keeps its lists in tabs, so the test fires the entry and waits for the row.
        activity.fireDrawerSelection(BOOKMARKS);
        waitFor(() -> findRow(TRAIL) != null);
        row(TRAIL).performClick();
        Intent play = waitNext();
        assertEquals(media("4005_sd.mp4"), play.getStringExtra(PlayVideo.EXTRA_SRC));
        assertEquals(media("4005_hd.mp4"), play.getStringExtra(PlayVideo.EXTRA_SRC_HQ));

        actions(TRAIL, BOOKMARK);
        // Removing from the Bookmarks screen must also drop its row.
        waitFor(() -> findRow(TRAIL) == null);
        assertTrue(Bookmarks.getFavoriteVideos(app).isEmpty());

        open(WATCHED);
        // From Watched the same item toggles: the first tap adds one bookmark, the second removes
        // it.
        actions(TRAIL, BOOKMARK);
        assertEquals(1, Bookmarks.getFavoriteVideos(app).size());
        actions(TRAIL, BOOKMARK);
        assertTrue(Bookmarks.getFavoriteVideos(app).isEmpty());
    }

    @Test
    public void bookmarksAreKeptAcrossStarts() throws Exception {
        open(WATCHED);
        actions(TRAIL, BOOKMARK);
        // Clearing the in-memory cache makes the next read load bookmarks from storage, as after a
        // new process.
        clearStatic(Bookmarks.class, "videos");
        activity = start(true);
        activity.fireDrawerSelection(BOOKMARKS);
        waitFor(() -> findRow(TRAIL) != null);
        // The length "5:12" must come back from storage, not only the link.
        assertEquals("5:12", ((TextView) row(TRAIL).findViewById(R.id.videoLength)).getText().toString());
        assertEquals(media("4005_sd.mp4"), Bookmarks.getFavoriteVideos(app).get(0).src);
    }

    @Test
    public void adRows() throws Exception {
        openNewsFeed(9);
        // With 9 videos the feed has ads at positions 3 and 8: videos 0–2, ad, videos 4–7, ad,
        // then the ninth video at 9.
        assertAdsAtAndEachRowOpensItsVideo(3, 8);

        // eight videos, where the list used to end one row short
        for (int p = 0; Bookmarks.getFavoriteVideos(app).size() < 8; p++) {
            // Ad rows have no videoActions view and are skipped; p grows until eight video rows
            // are bookmarked.
            View actions = holder(p).itemView.findViewById(R.id.videoActions);
            if (actions == null) continue;
            actions.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BOOKMARK);
        }
        activity.fireDrawerSelection(BOOKMARKS);
        // Bookmarks' tab may not exist yet, so list() is checked for null before recycler() is
        // used.
        waitFor(() -> screen(activity) instanceof Bookmarks && list() != null && recycler().getChildCount() > 0);
        assertEquals(8, videos().size());
        // Eight bookmarked videos give rows 0–2, an ad at 3, rows 4–7 and an ad at 8, the same
        // positions as the feed.
        assertAdsAtAndEachRowOpensItsVideo(3, 8);
    }

    @Test
    public void adRowsFollowTheRemoteConfig() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("native_first_index", 4L);
        config.put("native_step_size", 2L);
        // Must be set before the feed opens, since it decides where the list puts its ads.
        MyApplication.getRemoteConfig().setDefaults(config);
        openNewsFeed(7);
        // First index 4 and step 2 with 7 videos give videos at 0–3, 5, 7 and 9 and ads at 4, 6
        // and 8.
        assertAdsAtAndEachRowOpensItsVideo(4, 6, 8);
    }

    private void openNewsFeed(int videos) throws Exception {
        open(NEWS_FEED);
        while (videos().size() < videos) {
            int size = videos().size();
            // The adapter's last row loads more, and each tap waits until the list has grown
            // before checking the count again.
            holder(recycler().getAdapter().getItemCount() - 1).itemView.performClick();
            waitFor(() -> videos().size() > size);
        }
    }

    private void assertAdsAtAndEachRowOpensItsVideo(Integer... at) {
        List<Integer> ads = new ArrayList<>();
        List<String> opened = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = recycler().getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            View row = holder(p).itemView;
            // the news feed's last row is its load-more button
            if (row instanceof Button) break;
            // Any row without a videoName view is counted as an ad, by adapter position.
            if (row.findViewById(R.id.videoName) == null) {
                ads.add(p);
                continue;
            }
            row.performClick();
            Intent i = waitNext();
            // YouTube rows start an intent carrying a data URI; other rows start PlayVideo with
            // its source in EXTRA_SRC.
            opened.add(i.getData() != null ? i.getDataString() : i.getStringExtra(PlayVideo.EXTRA_SRC));
        }
        assertEquals(Arrays.asList(at), ads);
        List<String> expected = new ArrayList<>();
        // Builds the expected values from the fragment's videos in order, so every video row must
        // open its own video, with ads taking no video's place.
        for (Video v : videos()) expected.add(v.type == VideoType.YT_VIDEO ? "vnd.youtube:" + v.id : v.src);
        assertEquals(expected, opened);
    }

    private void open(int entry) throws Exception {
        if (activity == null) activity = start(true);
        Fragment before = screen(activity);
        activity.fireDrawerSelection(entry);
        // Waiting for a different fragment as well as loaded videos and bound rows keeps a
        // reopened entry from matching the previous list.
        waitFor(() -> screen(activity) != before && screen(activity) instanceof BaseListVideos
                && !videos().isEmpty() && recycler().getChildCount() > 0);
    }

    // the shown video list; in Bookmarks, its VIDEOS tab
    private BaseListVideos list() {
        Fragment shown = screen(activity);
        if (shown instanceof BaseListVideos) return (BaseListVideos) shown;
        // Tabs without a view are skipped; null comes back until a tab is laid out, so callers
        // inside waitFor check for it.
        for (Fragment tab : shown.getChildFragmentManager().getFragments()) {
            if (tab instanceof BaseListVideos && tab.getView() != null) return (BaseListVideos) tab;
        }
        return null;
    }

    private RecyclerView recycler() {
        return list().getView().findViewById(R.id.list);
    }

    @SuppressWarnings("unchecked")
    private List<Video> videos() {
        return (List<Video>) field(BaseListVideos.class, "videos", list());
    }

    /**
     * Reflective failures become AssertionError so the test fails with the cause attached.
     */
    private static Object field(Class<?> owner, String name, Object of) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private RecyclerView.ViewHolder holder(int position) {
        // The holder exists only after the RecyclerView lays out the scrolled position, which
        // takes a looper run.
        recycler().scrollToPosition(position);
        waitFor(() -> recycler().findViewHolderForAdapterPosition(position) != null);
        return recycler().findViewHolderForAdapterPosition(position);
    }

    private View findRow(String title) {
        // views skips views that are not shown, so only rows on screen match; null lets callers
        // wait for a row to appear or vanish.
        for (TextView t : views(activity.findViewById(R.id.content_frame), TextView.class)) {
            if (t.getId() == R.id.videoName && title.contentEquals(t.getText())) {
                View v = t;
                while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
                return v;
            }
        }
        return null;
    }

    private View row(String title) {
        // The title becomes the exception message, naming the row that was missing.
        return Objects.requireNonNull(findRow(title), title);
    }

    private AlertDialog menu(String title) {
        row(title).findViewById(R.id.videoActions).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void actions(String title, int which) {
        // Clicks the item at position which in the row's actions dialog.
        shadowOf(menu(title)).clickOnItem(which);
    }

    private void playHq() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_hq", true).commit();
        open(WATCHED);
    }

    private Intent next() {
        // getNextStartedActivity removes the intent from the queue, so each call reads the next
        // one.
        return Objects.requireNonNull(shadowOf(activity).getNextStartedActivity());
    }

    private Intent waitNext() {
        // peekNextStartedActivity leaves the intent queued, so next can still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return next();
    }

    private String playedPath(Intent intent) {
        PlayVideo player = Robolectric.buildActivity(PlayVideo.class, intent).setup().get();
        return shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath();
    }

    private String media(String file) {
        return siteUrl + "/media/" + file;
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
