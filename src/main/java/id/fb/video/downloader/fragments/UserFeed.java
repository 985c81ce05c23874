/*
 * Lists the videos on one user's timeline, paged by the next-page URL that
 * FacebookServer.getUserVideos returns. openFragment passes the user in the fragment arguments.
 * onCreateView reads the user and starts the first load. The footer button asks for the next page,
 * or reports the end once it is reached. The refresh button reloads from the first page. A
 * progress dialog covers each request and shows a running count of the videos found.
 */
package id.fb.video.downloader.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import id.fb.video.downloader.MainActivity;
import id.fb.video.downloader.R;
import id.fb.video.downloader.model.User;
import id.fb.video.downloader.model.Video;
import id.fb.video.downloader.server.FacebookServer;

import java.util.List;
import java.util.Locale;

public class UserFeed extends BaseListVideos {

    private static final String INTENT_FRIEND = "friend";

    private User friend;
    private ProgressDialog dialog;
    /**
     * Next-page URL from the last OK answer; null after the last page.
     */
    private String lastUrl;
    /**
     * A field, so a rebuilt view of the same instance does not start a second initial load.
     */
    private boolean firstStart = true;
    private boolean wallEnded = false;

    public static void openFragment(MainActivity activity, User user) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(INTENT_FRIEND, user);
        // Stored beside the parcel under its own key so it can be read without unparcelling the
        // user.
        bundle.putString("username", user.name);
        activity.loadFragment(UserFeed.class, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.loading);
        dialog.setMessage(getString(R.string.wait_please));
        dialog.setCanceledOnTouchOutside(false);

        enableFooterButton(v -> {
			if (wallEnded) {
				showText(R.string.feed_ended, Toast.LENGTH_SHORT);
			} else {
				loadMore(false);
			}
		});
        enableRefreshButton(v -> loadMore(true));

        // getTitle uses friend, so it must not be called before this line has run.
        friend = getArguments().getParcelable(INTENT_FRIEND);

        if (firstStart) {
            firstStart = false;
            loadMore(false);
        }

        return view;
    }

    private void loadMore(boolean clearList) {
        // Returns without touching the refresh state when there is no connection.
        if (!getMainActivity().checkConnection()) {
            return;
        }
        setRefreshing(true);
        // A refresh asks for the first page (a null url). Paging restarts only when it answers OK,
        // so a failed refresh leaves the list and its paging as they were.
        if (isAlive() && !dialog.isShowing()) {
            dialog.setMessage(getString(R.string.wait_please));
            dialog.show();
        }

        FacebookServer.getInstance().getUserVideos(friend, clearList ? null : lastUrl, new FacebookServer.VideosCallback() {
            @Override
            public void onProgress(int querying) {
                if (querying > 0) {
                    // For example, querying = 12 shows "Found 12 videos", with digits formatted
                    // for the default locale.
                    dialog.setMessage(String.format(Locale.getDefault(), "Found %d videos", querying));
                }
            }

            @Override
            public void onCompleted(FacebookServer.Result result, String nextUrl, List<Video> videos) {
                setRefreshing(false);
                if (!isAlive()) {
                    return;
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The count before merging, used below to tell whether this answer added anything.
                int size = UserFeed.this.videos.size();
                // Videos are merged before the result is checked, so a non-OK answer that carries
                // videos still adds them. With clearList, those videos replace the whole list.
                if (!videos.isEmpty()) {
                    if (clearList) {
                        clearVideos();
                    }
                    addVideos(videos);
                }

                if (result == FacebookServer.Result.OK) {
                    lastUrl = nextUrl;
                    wallEnded = false;
                    // A null next URL means the last page: the footer reports the end and does not
                    // load again until a refresh answers OK.
                    if (nextUrl == null) {
                        wallEnded = true;
                        showText(R.string.feed_ended, Toast.LENGTH_SHORT);
                    } else if (UserFeed.this.videos.size() == size || UserFeed.this.videos.isEmpty()) {
                        showText(R.string.try_again_feed, Toast.LENGTH_SHORT);
                    }
                } else if (result == FacebookServer.Result.NETWORK_ERROR) {
                    showText(R.string.timeout, Toast.LENGTH_SHORT);
                } else if (result == FacebookServer.Result.SESSION_ERROR) {
                    showText(R.string.invalid_session, Toast.LENGTH_SHORT);
                } else {
                    showText(R.string.fb_error, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Dismissed here so the dialog does not stay over the next screen while a request is still
        // pending.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public String getTitle() {
        return friend.name;
    }

    @Override
    public String getSubtitle() {
        return getString(R.string.timeline_videos);
    }
}
