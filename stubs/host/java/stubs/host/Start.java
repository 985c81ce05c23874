// Stand-in for a device: hosts the app in Robolectric against the stand-in site and prints what the screen shows.
package stubs.host;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.fb.video.downloader.MainActivity;
import id.fb.video.downloader.server.FacebookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.site.StandInSite;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class Start {

    @Test
    public void run() throws Exception {
        StandInSite site = new StandInSite(0);
        String url = site.start();
        System.out.println("Stand-in site at " + url);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("site_url", url).commit();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> !FacebookServer.getInstance().isCheckingSession());
            print("Start", activity);

            FacebookServer.getInstance().manualLogin("anna", "anna-pass", result -> System.out.println("Sign-in: " + result));
            waitFor(() -> FacebookServer.getInstance().isSessionValid());
            waitFor(() -> "LOGOUT".equals(((TextView) activity.findViewById(id.fb.video.downloader.R.id.login_button)).getText().toString()));
            print("Signed in", activity);

            activity.fireDrawerSelection(1);
            waitFor(() -> !FacebookServer.getInstance().isLoadingRequest() && activity.findViewById(id.fb.video.downloader.R.id.videoName) != null);
            print("News feed", activity);
        } finally {
            site.stop();
        }
    }

    private static void print(String heading, MainActivity activity) {
        System.out.println("== " + heading + ": " + activity.getSupportActionBar().getTitle());
        printTexts(activity.findViewById(id.fb.video.downloader.R.id.content_frame));
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Unlike a device, whose main looper runs posted work by itself, main-thread work
            // queued from background threads runs here only when this loop idles the looper, so
            // every wait also moves the app forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
