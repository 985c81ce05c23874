/*
 * Shows a dialog where the user picks a file name, a target folder and, for FB_VIDEO items,
 * standard or HD quality, then hands the chosen file and URL to a callback. build stores the video
 * and callback, onCreateDialog fills the fields from default shared preferences and asks
 * FacebookServer to refresh the video links, and onResume wires the OK button so it validates
 * before closing. The folder can be typed or picked through a DirectoryChooserFragment, whose
 * result returns through onSelectDirectory. On a valid OK, the quality choice and folder are saved
 * back to preferences and returnToCaller dismisses the dialog and invokes the callback.
 */
package id.fb.video.downloader.components;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;
import id.fb.video.downloader.dirchooser.DirectoryChooserConfig;
import id.fb.video.downloader.dirchooser.DirectoryChooserFragment;
import id.fb.video.downloader.model.Video;
import id.fb.video.downloader.model.VideoType;
import id.fb.video.downloader.server.FacebookServer;
import id.fb.video.downloader.server.ParserUtils;

import java.io.File;

public class VideoDownloadDialog extends DialogFragment implements DirectoryChooserFragment.OnFragmentInteractionListener {
    private static final String TAG = VideoDownloadDialog.class.getSimpleName();
    private static final String PREFS_DOWN_PATH = "download_path";
    private static final String PREFS_HD_QUALITY = "download_hd";
    /**
     * Fallback folder used when no path has been saved yet under PREFS_DOWN_PATH.
     */
    private static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().getPath() + "/Movies/Facebook";
    private Video video;
    private OnCompleted callback;
    private DirectoryChooserFragment folderChooser;
    private DirectoryChooserConfig folderChooserConfig;
    private Button positiveButton;
    private TextInputLayout downloadNameTextLayout;
    private EditText downloadNameEditText;
    private TextInputLayout downloadPathTextLayout;
    private EditText downloadPathEditText;
    private RadioGroup radioGroup;
    private SharedPreferences prefs;

    /**
     * Fields are set directly rather than through arguments, so they are not kept across
     * re-creation; onCreateDialog then finds them null and dismisses.
     */
    public static VideoDownloadDialog build(Video video, OnCompleted callback) {
        VideoDownloadDialog dialog = new VideoDownloadDialog();
        dialog.video = video;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // Without a video or callback the dialog is dismissed, and an empty dialog is still
        // returned because this method must return one.
        if (video == null || callback == null) {
            dismissAllowingStateLoss();
        } else {
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_video_download, null);
            if (video.type != VideoType.FB_VIDEO) {
                dialogView.findViewById(R.id.videoQualityBox).setVisibility(View.GONE);
            }
            // prefs must be assigned here, before getFilename runs further down, because
            // getFilename reads the "filename_id" preference.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean hd = prefs.getBoolean(PREFS_HD_QUALITY, false);
            String path = prefs.getString(PREFS_DOWN_PATH, DEFAULT_PATH);
            folderChooserConfig = DirectoryChooserConfig.builder()
                    .allowNewDirectoryNameModification(true)
                    .allowReadOnlyDirectory(false)
                    .initialDirectory(path)
                    .newDirectoryName("")
                    .build();
            downloadNameTextLayout = dialogView.findViewById(R.id.downloadNameTextLayout);
            downloadNameEditText = dialogView.findViewById(R.id.downloadNameEditText);
            downloadPathTextLayout = dialogView.findViewById(R.id.downloadPathTextLayout);
            downloadPathEditText = dialogView.findViewById(R.id.downloadPathEditText);
            radioGroup = dialogView.findViewById(R.id.qualityRadioGroup);
            // HD starts disabled and standard is checked until the link refresh reports whether an
            // HD source exists.
            radioGroup.check(R.id.standardQualityRadio);
            final RadioButton hdRadio = radioGroup.findViewById(R.id.hdQualityRadio);
            hdRadio.setEnabled(false);
            hdRadio.setText(R.string.checking);
            // The callback ignores its result and reads srcHQ from the same video object; the
            // saved HD preference is applied only when an HD link turns out to be valid.
            FacebookServer.getInstance().updateVideoLinks(video, result -> {
                if (Utility.isValid(video.srcHQ)) {
                    radioGroup.check(hd ? R.id.hdQualityRadio : R.id.standardQualityRadio);
                    hdRadio.setText(R.string.quality_hd);
                    hdRadio.setEnabled(true);
                } else {
                    hdRadio.setText(R.string.hd_not_available);
                }
            });
            dialogView.findViewById(R.id.downloadPathButton).setOnClickListener(view -> openChooser());
            downloadPathEditText.setText(path);
            // Editing the folder clears both error messages so stale ones vanish; the checks run
            // again when OK is pressed.
            downloadPathEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    downloadPathTextLayout.setError(null);
                    downloadNameTextLayout.setError(null);
                }
            });
            downloadNameEditText.setText(getFilename());
            // Each name change re-checks whether a file already exists at the new target, so the
            // error shows while typing.
            downloadNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkFilenameValidity();
                }
            });
            // The positive button gets a null listener here and its real handler in onResume, so
            // failed validation keeps the dialog open.
            builder.setView(dialogView)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog's buttons exist only once it is shown, which is why the OK handler is
        // attached here and not in onCreateDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) getDialog();
        if (dialog != null) {
            positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                // The name is checked before the folder, so only the first failing check is
                // reported in the toast.
                if (!checkFilenameValidity()) {
                    Toast.makeText(getActivity(), R.string.file_exists, Toast.LENGTH_SHORT).show();
                } else if (!checkPathValidity()) {
                    Toast.makeText(getActivity(), R.string.create_folder_error_no_write_access, Toast.LENGTH_SHORT).show();
                } else {
                    // Preferences are saved only after both checks pass, so a rejected folder is
                    // never stored as the next default.
                    prefs.edit()
                            .putBoolean(PREFS_HD_QUALITY, radioGroup.getCheckedRadioButtonId() == R.id.hdQualityRadio)
                            .putString(PREFS_DOWN_PATH, downloadPathEditText.getText().toString())
                            .apply();
                    returnToCaller();
                }
            });
            checkFilenameValidity();
        }
    }

    @Override
    public void onSelectDirectory(String path) {
        Log.d("Chooser", path);
        // An unwritable pick leaves the chooser open so the user can choose again.
        if (isPathWritable(new File(path))) {
            downloadPathEditText.setText(path);
            folderChooser.dismiss();
        } else {
            Toast.makeText(getActivity(), R.string.create_folder_error_no_write_access, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancelChooser() {
        folderChooser.dismiss();
    }

    private void openChooser() {
        // The shared config is changed in place so the chooser opens at whatever folder is
        // currently typed.
        folderChooserConfig.initialDirectory = downloadPathEditText.getText().toString();
        folderChooser = DirectoryChooserFragment.newInstance(folderChooserConfig);
        folderChooser.setDirectoryChooserListener(this);
        folderChooser.show(getActivity().getFragmentManager(), null);
    }

    private boolean checkPathValidity() {
        boolean canWrite = isPathWritable(new File(downloadPathEditText.getText().toString()));
        downloadPathTextLayout.setError(canWrite ? null : getString(R.string.create_folder_error_no_write_access));
        return canWrite;
    }

    // The name is valid only while no non-empty file exists at the target path
    private boolean checkFilenameValidity() {
        boolean fileExists = getFilePath().length() > 0;
        downloadNameTextLayout.setError(fileExists ? getString(R.string.file_exists) : null);
        return !fileExists;
    }

    private String getFilename() {
        String filename;
        // The cleaned title is used only if it stays valid after illegal characters are removed
        // and the "filename_id" preference is off; otherwise FB videos use their id and other
        // items a name taken from the source URL.
        if (Utility.isValid(video.title) && !prefs.getBoolean("filename_id", false) && Utility.isValid(Utility.parseIllegalChars(video.title))) {
            filename = Utility.parseIllegalChars(video.title);
        } else if (video.type == VideoType.FB_VIDEO) {
            filename = video.id;
        } else {
            filename = ParserUtils.getFilename(video.src);
            // GIF names get the last five characters of the URL's hash code as a prefix; a hash of
            // 1234567890 gives "67890_" in front of the name.
            if (video.type == VideoType.GIF) {
                String sub = String.valueOf(video.src.hashCode());
                filename = sub.substring(sub.length() - 5) + "_" + filename;
            }
        }
        return ParserUtils.getSafeUnicodeString(filename);
    }

    private File getFilePath() {
        // The extension always comes from src, even when the HD URL is what gets downloaded.
        String extension = ParserUtils.getExtensionFromUrl(video.src);
        String filename = ParserUtils.getSafeUnicodeString(downloadNameEditText.getText().toString()) + extension;
        String path = downloadPathEditText.getText().toString();
        return new File(path, filename);
    }

    private void returnToCaller() {
        dismissAllowingStateLoss();
        String url;
        // HD falls back to the standard src when srcHQ is not valid, even if the HD radio is
        // checked.
        boolean enableHD = radioGroup.getCheckedRadioButtonId() == R.id.hdQualityRadio;
        if (enableHD && Utility.isValid(video.srcHQ)) {
            url = video.srcHQ;
        } else {
            url = video.src;
        }
        Log.d(TAG, "HD enabled: " + enableHD);
        Log.d(TAG, "SRC: " + video.src);
        Log.d(TAG, "SRC HD: " + video.srcHQ);
        // getFilePath rebuilds the target from the current field texts, matching what was
        // validated a moment earlier.
        callback.onCompleted(getFilePath(), url);
    }

    // Probes writability by creating the directory tree plus a temporary entry and deleting it again
    private boolean isPathWritable(File path) {
        try {
            File tmpFile = new File(path, ".tmp");
            tmpFile.mkdirs();
            tmpFile.createNewFile();
            // The result depends only on the delete call returning true; any exception gives
            // false. Directories created on the way by mkdirs are left in place.
            return tmpFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public interface OnCompleted {
        void onCompleted(File filePath, String url);
    }
}
