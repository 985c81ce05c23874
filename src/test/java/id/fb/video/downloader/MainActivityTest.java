/*
 * Checks what MainActivity shows on start, where each drawer entry leads and how the
 * thumbnail-size setting changes the feed's rows, all against the site that SiteTest starts. Each
 * test gets its activity from SiteTest.start, which resets the server singleton and, when signed
 * in, stores a session cookie before the activity is built. After a drawer selection the test runs
 * the main looper through waitFor until a different fragment is resumed in the content frame, and
 * only then reads the action bar.
 */
package id.fb.video.downloader;

import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import id.fb.video.downloader.fragments.Downloader;
import id.fb.video.downloader.fragments.Downloads;
import id.fb.video.downloader.fragments.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen, the drawer and the settings.
 */
public class MainActivityTest extends SiteTest {

    @Test
    public void startShowsLoginDrawerAndHiddenDownloader() throws Exception {
        // With no stored session the first screen must be LoginFragment, showing the login button
        // and its alternative.
        MainActivity activity = start(false);
        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertTrue(screen(activity) instanceof LoginFragment);
        assertEquals("LOGIN", ((android.widget.Button) activity.findViewById(R.id.login_button)).getText().toString());
        assertTrue(activity.findViewById(R.id.login_alternative).isShown());
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Of the 14 drawer entries, the last (index 13) is Settings; the next test fires it and
        // expects SettingsActivity to start.
        assertEquals(14, drawer.getAdapter().getCount());
        assertEquals(app.getString(R.string.settings), drawer.getAdapter().getItem(13));
        // The Downloader fragment sits in its own frame from the start but stays hidden, apart
        // from the content frame that drawer entries swap.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.downloader_frame) instanceof Downloader);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.downloader_frame).isHidden());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        MainActivity activity = start(true);
        // The expected texts follow drawer order: entries 1–5 show a plain title, 6–10 a "Me /
        // subtitle" pair, then Bookmarks at 11 and Downloads at 12, so entry n is checked against
        // expected.get(n - 1).
        int[] titles = {R.string.feed, R.string.friends, R.string.groups, R.string.pages, R.string.menu_search};
        int[] subtitles = {R.string.liked_videos, R.string.tagged_videos, R.string.posts_by_you, R.string.saved_videos, R.string.watched_videos};
        List<String> expected = new ArrayList<>();
        for (int title : titles) expected.add(app.getString(title));
        for (int subtitle : subtitles) expected.add("Me / " + app.getString(subtitle));
        expected.add(app.getString(R.string.bookmarks));
        expected.add(app.getString(R.string.downloads));
        for (int entry = 1; entry <= 12; entry++) {
            // Keeping the old fragment makes the wait end only once a different one is resumed;
            // without it the check could pass at once on the previous screen.
            Object before = screen(activity);
            activity.fireDrawerSelection(entry);
            waitFor(() -> screen(activity) != before && screen(activity).isResumed());
            CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
            // The subtitle counts only for entries 6 to 10; for entry 6, shown is title + " / " +
            // the liked_videos text, which matches expected.get(5) only if the title reads "Me".
            String shown = activity.getSupportActionBar().getTitle() + (entry >= 6 && entry <= 10 ? " / " + subtitle : "");
            assertEquals(expected.get(entry - 1), shown);
            if (entry == 1) {
                // the bar's Downloads button on a video list opens the Downloads screen
                shadowOf(activity).clickMenuItem(R.string.menu_open_downloads);
                // Downloads is now the shown fragment, so the next entry's wait still needs a new
                // fragment to replace it.
                waitFor(() -> screen(activity) instanceof Downloads && screen(activity).isResumed());
            }
        }
        // Settings starts an activity instead of swapping a fragment, so the check reads the
        // intent Robolectric recorded rather than the content frame.
        activity.fireDrawerSelection(13);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thumbnailSizeFollowsTheSetting() throws Exception {
        MainActivity activity = start(true);
        // With no thumbsize preference stored, the feed's thumbnail is 106 dp wide.
        assertEquals(106, openFeedThumbnailDp(activity));

        // SettingsActivity is built only to reach its ListPreference; setValue stores "large" in
        // the preferences, and the feed opened again afterwards is expected to use 160 dp.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("thumbsize")).setValue("large");
        assertEquals(160, openFeedThumbnailDp(activity));
    }

    /**
     * Fires News feed again even when it already shows, so the width is read from a fragment built
     * after the latest preference change.
     */
    private int openFeedThumbnailDp(MainActivity activity) {
        Object before = screen(activity);
        activity.fireDrawerSelection(1);
        waitFor(() -> screen(activity) != before && screen(activity).getView() != null);
        RecyclerView list = screen(activity).getView().findViewById(R.id.list);
        // Rows bind only after the list loads from the site, so the wait continues until an image
        // view exists.
        waitFor(() -> list.findViewById(R.id.videoImage) != null);
        View image = list.findViewById(R.id.videoImage);
        // Turns the layout width in pixels into dp; at density 2, for example, 212 px gives 106.
        return Math.round(image.getLayoutParams().width / app.getResources().getDisplayMetrics().density);
    }
}
