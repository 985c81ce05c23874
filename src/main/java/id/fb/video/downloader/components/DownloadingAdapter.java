/*
 * Lists running downloads with a thumbnail, name, progress bar, status text, percentage and a
 * cancel-or-restart button. getView binds the parts that stay fixed for a row, then calls
 * updateViewHolder for the parts that change with progress. updateViewHolder is public, so a
 * caller holding a row's ViewHolder can refresh just that row. setList replaces the backing list.
 * Drawing only reflects it after the adapter is told the data changed.
 */
package id.fb.video.downloader.components;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;
import id.fb.video.downloader.fragments.BaseFragment;
import id.fb.video.downloader.model.DownloadHolder;

import java.util.List;
import java.util.Locale;

public class DownloadingAdapter extends BaseAdapter {

    private Fragment fragment;
    private LayoutInflater inflater;

    private List<DownloadHolder> videos;
    private ClickListener listener;

    private RequestOptions glideOptions;

    /**
     * Both icons are built once and swapped onto the row button by updateViewHolder depending on
     * error state.
     */
    private Drawable iconCanc, iconRestart;

    public DownloadingAdapter(BaseFragment fragment, List<DownloadHolder> videos) {
        this.fragment = fragment;
        inflater = LayoutInflater.from(fragment.getContext());

        this.videos = videos;

        iconCanc = Utility.getVectorDrawable(fragment.getContext(),
                R.drawable.ic_clear_black_24dp,
                fragment.getColor(R.color.md_blue_grey_500));

        iconRestart = Utility.getVectorDrawable(fragment.getContext(),
                R.drawable.ic_replay_black_24dp,
                fragment.getColor(R.color.md_blue_grey_500));

        Drawable drawable = Utility.getVectorDrawable(fragment.getContext(),
                R.drawable.ic_videocam_black_24dp,
                fragment.getColor(R.color.md_blue_grey_500));

        glideOptions = new RequestOptions()
                .placeholder(drawable)
                .error(drawable)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .transform(new RoundedCorners(fragment.getContext()));
    }

    /**
     * Only swaps the reference; no change notification is sent from here.
     */
    public void setList(List<DownloadHolder> videos) {
        this.videos = videos;
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return videos != null ? videos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DownloadHolder holder = videos.get(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_downloader, parent, false);

            viewHolder.name = convertView.findViewById(R.id.videoDown_name);
            viewHolder.length = convertView.findViewById(R.id.videoDown_length);

            viewHolder.image = convertView.findViewById(R.id.videoDown_image);
            viewHolder.canc = convertView.findViewById(R.id.videoDown_canc);

            viewHolder.progress = convertView.findViewById(R.id.videoDown_progress);
            viewHolder.info = convertView.findViewById(R.id.videoDown_text);
            viewHolder.percent = convertView.findViewById(R.id.videoDown_percent);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Glide.with(fragment)
                .load(holder.video.thumbnail)
                .apply(glideOptions)
                .into(viewHolder.image);

        // name must be non-null; an empty name shows the grey "no title" text.
        if (holder.name.length() > 0) {
            viewHolder.name.setText(holder.name);
            viewHolder.name.setTextColor(Color.BLACK);
        } else {
            viewHolder.name.setText(R.string.video_no_title);
            viewHolder.name.setTextColor(Color.GRAY);
        }

        // The length field is blanked on every bind so a recycled row shows nothing stale.
        viewHolder.length.setText("");

        // A 0-100 scale, so getPercentage can be passed straight to setProgress.
        viewHolder.progress.setMax(100);
        // Rebound each time so a recycled row cancels or restarts its current download, and the
        // listener is looked up at click time.
        viewHolder.canc.setOnClickListener(v -> {
            if (listener != null)
                listener.onCancelClick(holder, position);
        });

        updateViewHolder(viewHolder, holder);

        return convertView;
    }

    /**
     * The percentage is truncated for the bar, so 45.7 shows as 45. For the text, an error wins
     * over info, and info wins over the byte counts.
     */
    public void updateViewHolder(ViewHolder holder, DownloadHolder download) {
        holder.progress.setProgress((int) download.getPercentage());

        if (Utility.isValid(download.error)) {
            holder.info.setText(download.error);
        } else if (Utility.isValid(download.info)) {
            holder.info.setText(download.info);
        } else {
            // The 1f makes the division floating point; 5242880 bytes gives 5.00.
            float mbDown = (download.downloadedBytes * 1f / 1024f / 1024f);

            // With no known total the line reads like "3.50 / ? MB".
            if (download.totalBytes > 0) {
                float mbTot = (download.totalBytes * 1f / 1024f / 1024f);

                holder.info.setText(String.format(Locale.getDefault(), "%.02f / %.02f MB", mbDown, mbTot));
            } else {
                holder.info.setText(String.format(Locale.getDefault(), "%.02f / ? MB", mbDown));
            }
        }

        // One decimal, such as "45.7%"; left blank when the total size is unknown.
        holder.percent.setText(download.totalBytes > 0 ? String.format(Locale.getDefault(), "%.01f%%", download.getPercentage()) : "");
        // At 100 or more the button is hidden but keeps its space (INVISIBLE) and stops taking
        // clicks.
        if (download.getPercentage() >= 100) {
            holder.canc.setVisibility(View.INVISIBLE);
            holder.canc.setClickable(false);
        } else {
            holder.canc.setVisibility(View.VISIBLE);
            holder.canc.setClickable(true);
        }
        // The icon is chosen by a null check only. A non-null error that Utility.isValid rejects
        // still gets the restart icon, while its text falls through to info or bytes.
        holder.canc.setImageDrawable(download.error != null ? iconRestart : iconCanc);
    }

    /**
     * One callback covers both cancel and restart; the receiver tells them apart from the holder's
     * state.
     */
    public interface ClickListener {
        void onCancelClick(DownloadHolder holder, int position);
    }

    /**
     * Field access is package-private, so only code in this package can hand a ViewHolder to
     * updateViewHolder.
     */
    public static class ViewHolder {
        TextView name, length;
        ImageView image, canc;

        ProgressBar progress;
        TextView info, percent;
    }
}
