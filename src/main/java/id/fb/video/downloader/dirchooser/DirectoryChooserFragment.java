/*
 * A dialog fragment that lists the subfolders of current and moves through them with changeFolder.
 * After onCreate, changeFolder is the only place current changes, and only once the folder could
 * be listed. Settings come from a parcelled DirectoryChooserConfig, or its defaults when none is
 * given. They decide the start folder, the new-folder name and whether a read-only folder may be
 * picked. The chosen path and cancels, from the button or from the dialog itself, go to the
 * listener set by setDirectoryChooserListener; with no listener they are ignored.
 */
package id.fb.video.downloader.dirchooser;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import id.fb.video.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user browse folders, go up, make a new folder and pick the current one. The choice or
 * the cancel goes to the listener, which dismisses this dialog.
 */
public class DirectoryChooserFragment extends DialogFragment {
    private static final String ARG_CONFIG = "config";

    private DirectoryChooserConfig config;
    private OnFragmentInteractionListener listener;
    private File current;
    /**
     * Backing list of the adapter; it is refilled in place and followed by notifyDataSetChanged.
     */
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathText;
    private Button upButton;

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDirectoryChooserListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        config = getArguments() != null ? getArguments().getParcelable(ARG_CONFIG) : null;
        if (config == null)
            config = DirectoryChooserConfig.builder().build();
        // current is set before any view exists, so onCreateView can list it right away.
        current = startFolder(config.initialDirectory());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.directory_chooser, container, false);
        pathText = view.findViewById(R.id.directoryPath);
        upButton = view.findViewById(R.id.directoryUp);
        ListView list = view.findViewById(R.id.directoryList);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        // Rows hold bare names, so the child path is rebuilt from the current folder.
        list.setOnItemClickListener((parent, v, position, id) -> changeFolder(new File(current, names.get(position))));
        upButton.setOnClickListener(v -> {
            // At the root getParentFile is null and nothing happens; the button is disabled there
            // too.
            if (current.getParentFile() != null)
                changeFolder(current.getParentFile());
        });
        view.findViewById(R.id.directoryNew).setOnClickListener(v -> showNewFolderDialog());
        view.findViewById(R.id.directorySelect).setOnClickListener(v -> selectFolder());
        view.findViewById(R.id.directoryCancel).setOnClickListener(v -> {
            if (listener != null)
                listener.onCancelChooser();
        });
        // Runs after the adapter and views exist, since changeFolder updates them.
        changeFolder(current);
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside the dialog is reported like the cancel button.
        if (listener != null)
            listener.onCancelChooser();
    }

    // The configured folder, or its nearest existing parent, or the external storage.
    private static File startFolder(String path) {
        // Example: for a/b/c where only a exists, the loop climbs to a. An empty or null path, or
        // one with no existing ancestor, gives the external storage root.
        File folder = path != null && !path.isEmpty() ? new File(path) : null;
        while (folder != null && !folder.isDirectory())
            folder = folder.getParentFile();
        return folder != null ? folder : Environment.getExternalStorageDirectory();
    }

    private void changeFolder(File folder) {
        // listFiles returns null for a folder that cannot be read; the view then stays on the old
        // folder.
        File[] children = folder.listFiles();
        if (children == null) {
            Toast.makeText(getActivity(), R.string.dl_folder_unreadable, Toast.LENGTH_SHORT).show();
            return;
        }
        current = folder;
        names.clear();
        for (File child : children) {
            // Only folders are listed, with hidden ones starting with a dot left out, in
            // case-insensitive name order.
            if (child.isDirectory() && !child.getName().startsWith("."))
                names.add(child.getName());
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        adapter.notifyDataSetChanged();
        pathText.setText(current.getAbsolutePath());
        upButton.setEnabled(current.getParentFile() != null);
    }

    private void selectFolder() {
        // Unless the config allows read-only folders, a folder without write access cannot be
        // picked.
        if (!config.allowReadOnlyDirectory() && !current.canWrite()) {
            Toast.makeText(getActivity(), R.string.create_folder_error_no_write_access, Toast.LENGTH_SHORT).show();
        } else if (listener != null) {
            listener.onSelectDirectory(current.getAbsolutePath());
        }
    }

    private void showNewFolderDialog() {
        EditText nameText = new EditText(getActivity());
        nameText.setSingleLine(true);
        nameText.setHint(R.string.dl_folder_name);
        if (config.newDirectoryName() != null)
            nameText.setText(config.newDirectoryName());
        // When renaming is not allowed, the preset name is shown but cannot be edited.
        nameText.setEnabled(config.allowNewDirectoryNameModification());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dl_new_folder)
                .setView(nameText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> createFolder(nameText.getText().toString().trim()))
                .show();
    }

    private void createFolder(String name) {
        File folder = new File(current, name);
        // Empty names and names with a slash fail. An existing folder of that name is not an error
        // and is simply opened.
        if (name.isEmpty() || name.contains("/") || !(folder.isDirectory() || folder.mkdir())) {
            Toast.makeText(getActivity(), R.string.dl_folder_error, Toast.LENGTH_SHORT).show();
        } else {
            changeFolder(folder);
        }
    }

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(String path);

        void onCancelChooser();
    }
}
