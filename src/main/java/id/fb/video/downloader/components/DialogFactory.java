/*
 * Builds the app's dialogs. One is a rename prompt that cleans typed characters and checks the
 * name against files in a directory before passing it to a TextCallback. The others are icon
 * lists, where two factory overloads turn FontAwesome icons or drawable resource ids into
 * Drawables of the same size. The rename prompt creates and shows its own dialog, then takes over
 * the positive button, so the dialog closes only when a name is accepted. IconAdapter draws the
 * prepared Drawables beside titles in the theme's alert-dialog list item layout.
 */
package id.fb.video.downloader.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;

import java.io.File;
import java.util.List;

public class DialogFactory {

    /**
     * Receives the trimmed name without the extension, and only after it passed the empty-name and
     * existing-file checks.
     */
    public interface TextCallback {
        void onFinish(String text);
    }

    /**
     * Shown on top of the still-open rename dialog; the close button has no listener, so it just
     * dismisses this message.
     */
    private static void showFileExistsDialog(final Context ctx) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.file_exists);
        builder.setMessage(R.string.file_different_name);
        builder.setPositiveButton(R.string.close, null);

        builder.show();
    }

    /**
     * The builder must already carry a positive button, since its click handler is replaced after
     * show. ext is appended to the name as is, so it needs its own dot: "clip" with ".mp4" checks
     * dir/clip.mp4.
     */
    public static void setupRenameVideoDialog(AlertDialog.Builder builder, final Context ctx, final File dir, String currentName, final String ext, final TextCallback callback) {
        final EditText editText = new EditText(ctx);

        // Every occurrence of these characters in typed or pasted text becomes '-'; the dot is
        // included, so the user cannot type an extension.
        final String bannedChars = ".|?*<\":>+[]\\`/'#=";
        // Walks only the inserted range start..end of source and swaps banned characters; typing
        // "a/b" produces "a-b".
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            StringBuilder ret = new StringBuilder(source.toString());
            boolean usedWrongChar = false;
            for (int i = start; i < end; i++) {
                for (int j = 0; j < bannedChars.length(); j++) {
                    if (ret.charAt(i) == bannedChars.charAt(j)) {
                        ret.setCharAt(i, '-');
                        usedWrongChar = true;
                    }
                }
            }

            // One toast per filter call, however many characters were replaced.
            if (usedWrongChar) {
                Toast.makeText(ctx, R.string.invalid_char, Toast.LENGTH_SHORT).show();
            }

            return ret.toString();
        };
        editText.setFilters(new InputFilter[]{filter});

        // The field is pre-filled only when Utility.isValid accepts currentName; otherwise it
        // starts empty.
        if (Utility.isValid(currentName))
            editText.setText(currentName);

        // 20dp converted to pixels, used as the padding on all four sides of the field.
        int paddingPixel = Utility.getPxFromDp(ctx, 20);

        // create() rather than show(), so the view and soft-input mode are set before the dialog
        // appears.
        final AlertDialog dialog = builder.create();
        dialog.setView(editText, paddingPixel, paddingPixel, paddingPixel, paddingPixel);

        // The keyboard resizes the window instead of covering the text field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Must come before getButton, because AlertDialog creates its buttons only when shown.
        dialog.show();

        //replace the positive button listener so the dialog stays open on invalid input
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // With the default handler bypassed, nothing dismisses the dialog except the explicit
        // dismiss on the success path.
        btn.setOnClickListener(v -> {
            String name = editText.getText().toString().trim();

            // Whitespace-only input is rejected here and the dialog stays open.
            if (name.trim().length() > 0) {
                //check if exists
                File file = new File(dir, name.trim() + ext);
                // File.length() is 0 for a missing file, so a missing or empty file both count as
                // free; only a non-empty file blocks the name.
                if (file.length() > 0) {
                    showFileExistsDialog(ctx);
                } else {
                    // The callback runs before dismiss and receives the trimmed name.
                    callback.onFinish(name);
                    dialog.dismiss();
                }
            } else {
                Toast.makeText(ctx, R.string.invalid_name, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * titles and icons must be the same length, or IllegalArgumentException is thrown. A null icon
     * becomes a transparent square of the same size, so its title lines up with the others.
     */
    public static IconAdapter getDialogIconAdapter(Activity act, List<String> titles, FontAwesome.Icon[] icons) {
        if (titles.size() != icons.length) {
            throw new IllegalArgumentException("Sizes don't match");
        }

        Drawable[] drawables = new Drawable[icons.length];
        // Pixel size for the placeholders; it matches the 26dp the IconicsDrawable sizes itself
        // to.
        int size = Utility.getPxFromDp(act, 26);

        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                drawables[i] = new IconicsDrawable(act)
                        .icon(icons[i])
                        .color(0xFF757575)
                        .sizeDp(26);
            } else {
                drawables[i] = new ColorDrawable(Color.TRANSPARENT);
                // Bounds are required because IconAdapter uses setCompoundDrawables, which draws
                // with existing bounds, and a ColorDrawable has no intrinsic size.
                drawables[i].setBounds(0, 0, size, size);
            }
        }

        // Reads the theme's alert-dialog attributes so the list uses the same item layout as a
        // standard dialog list. The array is recycled once the constructor has taken the layout
        // id.
        TypedArray a = act.obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        IconAdapter adapter = new IconAdapter(act, a, titles, drawables);
        a.recycle();
        return adapter;
    }

    /**
     * Resource-id variant where 0 marks a row with no icon and gets the transparent placeholder.
     */
    public static IconAdapter getDialogIconAdapter(Activity act, List<String> titles, int[] icons) {
        if (titles.size() != icons.length) {
            throw new IllegalArgumentException("Sizes don't match");
        }

        Drawable[] drawables = new Drawable[icons.length];
        int size = Utility.getPxFromDp(act, 26);
        int col = ContextCompat.getColor(act, R.color.md_grey_600);

        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != 0) {
                Drawable draw = Utility.getVectorDrawable(act, icons[i], col);
                // Explicit bounds for the same reason as the placeholders, so every row's icon is
                // 26dp square.
                draw.setBounds(0, 0, size, size);
                drawables[i] = draw;
            } else {
                drawables[i] = new ColorDrawable(Color.TRANSPARENT);
                drawables[i].setBounds(0, 0, size, size);
            }
        }

        TypedArray a = act.obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        IconAdapter adapter = new IconAdapter(act, a, titles, drawables);
        a.recycle();
        return adapter;
    }

    /**
     * ArrayAdapter that adds a left icon to each row; imgs is parallel to the titles and indexed
     * by position.
     */
    public static class IconAdapter extends ArrayAdapter<String> {

        private Drawable[] imgs;

        @SuppressLint("PrivateResource")
        IconAdapter(Activity act, TypedArray a, List<String> titles, Drawable[] drawables) {
            // The layout id falls back to 0 when the theme does not define listItemLayout.
            super(act, a.getResourceId(R.styleable.AlertDialog_listItemLayout, 0), titles);

            this.imgs = drawables;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row and sets its text; this method only adds
            // the icon.
            View view = super.getView(position, convertView, parent);

            int pad = Utility.getPxFromDp(parent.getContext(), 24);
            TextView textView = view.findViewById(android.R.id.text1);
            // 24dp gap between icon and text, recomputed on every bind.
            textView.setCompoundDrawablePadding(pad);
            textView.setCompoundDrawables(imgs[position], null, null, null);

            return view;
        }
    }

}
