/*
 * Hosts the screens in content_frame and the download panel in downloader_frame, both managed
 * through the support fragment manager. Drawer taps go to fireDrawerSelection, which maps each
 * list position to a fragment, an activity or the web sign-in dialog. loadFragment swaps
 * content_frame and pushes the change on the back stack. FacebookServer is initialized on every
 * creation, while the session check and the initial fragments happen only on a fresh start.
 * Screens call back into the public helpers for loading, connectivity and the download queue,
 * which hands entries to DownloadService.
 */
package id.fb.video.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import id.fb.video.downloader.fragments.ActivityVideos;
import id.fb.video.downloader.fragments.Bookmarks;
import id.fb.video.downloader.fragments.Downloader;
import id.fb.video.downloader.fragments.Downloads;
import id.fb.video.downloader.fragments.ListUsers;
import id.fb.video.downloader.fragments.LoginFragment;
import id.fb.video.downloader.fragments.NewsFeed;
import id.fb.video.downloader.fragments.Search;
import id.fb.video.downloader.model.DownloadHolder;
import id.fb.video.downloader.server.FacebookServer;

/**
 * The launcher: LoginFragment first, a drawer that opens every screen, and the download panel below
 * the screens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The order here is the position that fireDrawerSelection switches on, so an entry added or
     * moved must be matched there.
     */
    private static final int[] DRAWER_ENTRIES = {R.string.login, R.string.feed, R.string.friends,
            R.string.groups, R.string.pages, R.string.search, R.string.liked_videos, R.string.tagged_videos,
            R.string.posts_by_you, R.string.saved_videos, R.string.watched_videos, R.string.bookmarks,
            R.string.downloads, R.string.settings};
    /**
     * Position of liked videos. It and the four entries after it fall to the default branch; for
     * example, position 9 picks ActivityVideos.Type.values()[3].
     */
    private static final int FIRST_ACTIVITY_ENTRY = 6;

    /**
     * No purchase exists in the app, so ads are always shown.
     */
    public boolean mIsPremium = false;

    private DrawerLayout drawer;
    private View loading;
    private Downloader downloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer_layout);
        loading = findViewById(R.id.loading);

        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                Utility.getStringArray(this, DRAWER_ENTRIES)));
        drawerList.setOnItemClickListener((parent, view, position, id) -> fireDrawerSelection(position));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FacebookServer.getInstance().init(this);
        // After recreation the fragment manager restores both fragments, so only the downloader
        // reference is looked up; adding them again would stack duplicates.
        if (savedInstanceState == null) {
            downloader = new Downloader();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new LoginFragment())
                    .add(R.id.downloader_frame, downloader)
                    .hide(downloader)
                    .commit();
            FacebookServer.getInstance().checkSession();
        } else {
            downloader = (Downloader) getSupportFragmentManager().findFragmentById(R.id.downloader_frame);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        if (item.getItemId() == R.string.menu_open_downloads) {
            showDownloadsFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before anything else.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public void fireDrawerSelection(int position) {
        drawer.closeDrawer(GravityCompat.START);
        switch (position) {
            case 0:
                showWebLogin();
                break;
            case 1:
                NewsFeed.openFragment(this);
                break;
            case 2:
            case 3:
            case 4:
                // Positions 2 to 4 map to ListUsers.Type indexes 0 to 2; for example, groups at
                // position 3 picks values()[1].
                ListUsers.Type type = ListUsers.Type.values()[position - 2];
                ListUsers.dataAreReady(type, this, failed -> {
                    if (failed) {
                        Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    } else if (isAlive()) {
                        loadFragment(ListUsers.class, ListUsers.getBundle(type));
                    }
                });
                break;
            case 5:
                loadFragment(Search.class, null);
                break;
            case 11:
                loadFragment(Bookmarks.class, null);
                break;
            case 12:
                showDownloadsFragment();
                break;
            case 13:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                ActivityVideos.openFragment(this, ActivityVideos.Type.values()[position - FIRST_ACTIVITY_ENTRY]);
                break;
        }
    }

    /**
     * The site's sign-in page in a web view; the session it leaves in the cookies goes to the server.
     */
    private void showWebLogin() {
        // Nothing opens when offline; checkConnection has already shown the message.
        if (!checkConnection()) return;
        WebView webView = new WebView(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(webView)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Cookies are read after every finished page, so webLogin may be called several
                // times until it reports OK and the dialog closes.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    FacebookServer.getInstance().webLogin(cookies, result -> {
                        // The isShowing check covers a dialog the user has already canceled.
                        if (result == FacebookServer.Result.OK && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        webView.loadUrl(FacebookServer.getInstance().getLoginUrl());
    }

    public void loadFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        // Fragment.instantiate builds the class by name with the given arguments. The back stack
        // lets Back return to the previous screen, and commitAllowingStateLoss lets async
        // callbacks call this after the state was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, Fragment.instantiate(this, fragmentClass.getName(), args))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void showDownloadsFragment() {
        loadFragment(Downloads.class, null);
    }

    public void setDownloaderVisibility(boolean visible) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        (visible ? transaction.show(downloader) : transaction.hide(downloader)).commitAllowingStateLoss();
    }

    public void addToDownloadQueue(DownloadHolder holder) {
        // DownloadService.enqueue starts the service when none is running.
        DownloadService.enqueue(this, holder);
    }

    public void setLoading(boolean value) {
        loading.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Tells the user when there is no network.
     */
    public boolean checkConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or active network counts as offline, and the toast is shown before
        // false is returned.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        boolean connected = info != null && info.isConnected();
        if (!connected) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    public boolean isAlive() {
        // Used by async callbacks to skip UI work once the activity is finishing or destroyed.
        return !isFinishing() && !isDestroyed();
    }
}
