package id.fb.video.downloader;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;

import id.fb.video.downloader.fragments.Bookmarks;
import id.fb.video.downloader.server.FacebookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.site.StandInSite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in site on a free port for each test and points the app at it. The app's static
 * state (server singleton, bookmark caches) starts empty in every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public abstract class SiteTest {

    protected static final String NAME = "Anna Rossi";
    protected static final String LOGIN = "anna";
    protected static final String PASSWORD = "anna-pass";

    protected StandInSite site;
    protected String siteUrl;
    protected Context app;

    @Before
    public void startSite() throws Exception {
        site = new StandInSite(0);
        siteUrl = site.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("site_url", siteUrl).commit();
        clearStatic(Bookmarks.class, "users");
        clearStatic(Bookmarks.class, "videos");
        // FileProvider keeps the roots it read in a static cache; each test has a new storage folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Starts the app as a fresh process would; signedIn stores a valid session first.
     */
    protected MainActivity start(boolean signedIn) throws Exception {
        clearStatic(FacebookServer.class, "instance");
        if (signedIn) storeSession(signIn());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !FacebookServer.getInstance().isCheckingSession());
        return activity;
    }

    protected void storeSession(String cookie) {
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("cookie", cookie).commit();
    }

    /**
     * Signs in on the site directly and returns the session cookie ("xs=...").
     */
    protected String signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(siteUrl + "/login.php").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + LOGIN + "&pass=" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        }
        String cookie = c.getHeaderField("Set-Cookie");
        c.disconnect();
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /**
     * Runs the main looper and waits until the condition holds; fails after about 10 s.
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the latest toast reads the string, then forgets the toasts shown so far.
     */
    protected void waitForToast(int res) {
        String text = app.getString(res);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    protected Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The shown views of the given class under root, in layout order.
     */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    protected static void clearStatic(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
