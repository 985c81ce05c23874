/*
 * Shows a progress panel driven by DownloadService callbacks, registering as a listener when its
 * view is created and unregistering when the view is destroyed. Progress updates show the panel
 * and fill in the bar, the percentage and the count. A finish event hides the panel, and so does a
 * cancel or completion that leaves no downloads. Its buttons cancel, pause or resume downloads
 * through the service singleton, or open the downloads screen through MainActivity.
 */
package id.fb.video.downloader.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import id.fb.video.downloader.DownloadService;
import id.fb.video.downloader.MainActivity;
import id.fb.video.downloader.R;
import id.fb.video.downloader.model.DownloadHolder;
import id.fb.video.downloader.model.StoredVideo;

import java.util.Locale;

public class Downloader extends Fragment implements DownloadService.DownloadListener {

    private ProgressBar progressBar;
    private Button pauseDownload, showDownloads;
    private TextView percentage, partialDownload;

    public Downloader() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloader, container, false);

        progressBar = view.findViewById(R.id.progressBarDownload);
        percentage = view.findViewById(R.id.percentage);
        partialDownload = view.findViewById(R.id.partialDownload);
        progressBar.setMax(100);

        view.findViewById(R.id.cancelDownload).setOnClickListener(v -> {
            if (DownloadService.getInstance() != null)
                DownloadService.getInstance().cancelCurrentDownloads();
        });

        pauseDownload = view.findViewById(R.id.pauseDownload);
        pauseDownload.setOnClickListener(v -> {
            if (DownloadService.getInstance() != null) {
                DownloadService.getInstance().pauseOrResumeDownloads();
                // The label names the next action: resume while paused, pause otherwise.
                pauseDownload.setText(DownloadService.getInstance().paused ? R.string.resume_download : R.string.pause_download);
            }
        });

        showDownloads = view.findViewById(R.id.showAllDownloads);
        showDownloads.setOnClickListener(v -> getMainActivity().showDownloadsFragment());

        DownloadService.addListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-syncs the label, because the paused state can change while this fragment is not
        // resumed.
        if (DownloadService.getInstance() != null)
            pauseDownload.setText(DownloadService.getInstance().paused ? R.string.resume_download : R.string.pause_download);
    }

    @Override
    public void onDestroyView() {
        DownloadService.removeListener(this);
        super.onDestroyView();
    }

    /**
     * Guards callbacks that arrive after the fragment is detached or while its activity is
     * finishing, when the activity may be null.
     */
    private boolean isAlive() {
        return isAdded() && !isRemoving() && getActivity() != null && !getActivity().isFinishing();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private void showFragment() {
        // Asks the activity only when the state would actually change, so repeated progress events
        // don't show the panel again.
        if (isAlive() && isHidden()) {
            try {
                getMainActivity().setDownloaderVisibility(true);
            } catch (Exception e) {

            }
        }
    }

    private void hideFragment() {
        // Hides only when the panel is currently visible, mirroring showFragment.
        if (isAlive() && isVisible()) {
            try {
                getMainActivity().setDownloaderVisibility(false);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onServiceStarted() {

    }

    @Override
    public void onServiceDestroyed() {

    }

    @Override
    public void onDownloadsUpdate(float progress, int partial, int total) {
        if (isAlive() && DownloadService.getInstance().downloading) {
            showFragment();
            // Example: progress 42.37 sets the bar to 42 of 100 and the text to 42.4%, using the
            // default locale's decimal separator; partial 3 and total 5 show 3/5.
            progressBar.setProgress((int) progress);
            percentage.setText(String.format(Locale.getDefault(), "%.01f%%", progress));
            partialDownload.setText(String.format(Locale.getDefault(), "%d/%d", partial, total));
        }
    }

    @Override
    public void onDownloadsFinish() {
        hideFragment();
    }

    @Override
    public void onAddedDownload(DownloadHolder item) {
        showFragment();
    }

    @Override
    public void onCanceledDownload(DownloadHolder item) {
        // Hides only when this cancel left the service with no downloads.
        if (DownloadService.getInstance().getDownloads().isEmpty()) {
            hideFragment();
        }
    }

    @Override
    public void onCompletedDownload(DownloadHolder downloadHolder, StoredVideo videoEntry) {
        // Completion hides the panel only when no downloads remain in the service.
        if (DownloadService.getInstance() != null) {
            if (DownloadService.getInstance().getDownloads().isEmpty())
                hideFragment();
        }
    }

}
