/*
 * Base class for the app's fragments that ties the lifecycle to the host MainActivity's action bar
 * and loading indicator and offers play, download, share and copy actions for a Video. Each
 * *WithHDCheck entry point may first refresh the video's links through updateVideoLinks, which
 * shows a dialog and a 58 s timeout, then runs the real action in a callback. The loading flag
 * records that this fragment started a server request, so a rebuilt view restores the indicator
 * and onDetach stops the request. playHD is reread from preferences on every resume.
 */
package id.fb.video.downloader.fragments;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import id.fb.video.downloader.ImageActivity;
import id.fb.video.downloader.MainActivity;
import id.fb.video.downloader.PlayVideo;
import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;
import id.fb.video.downloader.components.VideoDownloadDialog;
import id.fb.video.downloader.model.DownloadHolder;
import id.fb.video.downloader.model.Video;
import id.fb.video.downloader.model.VideoType;
import id.fb.video.downloader.server.FacebookServer;
import id.fb.video.downloader.server.FileDownloader;
import id.fb.video.downloader.server.ThreadUtils;
import id.fb.video.downloader.util.AsyncUtils;
import id.fb.video.downloader.util.Sharer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("Convert2Lambda")
public abstract class BaseFragment extends Fragment {

  /**
   * Request code passed with the storage-permission request.
   */
  private static final int PERMISSION_WRITE_REQUEST = 1383;
  static final String TAG = BaseFragment.class.getSimpleName();
  static final String INTENT_USERNAME = "username";
  /**
   * Mirrors the "play_hq" preference; it makes copy and share prefer srcHQ and triggers a link
   * refresh when no valid srcHQ exists.
   */
  private boolean playHD;
  SharedPreferences prefs;

  /**
   * Set through setLoading; true means this fragment owns the server's current request.
   */
  private boolean loading = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Restores the activity's indicator when the view is rebuilt while this fragment's request is
    // still running.
    if (loading && FacebookServer.getInstance().isLoadingRequest() && getActivity() != null) {
      getMainActivity().setLoading(true);
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The subclass supplies title and subtitle on start; onStop puts back the app name and clears
    // the subtitle.
    getActionBar().setTitle(getTitle());
    getActionBar().setSubtitle(getSubtitle());
  }

  @Override
  public void onResume() {
    super.onResume();
    playHD = prefs.getBoolean("play_hq", false);
  }

  @Override
  public void onStop() {
    super.onStop();
    getActionBar().setTitle(R.string.app_name);
    getActionBar().setSubtitle(null);
  }

  @Override
  public void onDestroyView() {
    // getActivity can be null here, so the indicator is only cleared when an activity exists.
    if (getActivity() != null) {
      getMainActivity().setLoading(false);
    }
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    // The server's current action is stopped only if this fragment marked itself loading, so
    // leaving an idle fragment doesn't cancel another's request.
    if (loading) {
      FacebookServer.getInstance().stopCurrentAction();
    }
    super.onDetach();
  }

  public boolean isAlive() {
    // All four conditions must hold; callbacks check this before touching dialogs, toasts or
    // views.
    return isAdded() && !isRemoving() && getActivity() != null && !getActivity().isFinishing();
  }

  public String getStringSafe(int res) {
    // Returns "" instead of throwing when detached.
    return getActivity() != null ? getActivity().getString(res) : "";
  }

  public abstract String getTitle();

  public abstract String getSubtitle();

  public void setLoading(boolean value) {
    loading = value;
    if (getActivity() != null) {
      getMainActivity().setLoading(value);
    }
  }

  public MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  public android.support.v7.app.ActionBar getActionBar() {
    return ((AppCompatActivity) getActivity()).getSupportActionBar();
  }

  public void showText(String text, int length) {
    if (getActivity() != null) {
      Toast.makeText(getActivity(), text, length).show();
    }
  }

  public void showText(int res, int length) {
    if (getActivity() != null) {
      Toast.makeText(getActivity(), res, length).show();
    }
  }

  /**
   * Falls back to white if the lookup throws, for example with no context.
   */
  public int getColor(int res) {
    int color = Color.WHITE;
    try {
      color = android.support.v4.content.ContextCompat.getColor(getContext(), res);
    } catch (Exception ignore) {
    }
    return color;
  }

  /**
   * A FB_VIDEO with an invalid src, or a fragment not yet added, falls through to the error toast,
   * as does any type not listed.
   */
  void startPlayActivity(Video video) {
    if (video.type == VideoType.FB_VIDEO && Utility.isValid(video.src) && isAdded()) {
      // play video
      startActivity(PlayVideo.getIntent(getActivity(), video.src, video.srcHQ));
    } else if (video.type == VideoType.YT_VIDEO) {
      try {
        // If no app handles the vnd.youtube scheme, the web watch URL is opened instead.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video.id)));
      } catch (ActivityNotFoundException ex) {
        // play in default app
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + video.id)));
      }
    } else if (video.type == VideoType.GIF) {
      startActivity(ImageActivity.getIntent(getActivity(), video.thumbnail, video.src));
    } else {
      showText(R.string.error_occurred, Toast.LENGTH_SHORT);
    }
  }

  void playVideoWithHDCheck(Video video) {
    if (!getMainActivity().checkConnection()) return;
    // && binds tighter than ||: the links are refreshed for bookmarks, or when HD is wanted and
    // srcHQ is invalid, and the video plays only if the fragment is still visible.
    if (video.type == VideoType.FB_VIDEO && (this instanceof Bookmarks.VideoBookmarks || playHD && !Utility.isValid(video.srcHQ))) {
      updateVideoLinks(video, true, () -> {
        if (isVisible()) {
          startPlayActivity(video);
        }
      });
    } else {
      startPlayActivity(video);
    }
  }

  public void downloadVideoWithHDCheck(Video video) {
    // An empty src fails at once, before connection or permission checks.
    if (Utility.isEmpty(video.src)) {
      showText(R.string.error_occurred, Toast.LENGTH_SHORT);
    } else if (getMainActivity().checkConnection() && isWritePermissionGranted()) {
      // updateAll selects the second argument that updateVideoLinks passes to
      // AsyncUtils.onTaskTermination.
      boolean updateAll = this instanceof Bookmarks.VideoBookmarks;
      updateVideoLinks(video, updateAll, () -> downloadVideo(video));
    }
  }

  public void shareVideoWithHDCheck(Video video) {
    if (video.type == VideoType.FB_VIDEO) {
      boolean updateAll = this instanceof Bookmarks.VideoBookmarks || playHD && !Utility.isValid(video.srcHQ);
      updateVideoLinks(video, updateAll, () -> {
        shareVideo(video);
      });
    } else {
      shareVideo(video);
    }
  }

  public void copyLinkToClipboard(Video video) {
    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    // Uses the HQ link only when HD is preferred and srcHQ is valid; otherwise it uses src.
    String src = playHD && Utility.isValid(video.srcHQ) ? video.srcHQ : video.src;
    clipboard.setText(src);
    showText(R.string.copied_to_clipboard, Toast.LENGTH_SHORT);
  }

  private void downloadVideo(Video video) {
    if (!isAlive() || !getMainActivity().checkConnection() || !isWritePermissionGranted()) return;

    // The dialog hands back the chosen file and URL. They go to the system DownloadManager if
    // "native_downloader" is on; otherwise they are queued as a DownloadHolder in MainActivity.
    VideoDownloadDialog dialog = VideoDownloadDialog.build(video, (file, url) -> {
      // use the system DownloadManager when enabled in the preferences
      if (prefs.getBoolean("native_downloader", false)) {
        downloadWithSystemManager(file, url);
      } else {
        DownloadHolder holder = new DownloadHolder(video, url, file.getName(), file);
        getMainActivity().addToDownloadQueue(holder);
      }
    });
    try {
      dialog.show(getFragmentManager(), null);
    } catch (IllegalStateException e) {
      // can't start dialog, while the activity is paused
      Log.e(TAG, "Couldn't show dialog", e);
    }
  }

  // downloads the file with the Android DownloadManager
  private void downloadWithSystemManager(File file, String url) {
    DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request;
    try {
      // DownloadManager.Request rejects URIs that aren't http or https with
      // IllegalArgumentException.
      request = new DownloadManager.Request(Uri.parse(url));
    } catch (IllegalArgumentException e) {
      showText(R.string.invalid_url, Toast.LENGTH_SHORT);
      return;
    }
    // without correct path will throw SecurityException
    request.setDestinationUri(Uri.fromFile(file));
    request.setTitle(file.getName());
    request.allowScanningByMediaScanner();
    // The system notification stays visible after the download completes.
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    try {
      // the following call can throw SecurityException without permissions or NullPointerException if manager is unavailable
      manager.enqueue(request);
    } catch (NullPointerException | IllegalArgumentException ignore) {
      showText(R.string.downmgr_error, Toast.LENGTH_LONG);
    } catch (SecurityException ignore) {
      showText(R.string.dest_error, Toast.LENGTH_LONG);
    }
  }

  // shares the video in default application
  private void shareVideo(Video v) {
    if (!isAlive()) return;
    // A null or empty title becomes "Video".
    String title = v.title == null || v.title.isEmpty() ? "Video" : v.title;
    if (v.type == VideoType.YT_VIDEO) {
      // YouTube videos are shared as their link text; other types are downloaded and shared as
      // files.
      Sharer.shareText(getContext(), title, v.src);
    } else {
      if (!getMainActivity().checkConnection() || !isWritePermissionGranted()) return;

      ProgressDialog spinner = new ProgressDialog(getActivity());
      spinner.setTitle("Downloading...");
      spinner.setMessage(getStringSafe(R.string.wait_please));

      // Set by the cancel listener so that a completion arriving after cancellation is ignored.
      AtomicBoolean canceled = new AtomicBoolean();

      String url = playHD && Utility.isValid(v.srcHQ) ? v.srcHQ : v.src;
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        // A fixed temp path that each share overwrites: ".../temp/video.gif" for GIFs and
        // ".../temp/video.mp4" otherwise.
        final String path = Environment.getExternalStorageDirectory().getPath() + "/temp/video." + (v.type == VideoType.GIF ? "gif" : "mp4");
        // make .nomedia file
        try {
          // A .nomedia file in the temp folder keeps the media scanner from indexing it; an
          // IOException is only logged and the download still proceeds.
          File nomedia = new File(Environment.getExternalStorageDirectory() + "/temp", ".nomedia");
          nomedia.getParentFile().mkdirs();
          nomedia.createNewFile();
        } catch (IOException e) {
          e.printStackTrace();
        }

        AsyncTask task = FileDownloader.download(url, path, new FileDownloader.Callback() {
          @Override
          public void onProgress(int progress) {
            // A progress of 42 shows as "42 %"; zero leaves the wait text.
            if (progress > 0)
              spinner.setMessage(progress + " %");
          }

          @Override
          public void onCompleted(boolean error) {
            if (canceled.get()) return;
            if (!isAlive()) return;
            if (spinner != null && spinner.isShowing())
              spinner.dismiss();
            if (error) {
              showText(R.string.error_occurred, Toast.LENGTH_SHORT);
            } else {
              try {
                File video = new File(path);
                if (v.type == VideoType.GIF) {
                  Sharer.shareGif(getContext(), title, video);
                } else {
                  Sharer.shareVideo(getContext(), title, video);
                }
              } catch (Exception ex) {
                // Share failures are reported to Crashlytics and shown as an error toast.
                com.crashlytics.android.Crashlytics.logException(ex);
                showText(R.string.error_occurred, Toast.LENGTH_SHORT);
              }
            }
          }
        });

        // Cancelling sets the flag before cancelling the task, so onCompleted returns early even
        // if it still fires.
        spinner.setOnCancelListener(dialog -> {
          canceled.set(true);
          task.cancel(true);
        });
        spinner.show();
      } else {
        showText(R.string.not_mounted, Toast.LENGTH_SHORT);
      }
    }
  }

  private void updateVideoLinks(Video video, boolean updateAll, FacebookServer.Callback callback) {
    // Outside bookmarks, a valid srcHQ skips the refresh and runs the callback at once, whatever
    // updateAll is.
    if (!(this instanceof Bookmarks.VideoBookmarks) && Utility.isValid(video.srcHQ)) {
      if (callback != null) callback.onCompleted();
      return;
    }
    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setMessage(getStringSafe(R.string.loading));
    dialog.setCanceledOnTouchOutside(false);
    // The dialog is built either way but only shown while the fragment is alive.
    if (isAlive()) dialog.show();

    Future future = FacebookServer.getInstance().updateVideoLinks(video, null);
    // The lambda dismisses the dialog if it is still showing and the fragment is alive, then runs
    // the callback.
    AsyncUtils.onTaskTermination(future, updateAll ? 0 : 5, null, () -> {
      if (dialog != null && dialog.isShowing() && isAlive())
        dialog.dismiss();
      if (callback != null)
        callback.onCompleted();
    });
    // new Handler() binds to the calling thread's Looper. If the future is still running after
    // 58000 ms (58 s), a timeout toast appears and the future is cancelled.
    new Handler().postDelayed(() -> {
      if (ThreadUtils.isNotDone(future)) {
        showText(R.string.timeout, Toast.LENGTH_SHORT);
        future.cancel(true); // will interrupt current operation
      }
    }, 58000);
  }

  private boolean isWritePermissionGranted() {
    // If permission is missing, it is requested and false is returned, so the caller stops and the
    // user must repeat the action after granting it.
    boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    if (!hasPermission) { // request permission
      android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_REQUEST);
    }
    return hasPermission;
  }

}
