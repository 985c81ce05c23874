/*
 * Lists the current user's videos of one chosen category and pages through them via the server
 * singleton. openFragment packs the fixed username "Me" and the category into the arguments.
 * onCreateView reads the category, builds a blocking progress dialog, wires the footer (next page)
 * and refresh (restart) buttons, and loads the first page once per instance. loadMore requests the
 * page after lastUrl, appends what arrives, and on an OK result moves the cursor and sets the
 * end-of-feed flag.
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

public class ActivityVideos extends BaseListVideos {

  /**
   * Argument key for the serialized Type, read back in onCreateView.
   */
  private static final String INTENT_TYPE = "type";

  public static void openFragment(MainActivity activity, Type type) {
    Bundle args = new Bundle();
    args.putString(INTENT_USERNAME, "Me");
    args.putSerializable(INTENT_TYPE, type);
    activity.loadFragment(ActivityVideos.class, args);
  }

  public enum Type {
    LIKED, TAGGED, UPLOADED, SAVED, WATCHED;
  }

  /**
   * Next-page URL from the last OK response; a null cursor asks the server for the first page.
   */
  private String lastUrl;
  /**
   * Instance field rather than a view field, so a later onCreateView on the same instance shows
   * the list already held instead of fetching again.
   */
  private boolean firstStart = true;
  /**
   * Set when an OK response has no next URL; the footer then only shows a message instead of
   * requesting.
   */
  private boolean wallEnded = false;

  private ProgressDialog dialog;
  private Type type;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // The type must be read before loadMore and getSubtitle run, since both depend on it.
    type = (Type) getArguments().getSerializable(INTENT_TYPE);
    dialog = new ProgressDialog(getActivity());
    dialog.setTitle(R.string.loading);
    dialog.setCanceledOnTouchOutside(false);
    enableFooterButton(v -> {
      if (wallEnded) {
        showText(R.string.feed_ended, Toast.LENGTH_SHORT);
      } else {
        loadMore(false, true);
      }
    });

    // reload=true sends a null cursor and clears the list once new items arrive.
    enableRefreshButton(v -> loadMore(true, true));
    if (firstStart) {
      firstStart = false;
      loadMore(false, true);
    }
    return view;
  }

  /**
   * reload restarts from the first page; firstCall allows exactly one automatic retry when an OK
   * response adds nothing.
   */
  private void loadMore(final boolean reload, final boolean firstCall) {
    if (!getMainActivity().checkConnection()) {
      return;
    }

    // The dialog is only shown if it isn't already showing, so the recursive retry reuses it.
    if (isAlive() && !dialog.isShowing()) {
      dialog.setMessage(getString(R.string.wait_please));
      dialog.show();
    }

    FacebookServer.getInstance().getActivityVideos(type, reload ? null : lastUrl, new FacebookServer.VideosCallback() {
      @Override
      public void onCompleted(FacebookServer.Result result, String nextUrl, List<Video> loaded) {
        // The callback can arrive after the fragment is gone, so it does nothing unless the
        // fragment is still alive.
        if (!isAlive()) {
          return;
        }
        if (dialog.isShowing())
          dialog.dismiss();

        // This is the count before adding, used below to see whether this response added anything.
        int size = videos.size();
        if (!loaded.isEmpty()) {
          // The list is cleared only when something arrived, so a reload that returns nothing
          // keeps the old list.
          if (reload) {
            clearVideos();
          }
          addVideos(loaded);
        }
        if(result == FacebookServer.Result.OK) {
          // The cursor moves, and a reload restarts paging, only on OK. After an error the next
          // footer tap asks for the same page again.
          lastUrl = nextUrl;
          wallEnded = false;
          if (nextUrl == null) {
            // don't try to reload while we reached the end of the feed
            wallEnded = true;
            showText(R.string.feed_ended, Toast.LENGTH_SHORT);
          } else if (videos.size() == size || loaded.isEmpty()) {
            // when facebook returns an empty array we should try reloading the page again
            // this flag makes sure we retry only once
            if (firstCall) {
              // lastUrl was just set to nextUrl, so with reload false the retry asks for the
              // following page; with reload true it asks for the first page again.
              loadMore(reload, false);
            } else {
              showText(R.string.try_again_feed, Toast.LENGTH_SHORT);
            }
          }
        } else if (result == FacebookServer.Result.NETWORK_ERROR) {
          showText(R.string.timeout, Toast.LENGTH_SHORT);
        } else if (result == FacebookServer.Result.SESSION_ERROR) {
          showText(R.string.invalid_session, Toast.LENGTH_SHORT);
        } else {
          showText(R.string.fb_error, Toast.LENGTH_SHORT);
        }

      }

      @Override
      public void onProgress(int num) {
        // Zero counts keep the "wait" text; for example, 3 becomes "Found 3 videos".
        if (num > 0) {
          dialog.setMessage(String.format(Locale.getDefault(), "Found %d videos", num));
        }
      }
    });
  }

  @Override
  public void onStop() {
    // Dismissed so the dialog doesn't stay over the activity; the completion callback checks
    // isShowing, so it won't dismiss twice.
    if (dialog.isShowing())
      dialog.dismiss();
    super.onStop();
  }

  @Override
  public String getTitle() {
    return "Me";
  }

  @Override
  public String getSubtitle() {
    // LIKED has no case and falls through to the liked-videos string below, as would any unlisted
    // value.
    switch (type) {
      case TAGGED:
        return getString(R.string.tagged_videos);
      case UPLOADED:
        return getString(R.string.posts_by_you);
      case SAVED:
        return getString(R.string.saved_videos);
      case WATCHED:
        return getString(R.string.watched_videos);
    }
    return getString(R.string.liked_videos);
  }

}
