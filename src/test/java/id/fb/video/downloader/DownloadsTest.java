/*
 * Robolectric tests that drive MainActivity against the test site. They cover the video download
 * dialog, the directory chooser, DownloadService with its progress panel, the system download
 * manager and the Downloads screen. open grants storage permission, makes a fresh temporary folder
 * under external storage, starts the activity and can pick a drawer entry. download opens a
 * video's action menu, waits for the dialog's HD check to finish and leaves that dialog in d,
 * where ok fills it in and confirms it. Each service is built from the intent the activity started
 * last, so it must come after the action that queues a download.
 */
package id.fb.video.downloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.*;

import id.fb.video.downloader.components.DownloadManager;
import id.fb.video.downloader.components.VideoDownloadDialog;
import id.fb.video.downloader.dirchooser.DirectoryChooserFragment;
import id.fb.video.downloader.model.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Download dialog, folder chooser, DownloadService and its panel, Downloads screen.
public class DownloadsTest extends SiteTest {

    private MainActivity activity;
    /**
     * Latest download dialog, assigned inside download's wait condition and used by ok and the
     * assertions; null until download has run.
     */
    private Dialog d;
    /**
     * A new temporary folder for each test, so files from earlier tests cannot cause or hide a
     * file_exists result.
     */
    private File dir;
    private SharedPreferences prefs;

    /**
     * A negative drawerEntry leaves the activity on its starting screen; the queue test passes -1
     * because it queues downloads on the activity directly.
     */
    private void open(int drawerEntry) throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        dir = Files.createTempDirectory(Environment.getExternalStorageDirectory().toPath(), "dl").toFile();
        activity = start(true);
        if (drawerEntry >= 0) activity.fireDrawerSelection(drawerEntry);
    }

    // "Download" in the video's actions; waits for the dialog's HD check.
    private void download(String title) {
        // The row exists only after the list has loaded from the site, so the test waits for it
        // rather than asserting it.
        waitFor(() -> row(title) != null);
        row(title).findViewById(R.id.videoActions).performClick();
        // Picks position 1 of the action menu; this index must follow the menu if its item order
        // changes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The HD radio shows the checking text while the link lookup runs, so waiting for the
        // label to change means the quality controls are final before any assertion.
        waitFor(() -> (d = dialog()) != null && !str(R.string.checking).equals(text(d, R.id.hdQualityRadio)));
    }

    /**
     * Takes the first TextView whose text equals the title, then climbs its parents up to the view
     * that contains videoActions, which is the whole list row. Returns null if no such text is
     * shown or if no ancestor holds the actions button.
     */
    private View row(String title) {
        View row = views(activity.findViewById(R.id.content_frame), TextView.class).stream()
                .filter(t -> title.contentEquals(t.getText())).findFirst().orElse(null);
        while (row != null && row.findViewById(R.id.videoActions) == null) row = (View) row.getParent();
        return row;
    }

    /**
     * VideoDownloadDialog is a support DialogFragment, so it is looked up in the support fragment
     * manager; returns null until it has been added.
     */
    private Dialog dialog() {
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof VideoDownloadDialog)
                .map(f -> ((DialogFragment) f).getDialog()).findFirst().orElse(null);
    }

    /**
     * The directory chooser is a platform fragment, so it is found in the platform fragment
     * manager, not the support one that holds the download dialog.
     */
    private android.app.Fragment chooser() {
        return activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof DirectoryChooserFragment).findFirst().orElse(null);
    }

    private String str(int res) {
        return app.getString(res);
    }

    /**
     * root must be a Dialog or a View, and the id must name a TextView; anything else fails with a
     * cast or null error.
     */
    private static String text(Object root, int id) {
        View v = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * A null name or path keeps what the dialog proposed.
     */
    private void ok(String name, String path) {
        if (name != null) ((EditText) d.findViewById(R.id.downloadNameEditText)).setText(name);
        if (path != null) ((EditText) d.findViewById(R.id.downloadPathEditText)).setText(path);
        ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Draining the main looper lets toasts, dismissal and queueing finish before the caller
        // asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<DownloadService> service() {
        // getNextStartedService takes the last intent passed to startService and removes it, so
        // each call needs a fresh start by the activity.
        return Robolectric.buildService(DownloadService.class, shadowOf((Application) app).getNextStartedService()).create();
    }

    private static void assertSameBytes(String siteFile, File file) throws Exception {
        // Compares the whole downloaded file byte for byte with the site's data file of that name.
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/data", siteFile).toPath()), Files.readAllBytes(file.toPath()));
    }

    /**
     * Checks the proposed name, the saved folder and the default standard quality. It then checks
     * the file_exists error for a clashing name and the failure for a path under a regular file.
     * Last, it checks that the HD choice and the folder are saved and offered again on the next
     * dialog.
     */
    @Test
    public void dialogProposesNameFolderQualityAndRemembersThem() throws Exception {
        open(8);
        prefs.edit().putString("download_path", dir.getPath()).commit();
        // A one-byte file that already has the proposed name makes the name field show file_exists
        // before anything is typed.
        Files.write(new File(dir, "Mountain trail.mp4").toPath(), new byte[]{1});
        download("Mountain trail");
        assertEquals("Mountain trail", text(d, R.id.downloadNameEditText));
        assertEquals(dir.getPath(), text(d, R.id.downloadPathEditText));
        RadioGroup quality = d.findViewById(R.id.qualityRadioGroup);
        assertEquals(R.id.standardQualityRadio, quality.getCheckedRadioButtonId());
        assertTrue(d.findViewById(R.id.hdQualityRadio).isEnabled());
        assertEquals(str(R.string.file_exists), ((TextInputLayout) d.findViewById(R.id.downloadNameTextLayout)).getError().toString());
        ok(null, null);
        assertEquals(str(R.string.file_exists), ShadowToast.getTextOfLatestToast());
        // Mountain trail.mp4 is a regular file, so a folder sub cannot be created under it and the
        // no-write-access toast appears.
        ok("trail", dir + "/Mountain trail.mp4/sub");
        assertEquals(str(R.string.create_folder_error_no_write_access), ShadowToast.getTextOfLatestToast());

        quality.check(R.id.hdQualityRadio);
        ok(null, dir + "/other");
        assertTrue(prefs.getBoolean("download_hd", false));
        // Delivers the queued intent with start id 1; the wait ends when the service stops itself
        // after emptying its queue.
        ServiceController<DownloadService> service = service().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // The bytes match the HD source, which shows that the quality choice reached the service;
        // the typed name gained .mp4 inside the new folder.
        assertSameBytes("4005_hd.mp4", new File(dir, "other/trail.mp4"));
        service.destroy();

        // With filename_id set, the video id is proposed as the name instead of the title.
        prefs.edit().putBoolean("filename_id", true).commit();
        download("Birthday surprise");
        assertEquals("4004", text(d, R.id.downloadNameEditText));
        assertEquals(dir + "/other", text(d, R.id.downloadPathEditText));
        assertTrue(((RadioButton) d.findViewById(R.id.standardQualityRadio)).isChecked());
        // This video has no HD source, so the HD option is disabled and relabelled
        // hd_not_available while standard stays checked.
        assertFalse(d.findViewById(R.id.hdQualityRadio).isEnabled());
        assertEquals(str(R.string.hd_not_available), text(d, R.id.hdQualityRadio));
    }

    /**
     * The folders are created b first, yet the list shows a before b, so it is sorted by name. The
     * test enters b, goes back up, makes a folder through the name dialog and sends it back to the
     * download dialog.
     */
    @Test
    public void folderChooserBrowsesMakesAFolderAndReturnsIt() throws Exception {
        open(8);
        new File(dir, "b").mkdirs();
        new File(dir, "a").mkdirs();
        prefs.edit().putString("download_path", dir.getPath()).commit();
        download("Birthday surprise");
        d.findViewById(R.id.downloadPathButton).performClick();
        waitFor(() -> chooser() != null);
        View view = chooser().getView();
        ListView list = view.findViewById(R.id.directoryList);
        assertEquals(dir.getPath(), text(view, R.id.directoryPath));
        assertEquals("a", list.getItemAtPosition(0));
        assertEquals("b", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        assertEquals(dir + "/b", text(view, R.id.directoryPath));
        view.findViewById(R.id.directoryUp).performClick();
        assertEquals(dir.getPath(), text(view, R.id.directoryPath));

        view.findViewById(R.id.directoryNew).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        views(name.getWindow().getDecorView(), EditText.class).get(0).setText("new");
        yes();
        assertEquals(dir + "/new", text(view, R.id.directoryPath));
        // Selecting hands the path to the download dialog and removes the chooser; idle lets the
        // fragment transaction run before the checks.
        view.findViewById(R.id.directorySelect).performClick();
        idle();
        assertEquals(dir + "/new", text(d, R.id.downloadPathEditText));
        assertNull(chooser());
    }

    /**
     * Builds a queue entry straight from a site data file, so no dialog is needed. The first four
     * characters become the id, so 4001_sd.mp4 gives 4001.
     */
    private DownloadHolder holder(String siteFile, File file) {
        Video v = new Video();
        v.id = siteFile.substring(0, 4);
        return new DownloadHolder(v, siteUrl + "/media/" + siteFile, file.getName(), file);
    }

    /**
     * Asks the adapter for a new row view instead of reading the list's children, so it works even
     * when the list has not been laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(ListView list, int position) {
        return ((StoredVideo) list.getAdapter().getItem(position)).title;
    }

    /**
     * Queues two downloads, the second under a path that cannot be created, and pauses before the
     * service starts. It then checks the progress text, cancelling a queued item, resuming, the
     * failure shown in its row and a retry once the obstacle is gone.
     */
    @Test
    public void queueShowsProgressPausesCancelsFailsAndRestarts() throws Exception {
        open(-1);
        // blocker is written as an empty regular file, so two.mp4 cannot be created until blocker
        // is deleted.
        File one = new File(dir, "one.mp4"), blocker = new File(dir, "blocker"), two = new File(blocker, "two.mp4");
        Files.write(blocker.toPath(), new byte[0]);
        DownloadHolder first = holder("4001_sd.mp4", one), second = holder("4004_sd.mp4", two);
        activity.addToDownloadQueue(first);
        activity.addToDownloadQueue(second);
        ServiceController<DownloadService> service = service();
        TextView pause = activity.findViewById(R.id.pauseDownload);
        // Pausing before startCommand means the service starts paused, which the zero byte count
        // after the sleep confirms.
        pause.performClick();
        service.startCommand(0, 1);
        View panel = activity.findViewById(R.id.downloader_frame);
        // The counter reads current position over total, here the first of two.
        waitFor(() -> "1/2".equals(text(panel, R.id.partialDownload)));
        assertEquals("0.0%", text(panel, R.id.percentage));
        assertTrue(panel.findViewById(R.id.percentage).isShown());
        Thread.sleep(300);
        assertEquals(0, first.downloadedBytes);

        DownloadHolder third = holder("4005_sd.mp4", new File(dir, "three.mp4"));
        activity.addToDownloadQueue(third);
        activity.findViewById(R.id.showAllDownloads).performClick();
        waitFor(() -> activity.findViewById(R.id.list_downloading) != null);
        ListView downloading = activity.findViewById(R.id.list_downloading), downloaded = activity.findViewById(R.id.list_downloaded);
        assertEquals(3, downloading.getAdapter().getCount());
        // Row 0 is the third download, as the next check shows; cancelling it removes it from the
        // service's queue as well as from the list.
        row(downloading, 0).findViewById(R.id.videoDown_canc).performClick();
        assertEquals(2, downloading.getAdapter().getCount());
        assertFalse(service.get().getDownloads().contains(third));

        // The second click resumes: the first file completes and the second fails because blocker
        // is a file.
        pause.performClick();
        waitFor(() -> second.error != null && downloaded.getAdapter().getCount() == 1);
        assertEquals("one.mp4", title(downloaded, 0));
        assertSameBytes("4001_sd.mp4", one);
        View failed = row(downloading, 0);
        // The failed row shows the holder's error text and keeps its cancel button visible, and
        // that button then serves as retry.
        assertEquals(second.error, text(failed, R.id.videoDown_text));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.videoDown_canc).getVisibility());
        blocker.delete();
        // With the blocker gone, clicking the same button restarts the failed download instead of
        // dropping it.
        failed.findViewById(R.id.videoDown_canc).performClick();
        waitFor(() -> downloaded.getAdapter().getCount() == 2 && shadowOf(service.get()).isStoppedBySelf());
        // The newest finished download is listed first.
        assertEquals("two.mp4", title(downloaded, 0));
        assertSameBytes("4004_sd.mp4", two);
        assertFalse(panel.findViewById(R.id.percentage).isShown());
        service.destroy();
    }

    /**
     * With native_downloader set, confirming passes one request to the system DownloadManager,
     * whose destination is the chosen folder plus the proposed name and .mp4.
     */
    @Test
    public void nativeDownloaderGetsTheRequest() throws Exception {
        open(8);
        prefs.edit().putBoolean("native_downloader", true).putString("download_path", dir.getPath()).commit();
        download("Birthday surprise");
        ok(null, null);
        android.app.DownloadManager manager = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(Uri.fromFile(new File(dir, "Birthday surprise.mp4")), shadowOf(shadowOf(manager).getRequest(0)).getDestination());
    }

    /**
     * Stores a file as an already downloaded video whose id and title are the file name; the
     * timestamp decides the list order, highest first, which the later positions rely on.
     */
    private void stored(File file, long timestamp) {
        StoredVideo video = new StoredVideo();
        video.id = video.title = file.getName();
        video.path = file.getPath();
        video.timestamp = timestamp;
        DownloadManager.addDownloadedVideo(app, video);
    }

    private static void action(ListView list, int position, int which) {
        row(list, position).findViewById(R.id.videoActions).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void downloadsScreenPlaysSharesRenamesDeletesAndClears() throws Exception {
        File base = Environment.getExternalStorageDirectory(), c = new File(base, "c.mp4"), folder = new File(base, "folder");
        new File(folder, "x").mkdirs();
        // Each timestamp is the first letter's char code, so b (98) comes before a (97), folder
        // (2) and gone.mp4 (1).
        for (String n : new String[]{"b.mp4", "a.mp4"}) {
            Files.write(new File(base, n).toPath(), n.getBytes());
            stored(new File(base, n), n.charAt(0));
        }
        // The folder entry survives clear_invalid_files, while the missing gone.mp4 is the one
        // entry it removes (4 to 3).
        stored(folder, 2);
        stored(new File(base, "gone.mp4"), 1);
        open(12);
        waitFor(() -> activity.findViewById(R.id.list_downloaded) != null);
        ListView list = activity.findViewById(R.id.list_downloaded);
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(PlayVideo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        action(list, 0, 1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        action(list, 0, 2);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = views(rename.getWindow().getDecorView(), EditText.class).get(0);
        // Renaming to a would clash with the existing a.mp4, so a file_exists alert appears and
        // the rename dialog stays open for another try.
        name.setText("a");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(str(R.string.file_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        name.setText("c");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The rename moves the file on disk and updates the title in place, at the top of the
        // list.
        assertTrue(c.exists());
        assertEquals("c", title(list, 0));

        shadowOf(activity).clickMenuItem(R.string.clear_invalid_files);
        assertEquals(3, list.getAdapter().getCount());
        // Index 2 is the folder entry: its first confirmation is followed by a video_delete_anyway
        // prompt, and only the second confirmation removes it.
        action(list, 2, 3);
        yes();
        assertEquals(str(R.string.video_delete_anyway), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        assertEquals(2, list.getAdapter().getCount());
        action(list, 0, 3);
        yes();
        // Deleting c removes the file on disk, not only the list entry.
        assertFalse(c.exists());
        action(list, 0, 3);
        yes();
        // Once the last entry is deleted, the list gives way to the empty text in infoText.
        assertTrue(activity.findViewById(R.id.infoText).isShown());
        assertEquals(str(R.string.empty), text(activity.findViewById(R.id.content_frame), R.id.infoText));
    }
}
