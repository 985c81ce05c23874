/*
 * Pages the user's news-feed videos from the shared FacebookServer into the video list supplied by
 * BaseListVideos. The fragment is retained across configuration changes, and firstStart makes the
 * first page load only on the first view creation. loadMore either continues from lastUrl or
 * refreshes from a null url, and each OK reply updates lastUrl and wallEnded, which the footer
 * button checks before loading more. A progress dialog is rebuilt with each view and dismissed on
 * stop.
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
import id.fb.video.downloader.model.Video;
import id.fb.video.downloader.server.FacebookServer;

import java.util.List;
import java.util.Locale;

public class NewsFeed extends BaseListVideos {

	/**
	 * Next-page url from the last OK reply; null before the first load and after the feed has
	 * ended.
	 */
	private String lastUrl;
	private boolean firstStart = true;
	/**
	 * Set when an OK reply carries no next url; the footer then only shows a notice.
	 */
	private boolean wallEnded = false;
	private ProgressDialog dialog;

	public static void openFragment(MainActivity mainActivity) {
		Bundle bundle = new Bundle();
		bundle.putString("username", "Me");
		mainActivity.loadFragment(NewsFeed.class, bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Rebuilt with each view, because the retained fragment outlives its views.
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.loading);
		dialog.setMessage(getString(R.string.wait_please));
		dialog.setCanceledOnTouchOutside(false);

		enableFooterButton(v -> {
			if (wallEnded)
				showText(R.string.feed_ended, Toast.LENGTH_SHORT);
			else
				loadMore(false);
		});

		enableRefreshButton(v -> loadMore(true));

		// firstStart survives recreation thanks to setRetainInstance, so a rotation does not
		// refetch the first page.
		if (firstStart) {

			firstStart = false;

			loadMore(false);
		}

		return view;
	}

	private void loadMore(boolean refresh) {

		setRefreshing(true);

		// A refresh starts over from the first page (a null url). Old videos are cleared only once
		// the new page arrives with at least one video, and paging restarts only on OK.
		if (isAlive() && !dialog.isShowing()) {
			dialog.setMessage(getString(R.string.wait_please));
			dialog.show();
		}

		FacebookServer.getInstance().getNewsFeedVideos(refresh ? null : lastUrl, new FacebookServer.VideosCallback() {

			@Override
			public void onProgress(int found) {
				// A count of zero keeps the plain wait message.
				if (found > 0)
					dialog.setMessage(String.format(Locale.getDefault(), "Found %d videos", found));
			}

			@Override
			public void onCompleted(FacebookServer.Result result, String parsedUrl, List<Video> videos) {

				setRefreshing(false);

				// If the fragment is gone, nothing is updated, including lastUrl and wallEnded.
				if (!isAlive()) return;

				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				// Compared after adding; if the count is unchanged, e.g. 20 before and 20 after,
				// the user is told to try again.
				final int sizeBefore = NewsFeed.this.videos.size();

				if (!videos.isEmpty()) {
					if (refresh)
						clearVideos();

					addVideos(videos);
				}

				if (result == FacebookServer.Result.OK) {

					lastUrl = parsedUrl;
					wallEnded = false;

					// An OK reply with no next url marks the end of the feed.
					if (lastUrl == null) {
						wallEnded = true;
						showText(R.string.feed_ended, Toast.LENGTH_SHORT);

					} else if (NewsFeed.this.videos.size() == sizeBefore || videos.isEmpty()) {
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

		if (dialog.isShowing()) {
			// Dismissed on stop so the dialog does not remain showing once the fragment stops.
			dialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public String getTitle() {
		return getString(R.string.feed);
	}

	@Override
	public String getSubtitle() {
		return null;
	}
}
