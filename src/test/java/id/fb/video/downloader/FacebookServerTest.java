/*
 * Robolectric tests that run MainActivity against the local test site from SiteTest, covering
 * sign-in, sign-out and each video and people list. Each test starts with or without a stored
 * session, picks drawer entries by index and waits on what the content frame shows, read through
 * texts, rows and row. Requests take the site address from the site_url preference, so setSite can
 * redirect them during a test. Lists page by scrolling a RecyclerView to its end and clicking its
 * single button. The loaded Video objects are read by reflection from the current BaseListVideos
 * screen.
 */
package id.fb.video.downloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import id.fb.video.downloader.fragments.BaseListVideos;
import id.fb.video.downloader.fragments.UserFeed;
import id.fb.video.downloader.model.Video;
import id.fb.video.downloader.server.FacebookServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, sign-out and every list of videos and people, against the stand-in site.
 */
public class FacebookServerTest extends SiteTest {

    private MainActivity activity;

    /**
     * A valid stored session fills the header with the name and picture. After storeSession swaps
     * in a cookie the site rejects, a new start leaves the button at LOGIN.
     */
    @Test
    public void storedSessionIsCheckedAtStart() throws Exception {
        activity = start(true);
        assertEquals(Arrays.asList(NAME), texts(R.id.login_text));
        assertEquals("LOGOUT", button().getText().toString());
        assertEquals(siteUrl + "/media/pic1.png", FacebookServer.getInstance().getUser().imageUrl);

        storeSession("xs=expired");
        activity = start(false);
        assertEquals("LOGIN", button().getText().toString());
    }

    /**
     * A name that is too short is rejected at once with invalid_credentials and the fields stay
     * enabled. A wrong password is refused by the site with wrong_credentials, checked after a
     * wait, and the right pair closes the dialog.
     */
    @Test
    public void signInWithNameAndPassword() throws Exception {
        activity = start(false);
        activity.findViewById(R.id.login_alternative).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(R.id.loginText);
        submit(dialog, "a", PASSWORD);
        assertEquals(app.getString(R.string.invalid_credentials), message.getText().toString());
        assertTrue(dialog.findViewById(R.id.login_name).isEnabled());

        submit(dialog, LOGIN, "wrong");
        waitFor(() -> app.getString(R.string.wrong_credentials).equals(message.getText().toString()));
        submit(dialog, LOGIN, PASSWORD);
        waitFor(() -> !dialog.isShowing());
        assertEquals(Arrays.asList(NAME), texts(R.id.login_text));
        assertEquals("LOGOUT", button().getText().toString());
    }

    /**
     * While signed out, drawer entry 0 opens the web sign-in dialog on login.php. The test puts
     * the session cookie into CookieManager and fires onPageFinished for the home page, and that
     * is enough for the user to be loaded.
     */
    @Test
    public void signInThroughWebView() throws Exception {
        activity = start(false);
        activity.fireDrawerSelection(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView web = views(dialog.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals(siteUrl + "/login.php", shadowOf(web).getLastLoadedUrl());

        // what the web view keeps once the form is sent
        CookieManager.getInstance().setCookie(siteUrl, signIn());
        shadowOf(web).getWebViewClient().onPageFinished(web, siteUrl + "/home.php");
        waitFor(() -> !dialog.isShowing());
        assertEquals(NAME, FacebookServer.getInstance().getUser().name);
        assertEquals("LOGOUT", button().getText().toString());
    }

    /**
     * After sign-out is confirmed, opening the news feed gives invalid_session because no session
     * is left.
     */
    @Test
    public void signOut() throws Exception {
        activity = start(true);
        button().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "LOGIN".equals(button().getText().toString()));

        activity.fireDrawerSelection(1);
        waitForToast(R.string.invalid_session);
    }

    @Test
    public void newsFeedPagesUntilItEnds() throws Exception {
        activity = start(true);
        activity.fireDrawerSelection(1);
        waitFor(() -> texts(R.id.videoName).size() == 3);
        assertEquals(Arrays.asList("Beach volley final", "Pasta carbonara recipe", "Dancing dog"), texts(R.id.videoName));
        assertEquals(Arrays.asList("Sara Rossi", "Luca Marino", "Funny Cats Daily"), texts(R.id.videoOwner));
        assertEquals(Arrays.asList("2019-03-22 18:40", "2019-03-18 12:30", "2019-03-16 10:10"), texts(R.id.videoDate));
        assertEquals(Arrays.asList("0:58", "7:00", ""), texts(R.id.videoLength));
        assertEquals(1, texts(R.id.youtubeLogo).size());
        assertEquals(siteUrl + "/media/thumb2.png", videos().get(0).thumbnail);

        // a refresh that cannot reach the site keeps the list and where its paging stood
        int closed;
        // Binding port 0 and closing the socket gives a local port that nothing listens on, so the
        // refresh fails with the timeout toast.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        setSite("http://127.0.0.1:" + closed);
        shadowOf(activity).clickMenuItem(R.string.menu_refresh);
        waitForToast(R.string.timeout);
        setSite(siteUrl);
        // Each load adds a page, taking the list from 3 to 7, 11 and 14; paging carries on from
        // where it was before the failed refresh, and past 14 the feed_ended toast shows.
        for (int shown : new int[]{7, 11, 14}) {
            loadMore();
            waitFor(() -> videos().size() == shown);
        }
        waitForToast(R.string.feed_ended);
        assertEquals("Cat jumps off the sofa", videos().get(13).title);

        // A successful refresh drops the extra pages and shows the first three again.
        shadowOf(activity).clickMenuItem(R.string.menu_refresh);
        waitFor(() -> videos().size() == 3);
    }

    /**
     * The friends list has 13 people. Opening one shows a UserFeed titled with their name, where
     * an untitled video reads video_no_title. A bookmarked friend becomes the only entry on the
     * people tab of bookmarks.
     */
    @Test
    public void timelineFromFriendsAndBookmarks() throws Exception {
        activity = start(true);
        activity.fireDrawerSelection(2);
        waitFor(() -> rows().size() == 13);
        clickRow("Carla Rossi");
        waitFor(() -> texts(R.id.videoName).size() == 3);
        assertTrue(screen(activity) instanceof UserFeed);
        assertEquals("Carla Rossi", title());
        assertEquals(Arrays.asList(app.getString(R.string.video_no_title), "Cooking class", "Cat jumps off the sofa"),
                texts(R.id.videoName));

        activity.onBackPressed();
        waitFor(() -> rows().size() == 13);
        row("Elena Rossi").findViewById(R.id.prefButton).performClick();
        openPeopleBookmarks();
        waitFor(() -> rows().size() == 1);
        clickRow("Elena Rossi");
        waitFor(() -> texts(R.id.videoName).contains("Concert night"));
        assertEquals("Elena Rossi", title());
    }

    @Test
    public void theFiveMeLists() throws Exception {
        activity = start(true);
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Sunset at the lake", "Cat jumps off the sofa", "Concert night"),
                Arrays.asList("Bike ride to Ostia", "Beach volley final"),
                Arrays.asList("Mountain trail", "Birthday surprise"),
                Arrays.asList("Pasta carbonara recipe", "Rome in 4K"),
                Arrays.asList("Guitar lesson: first chords", "Mountain trail", "Dancing dog", "Street musician", "Cooking class"));
        // In the same order as expected, for drawer entries 6 to 10.
        int[] subtitles = {R.string.liked_videos, R.string.tagged_videos, R.string.posts_by_you, R.string.saved_videos, R.string.watched_videos};
        for (int i = 0; i < 5; i++) {
            activity.fireDrawerSelection(6 + i);
            List<String> titles = expected.get(i);
            // The last list shown holds five videos, and the loadMore after the loop brings it to
            // six before feed_ended.
            waitFor(() -> texts(R.id.videoName).equals(titles));
            assertEquals(app.getString(subtitles[i]), String.valueOf(activity.getSupportActionBar().getSubtitle()));
        }
        loadMore();
        waitFor(() -> texts(R.id.videoName).size() == 6);
        waitForToast(R.string.feed_ended);
    }

    /**
     * The friends list is written to fcache, one line per person. Cutting the file to 12 lines and
     * reopening shows 12, so the list comes from the cache, and a refresh fetches all 13 again.
     */
    @Test
    public void friendsGroupsAndPagesAreCached() throws Exception {
        activity = start(true);
        activity.fireDrawerSelection(2);
        waitFor(() -> rows().size() == 13);
        File cache = new File(app.getFilesDir(), "fcache");
        List<String> lines = Files.readAllLines(cache.toPath());
        assertEquals(13, lines.size());

        Files.write(cache.toPath(), lines.subList(0, 12));
        activity.fireDrawerSelection(2);
        waitFor(() -> rows().size() == 12);
        SearchView filter = views(activity.getWindow().getDecorView(), SearchView.class).get(0);
        // The lowercase query matches capitalized names, giving the five people with that surname.
        filter.setQuery("rossi", false);
        waitFor(() -> rows().size() == 5);
        // a longer query that does not extend the last one is matched against every user
        filter.setQuery("bianchi", false);
        waitFor(() -> rows().equals(Arrays.asList("Bruno Bianchi")));
        shadowOf(activity).clickMenuItem(R.string.menu_refresh);
        waitFor(() -> rows().size() == 13);

        // prefButton toggles: the first press bookmarks the person, and the second removes them,
        // leaving no_bookmarks_to_show.
        row("Sara Rossi").findViewById(R.id.prefButton).performClick();
        openPeopleBookmarks();
        waitFor(() -> rows().equals(Arrays.asList("Sara Rossi")));
        activity.onBackPressed();
        waitFor(() -> rows().size() == 13);
        row("Sara Rossi").findViewById(R.id.prefButton).performClick();
        openPeopleBookmarks();
        waitFor(() -> texts(R.id.infoText).contains(app.getString(R.string.no_bookmarks_to_show)));
        assertTrue(rows().isEmpty());

        activity.fireDrawerSelection(3);
        waitFor(() -> texts(R.id.name).equals(Arrays.asList("Hiking Lovers", "Rome Cyclists")));
        activity.fireDrawerSelection(4);
        waitFor(() -> texts(R.id.name).equals(Arrays.asList("Funny Cats Daily", "Guitar World")));
    }

    /**
     * Results come ten at a time: the query gives ten rows, the button adds the eleventh, and the
     * next click disables the button because nothing more arrives.
     */
    @Test
    public void searchPeopleInPagesOfTen() throws Exception {
        activity = start(true);
        activity.fireDrawerSelection(5);
        search("zzz");
        waitFor(() -> texts(R.id.infoText).equals(Arrays.asList(app.getString(R.string.no_search_results))));

        search("rossi");
        waitFor(() -> rows().size() == 10);
        Button more = views(activity.findViewById(R.id.content_frame), Button.class).get(0);
        more.performClick();
        waitFor(() -> rows().size() == 11);
        more.performClick();
        waitFor(() -> !more.isEnabled());
        assertEquals(11, rows().size());

        clickRow("Marco Rossi");
        waitFor(() -> screen(activity) instanceof UserFeed);
        assertEquals("Marco Rossi", title());
        waitForToast(R.string.feed_ended);
    }

    /**
     * With the site stopped, the feed and a list from entries 6 to 10 show timeout, and the
     * friends list shows error_occurred. The session still counts as valid after these failures.
     */
    @Test
    public void unreachableSiteShowsTimeout() throws Exception {
        activity = start(true);
        site.stop();
        activity.fireDrawerSelection(1);
        waitForToast(R.string.timeout);
        activity.fireDrawerSelection(6);
        waitForToast(R.string.timeout);
        activity.fireDrawerSelection(2);
        waitForToast(R.string.error_occurred);
        assertTrue(FacebookServer.getInstance().isSessionValid());
    }

    /**
     * The session is ended outside the app by a direct logout request, which answers with a
     * redirect. The app's next request then gives invalid_session and clears the saved cookie.
     */
    @Test
    public void sessionEndedElsewhereIsDropped() throws Exception {
        activity = start(true);
        String cookie = app.getSharedPreferences("session", 0).getString("cookie", null);
        HttpURLConnection c = (HttpURLConnection) new URL(siteUrl + "/logout.php").openConnection();
        c.setRequestProperty("Cookie", cookie);
        // Redirects are not followed, so the 302 itself can be asserted.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());

        activity.fireDrawerSelection(7);
        waitForToast(R.string.invalid_session);
        assertFalse(FacebookServer.getInstance().isSessionValid());
        assertNull(app.getSharedPreferences("session", 0).getString("cookie", null));
    }

    /**
     * updateVideoLinks reads both links from the video page. For 4004 there is no HD link, so
     * srcHQ stays null, the case in which the download dialog disables HD.
     */
    @Test
    public void videoLinksComeFromTheVideoPage() throws Exception {
        activity = start(true);
        Video hd = new Video();
        hd.id = "4001";
        Video sd = new Video();
        sd.id = "4004";
        Future a = FacebookServer.getInstance().updateVideoLinks(hd, null);
        Future b = FacebookServer.getInstance().updateVideoLinks(sd, null);
        waitFor(() -> a.isDone() && b.isDone());
        assertEquals(siteUrl + "/media/4001_sd.mp4", hd.src);
        assertEquals(siteUrl + "/media/4001_hd.mp4", hd.srcHQ);
        assertEquals(siteUrl + "/media/4004_sd.mp4", sd.src);
        assertNull(sd.srcHQ);
    }

    private void setSite(String url) {
        // commit writes at once, so the next request already uses the new address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("site_url", url).commit();
    }

    private Button button() {
        return activity.findViewById(R.id.login_button);
    }

    private void submit(AlertDialog dialog, String name, String pass) {
        ((EditText) dialog.findViewById(R.id.login_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(pass);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits for the search view to exist, submits the query, then waits until no request is
     * loading, so the checks see a finished result.
     */
    private void search(String query) {
        waitFor(() -> !views(activity.getWindow().getDecorView(), SearchView.class).isEmpty());
        views(activity.getWindow().getDecorView(), SearchView.class).get(0).setQuery(query, true);
        waitFor(() -> !FacebookServer.getInstance().isLoadingRequest());
    }

    /**
     * The texts of the shown views with this id on the current screen.
     */
    private List<String> texts(int id) {
        // Order follows a walk of the view tree, matching on-screen order for lists; rows not laid
        // out are missed.
        return views(activity.findViewById(R.id.content_frame), TextView.class).stream().filter(t -> t.getId() == id)
                .map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    private List<String> rows() {
        return texts(R.id.name);
    }

    /**
     * Searches only the laid-out children of the first ListView, so a person scrolled out of view
     * causes an AssertionError.
     */
    private View row(String name) {
        ListView list = views(activity.findViewById(R.id.content_frame), ListView.class).get(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("No row " + name);
    }

    private void clickRow(String name) {
        ListView list = views(activity.findViewById(R.id.content_frame), ListView.class).get(0);
        View row = row(name);
        // performItemClick needs the adapter position, which getPositionForView derives from the
        // row view.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private void openPeopleBookmarks() {
        // Entry 11 opens the bookmarks pager, whose page 1 is the people tab.
        activity.fireDrawerSelection(11);
        waitFor(() -> !views(activity.findViewById(R.id.content_frame), ViewPager.class).isEmpty());
        views(activity.findViewById(R.id.content_frame), ViewPager.class).get(0).setCurrentItem(1);
    }

    private void loadMore() {
        RecyclerView list = views(activity.findViewById(R.id.content_frame), RecyclerView.class).get(0);
        // Scrolling to the last item makes the list bind its footer holding the one load button,
        // and the test waits for it because binding is not immediate.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> views(list, Button.class).size() == 1);
        views(list, Button.class).get(0).performClick();
    }

    @SuppressWarnings("unchecked")
    private List<Video> videos() {
        try {
            Field f = BaseListVideos.class.getDeclaredField("videos");
            f.setAccessible(true);
            return (List<Video>) f.get(screen(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }
}
