/*
 * Shows finished downloads in a list. Each row has a rounded thumbnail loaded by Glide, a size
 * line and a title. The row's actions button reports the video and its position to an optional
 * ClickListener. The Glide options are built once in the constructor and shared by every row. The
 * list is kept as passed, not copied, and getCount treats null as empty.
 */
package id.fb.video.downloader.components;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;
import id.fb.video.downloader.fragments.BaseFragment;
import id.fb.video.downloader.fragments.BaseListVideos;
import id.fb.video.downloader.model.StoredVideo;
import id.fb.video.downloader.model.VideoType;

import java.util.List;

public class DownloadedAdapter extends BaseAdapter {
    /**
     * Used for Glide.with, so image loads follow this fragment's lifecycle.
     */
    private Fragment fragment;
    private LayoutInflater inflater;

    private List<StoredVideo> videos;
    private ClickListener listener;

    private RequestOptions glideOptions;

    public DownloadedAdapter(BaseFragment fragment, List<StoredVideo> videos) {
        this.fragment = fragment;
        inflater = LayoutInflater.from(fragment.getContext());

        this.videos = videos;

        Drawable drawable = Utility.getVectorDrawable(fragment.getContext(),
                R.drawable.ic_videocam_black_24dp,
                fragment.getColor(R.color.md_blue_grey_500));

        // The same camera icon serves as placeholder and error image. RESOURCE caches the
        // transformed, rounded result on disk.
        glideOptions = new RequestOptions()
                .placeholder(drawable)
                .error(drawable)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .transform(new RoundedCorners(fragment.getContext()));
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list shows zero rows instead of throwing.
        return videos != null ? videos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StoredVideo video = videos.get(position);

        BaseListVideos.ViewHolder holder;

        // New rows look up their views once and keep them in a tag; recycled rows reuse that
        // holder.
        if (convertView == null) {
            holder = new BaseListVideos.ViewHolder();
            convertView = inflater.inflate(R.layout.item_video, parent, false);

            holder.title = convertView.findViewById(R.id.videoName);
            holder.owner = convertView.findViewById(R.id.videoOwner);
            holder.date = convertView.findViewById(R.id.videoDate);
            holder.length = convertView.findViewById(R.id.videoLength);
            holder.image = convertView.findViewById(R.id.videoImage);
            holder.actions = convertView.findViewById(R.id.videoActions);

            convertView.setTag(holder);
        } else {
            holder = (BaseListVideos.ViewHolder) convertView.getTag();
        }

        // GIF rows load the file at video.path for the thumbnail; all other types load
        // video.imgUrl.
        String imgUrl = video.type == VideoType.GIF ? video.path : video.imgUrl;

        Glide.with(fragment)
                .load(imgUrl)
                .apply(glideOptions)
                .into(holder.image);

        // The owner view shows the file dimension text.
        holder.owner.setText(video.getFileDimension());

        // A null or empty title falls back to the grey "no title" string. The colour is reset in
        // both branches, so a recycled row never keeps the wrong one.
        if (video.title != null && video.title.length() > 0) {
            holder.title.setText(video.title);
            holder.title.setTextColor(Color.BLACK);
        } else {
            holder.title.setText(R.string.video_no_title);
            holder.title.setTextColor(Color.GRAY);
        }

        // Set again on every bind so a recycled row reports its current video. listener is read at
        // click time, so setListener may be called after the rows exist.
        holder.actions.setOnClickListener(v -> {
            if(listener != null)
                listener.onClick(video, position);
        });

        return convertView;
    }

    public interface ClickListener {
        void onClick(StoredVideo video, int position);
    }
}
