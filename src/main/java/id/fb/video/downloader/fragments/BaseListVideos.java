/*
 * Shows a scrolling list of videos in a RecyclerView, mixing in native ad rows at
 * remote-configured positions and an optional "load more" footer row, and offers per-video actions
 * through an icon dialog. Subclasses feed data in through addVideos, setVideosList and
 * clearVideos, and register callbacks for refresh, footer and bookmark changes. The fragment's
 * videos list is shared with the inner adapter, which maps each adapter position to a video index
 * by skipping ad rows. onCreateView must run before enableFooterButton, onResume or binding,
 * because it creates the adapter and the dialog text list they use. onResume turns the
 * thumbnail-size preference into a pixel size and rebinds rows when it changes.
 */
package id.fb.video.downloader.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.RequestBuilder;

import id.fb.video.downloader.MyApplication;
import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;
import id.fb.video.downloader.components.DialogFactory;
import id.fb.video.downloader.components.RoundedCorners;
import id.fb.video.downloader.model.Video;
import id.fb.video.downloader.model.VideoType;
import id.fb.video.downloader.server.FacebookServer;
import id.fb.video.downloader.util.NativeAdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseListVideos extends BaseFragment {

    /**
     * Builds an arguments bundle that carries the username under the "username" key.
     */
    public static Bundle getIntent(String username) {
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        return bundle;
    }

    /**
     * Set through enableRefreshButton; while it is null the refresh menu item stays hidden, which
     * keeps onOptionsItemSelected from calling it.
     */
    View.OnClickListener refreshListener;
    public View.OnClickListener savedVideosChangeListener;
    RecyclerView recyclerView;
    TextView message;
    VideoListAdapter adapter;
    List<Video> videos = new ArrayList<>();

    /**
     * Mutable only by index: Arrays.asList in onCreateView gives a fixed-size list, so showDialog
     * may call set but not add or remove.
     */
    private List<String> dialogTexts;

    private DialogFactory.IconAdapter dialogAdapter;
    /**
     * Assigned by the adapter when it inflates the footer row, so setRefreshing can disable it
     * while a load is running.
     */
    View footerButton;
    private boolean isRefreshing;
    /**
     * Thumbnail edge length in pixels, derived in onResume and applied to each row's image on
     * bind.
     */
    public int thumbsize;

    /**
     * Appends only videos not already present, judged by List.contains and therefore Video's
     * equals, so passing the same batch twice adds nothing the second time; the adapter is
     * refreshed only once it exists.
     */
    public void addVideos(List<Video> videos) {
        for (Video video : videos) {
            if (!this.videos.contains(video)) {
                this.videos.add(video);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the shared list reference that the adapter reads from; the adapter is not notified
     * here.
     */
    public void setVideosList(List<Video> videos) {
        this.videos = videos;
    }

    /**
     * Empties the shared list in place; the adapter is not notified here.
     */
    public void clearVideos() {
        videos.clear();
    }

    public void setSavedVideosChangeListener(View.OnClickListener savedVideosChangeListener) {
        this.savedVideosChangeListener = savedVideosChangeListener;
    }

    public void enableRefreshButton(View.OnClickListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void enableFooterButton(View.OnClickListener listener) {
        // Goes straight to the adapter, so it needs onCreateView to have run first.
        adapter.setFooterViewListener(listener);
    }

    /**
     * Invalidating the options menu makes onPrepareOptionsMenu run again, which hides the refresh
     * item while refreshing and shows it afterwards.
     */
    public void setRefreshing(boolean refreshing) {
        isRefreshing = refreshing;
        if (getActivity() != null) {
            getMainActivity().supportInvalidateOptionsMenu();
            setLoading(refreshing);
        }
        if (footerButton != null) {
            footerButton.setEnabled(!refreshing);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_video, container, false);
        message = view.findViewById(R.id.infoText);
        message.setText(R.string.no_video_to_show);
        message.setTextColor(Color.LTGRAY);
        // The plain float overload of setTextSize takes scaled pixels (sp).
        message.setTextSize(46);
        adapter = new VideoListAdapter();
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // vertical divider between rows
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        dialogTexts = Arrays.asList(getResources().getStringArray(R.array.video_options_list));
        // The icon order fixes the item indexes that showDialog's switch relies on: 0 play, 1
        // download, 2 share, 3 bookmark, 4 copy link.
        dialogAdapter = DialogFactory.getDialogIconAdapter(getActivity(), dialogTexts, new int[]{
                R.drawable.ic_play_arrow_black_24dp,
                R.drawable.ic_file_download_black_24dp,
                R.drawable.ic_share_black_24dp,
                R.drawable.ic_star_black_24dp,
                R.drawable.ic_content_copy_black_24dp});
        return view;
    }

    public void onVideoClick(final Video video) {
        playVideoWithHDCheck(video);
    }

    /**
     * A GIF row starts out showing its still thumbnail under an overlay. Tapping while the overlay
     * is visible spins the overlay background and loads the animated source, using the thumbnail
     * as Glide's interim image. Tapping while the overlay is hidden goes back to the still
     * thumbnail and shows the overlay again.
     */
    private void setupGif(final Video video, final VideoHolder holder, final com.bumptech.glide.request.RequestOptions glideOptions) {
        holder.gifOverlay.setVisibility(View.VISIBLE);
        holder.image.setOnClickListener(new View.OnClickListener() {
            // Created lazily once per listener, that is once per bind of a GIF row, and reused on
            // later taps.
            private RotateAnimation animation;

            @Override
            public void onClick(View v) {
                if (holder.gifOverlay.getVisibility() == View.VISIBLE) {
                    // A tap while an animation has started and not yet ended is ignored, so a
                    // spinning load cannot be requested twice.
                    if (animation == null || animation.hasEnded() || !animation.hasStarted()) {
                        if (animation == null) {
                            // One full turn about the view's centre every 4000 ms, repeated until
                            // the load finishes or fails.
                            animation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setDuration(4000);
                        }
                        animation.reset();
                        com.bumptech.glide.request.RequestListener listener = new com.bumptech.glide.request.RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                        boolean isFirstResource) {
                                showText(R.string.network_error, Toast.LENGTH_SHORT);
                                holder.gifOverlayBackground.clearAnimation();
                                animation.cancel();
                                // Returning false lets Glide still put its error drawable into the
                                // image.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                           com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                holder.gifOverlayBackground.clearAnimation();
                                animation.cancel();
                                holder.gifOverlay.setVisibility(View.GONE);
                                // Returning false lets Glide put the loaded drawable into the
                                // image itself.
                                return false;
                            }
                        };
                        holder.gifOverlayBackground.startAnimation(animation);
                        RequestBuilder<Drawable> thumbnailRequest = com.bumptech.glide.Glide.with(BaseListVideos.this)
                                .load(video.thumbnail)
                                .apply(glideOptions);
                        com.bumptech.glide.Glide.with(BaseListVideos.this)
                                .load(video.src)
                                .apply(glideOptions)
                                .listener(listener)
                                .thumbnail(thumbnailRequest)
                                .into(holder.image);
                    }
                } else {
                    com.bumptech.glide.Glide.with(BaseListVideos.this)
                            .load(video.thumbnail)
                            .apply(glideOptions)
                            .into(holder.image);
                    holder.gifOverlay.setVisibility(View.VISIBLE);
                    if (animation != null) {
                        animation.cancel();
                    }
                }
            }
        });
    }

    private void showDialog(final Video video) {
        // The bookmark entry's label follows the current saved flag, which setupVideoHolder
        // refreshes on every bind.
        int favTextId = video.saved ? R.string.remove_from_bookmarks : R.string.save_to_bookmarks;
        dialogTexts.set(3, getStringSafe(favTextId));
        dialogAdapter.notifyDataSetChanged();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true)
                .setAdapter(dialogAdapter, (dialog, which) -> {
                    // which is the tapped row's index, matched against the icon order set up in
                    // onCreateView.
                    switch (which) {
                        case 0:
                            playVideoWithHDCheck(video);
                            break;
                        case 1:
                            downloadVideoWithHDCheck(video);
                            break;
                        case 2:
                            shareVideoWithHDCheck(video);
                            break;
                        case 3:
                            if (video.saved) {
                                Bookmarks.removeFavorite(getActivity(), video);
                                showText(R.string.bookmarks_video_removed, Toast.LENGTH_SHORT);
                            } else {
                                Bookmarks.addFavorite(getActivity(), video);
                                showText(R.string.bookmarks_video_added, Toast.LENGTH_SHORT);
                            }
                            // The flag is flipped locally after the bookmark store changes, so the
                            // label is correct the next time the dialog opens without a rebind.
                            video.saved = !video.saved;
                            if (savedVideosChangeListener != null) {
                                savedVideosChangeListener.onClick(null);
                            }
                            break;
                        case 4:
                            copyLinkToClipboard(video);
                            break;
                        default:
                            break;
                    }
                });

        // When no high-quality source is known yet, FacebookServer is asked to update the video's
        // links, with no callback, and the dialog opens without waiting for it.
        if (Utility.isEmpty(video.srcHQ)) {
            FacebookServer.getInstance().updateVideoLinks(video, null);
        }
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference picks a size in dp: large 160, small 86, anything else 106.
        String thumbSize = prefs.getString("thumbsize", "normal");
        int newSize;
        if (thumbSize.equals("large")) {
            newSize = 160;
        } else if (thumbSize.equals("small")) {
            newSize = 86;
        } else {
            newSize = 106;
        }
        // Converts dp to pixels by multiplying by the display density; for example 106 dp at
        // density 2.0 gives 212 px.
        newSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize, getResources().getDisplayMetrics());
        // Rows are rebound only when the pixel size actually changes, such as after the preference
        // was edited elsewhere.
        if (thumbsize != newSize) {
            thumbsize = newSize;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Ad manager state is reset before the view goes away, so the next view built starts with
        // fresh ad state.
        NativeAdsManager.getInstance().resetStatus();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // String resource ids double as menu item ids; onPrepareOptionsMenu and
        // onOptionsItemSelected look them up the same way. Order 16 places this item after the
        // refresh item, which has order 0.
        MenuItem downloadsItem = menu.add(1, R.string.menu_open_downloads, 16, R.string.menu_open_downloads)
                .setIcon(R.drawable.ic_file_download_black_24dp);
        MenuItemCompat.setShowAsAction(downloadsItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        Utility.setWhiteIcon(downloadsItem);
        MenuItem refreshItem = menu.add(1, R.string.menu_refresh, 0, R.string.menu_refresh)
                .setIcon(R.drawable.ic_refresh_black_24dp)
                .setVisible(!isRefreshing && refreshListener != null);
        MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        Utility.setWhiteIcon(refreshItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.string.menu_refresh) != null) {
            // Same visibility rule as in onCreateOptionsMenu, re-applied each time setRefreshing
            // invalidates the menu.
            menu.findItem(R.string.menu_refresh).setVisible(!isRefreshing && refreshListener != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.menu_refresh) {
            // Reached only while the item is visible, which needs refreshListener to be non-null.
            refreshListener.onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ViewHolder {
        public TextView title, owner, date, length;
        public ImageView image;
        public ImageButton actions;
    }

    private static class AdHolder extends RecyclerView.ViewHolder {
        AdHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private static class VideoHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView owner;
        public TextView date;
        public TextView length;
        public ImageView image;
        public ImageButton actions;
        private View ytLogo;
        private View gifOverlay;
        private View gifOverlayBackground;

        public VideoHolder(View view) {
            super(view);
            title = view.findViewById(R.id.videoName);
            owner = view.findViewById(R.id.videoOwner);
            date = view.findViewById(R.id.videoDate);
            length = view.findViewById(R.id.videoLength);
            image = view.findViewById(R.id.videoImage);
            actions = view.findViewById(R.id.videoActions);
            ytLogo = view.findViewById(R.id.youtubeLogo);
            gifOverlay = view.findViewById(R.id.video_gif_overlay);
            // The background is looked up inside the overlay view, not the whole row; it is the
            // view that spins during a GIF load.
            gifOverlayBackground = gifOverlay.findViewById(R.id.overlay_background);
        }
    }

    /**
     * Lays out rows as videos interleaved with ads, plus a footer at the end when a footer
     * listener is set. With adsFirstIndex 3 and adsStepSize 5, ads sit at positions 3, 8, 13, and
     * so on, so every step holds one ad and four videos.
     */
    class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIDEO = 0;
        private static final int AD = 1;
        private static final int FOOTER = 2;
        private final int adsFirstIndex;
        private final int adsStepSize;
        private final boolean adsEnabled;

        private com.bumptech.glide.request.RequestOptions options;
        private LayoutInflater inflater = LayoutInflater.from(getActivity());
        private View.OnClickListener footerListener;

        /**
         * Ad placement is read once from remote config when the adapter is built; premium users
         * never get ad rows.
         */
        VideoListAdapter() {
            adsFirstIndex = (int) MyApplication.getRemoteConfig().getLong("native_first_index");
            adsStepSize = (int) MyApplication.getRemoteConfig().getLong("native_step_size");
            adsEnabled = !getMainActivity().mIsPremium && MyApplication.getRemoteConfig().getBoolean("native_enabled");

            final Drawable vectorDrawable = Utility.getVectorDrawable(getContext(), R.drawable.ic_videocam_black_24dp, getColor(R.color.md_blue_grey_500));
            // The same vector icon stands in while loading and on error; RESOURCE disk caching
            // stores the transformed, rounded-corner image.
            options = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(vectorDrawable)
                    .error(vectorDrawable)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                    .transform(new RoundedCorners(getContext()));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == AD) {
                holder = new AdHolder(NativeAdsManager.getInstance().getNativeAdView(getActivity()));
            } else if (viewType == VIDEO) {
                View view = inflater.inflate(R.layout.item_video, parent, false);
                holder = new VideoHolder(view);
            } else {
                // The footer view is kept in the fragment's footerButton field, and its click
                // listener is whatever footerListener holds at inflation time.
                footerButton = inflater.inflate(R.layout.button_load_more, parent, false);
                footerButton.setOnClickListener(footerListener);
                holder = new FooterHolder(footerButton);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // Only video rows need binding; ad and footer views come ready-made from
            // onCreateViewHolder.
            if (viewHolder instanceof VideoHolder) {
                final Video video = videos.get(getVideoRealPosition(position));
                setupVideoHolder((VideoHolder) viewHolder, video);
            }
        }

        @Override
        public int getItemCount() {
            int videosCount = videos != null ? videos.size() : 0;
            int result = videosCount + (footerListener != null ? 1 : 0);
            if (adsEnabled && videosCount > adsFirstIndex) {
                // how many ads until index of last video row
                int adsCount = 1 + (videosCount - 1 - adsFirstIndex) / (adsStepSize - 1);
                result += adsCount;
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            final int itemCount = getItemCount();
            // The footer check comes first so the last row is the footer even where the ad rule
            // would also match it.
            return position == itemCount - 1 && footerListener != null ? FOOTER : (adsEnabled && position >= adsFirstIndex && (position - adsFirstIndex) % adsStepSize == 0) ? AD : VIDEO;
        }

        void setFooterViewListener(View.OnClickListener footerListener) {
            this.footerListener = footerListener;
        }

        int getVideoRealPosition(int position) {
            // Subtracts the number of ad rows at or before this position. With first index 3 and
            // step 5, position 9 gives 9 - (1 + 6 / 5) = 7; positions before the first ad map to
            // themselves.
            return position < adsFirstIndex || !adsEnabled ? position : position - (1 + (position - adsFirstIndex) / adsStepSize);
        }

        private void setupVideoHolder(final VideoHolder holder, final Video video) {
            // Listeners capture the bound video and are reset on each bind, so a recycled holder
            // never acts on a video it showed earlier.
            holder.itemView.setOnClickListener(view -> onVideoClick(video));
            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            if (params != null) {
                params.width = thumbsize;
                params.height = thumbsize;
            }
            // Reads the bookmark store on every bind so the saved flag tracks changes made in
            // other screens.
            video.saved = Bookmarks.getFavoriteVideos(getActivity()).contains(video);
            // prefer the HQ image, fall back to the thumbnail
            String url = !Utility.isValid(video.imgHQ) ? video.thumbnail : video.imgHQ;
            com.bumptech.glide.Glide.with(BaseListVideos.this).load(url)
                    .apply(options).into(holder.image);

            if (video.type == VideoType.GIF) {
                // Adds the overlay and the tap-to-animate listener for GIF rows.
                setupGif(video, holder, options);
            } else {
                // Set explicitly because holders are recycled, and a previous GIF row may have
                // left the overlay visible and its tap listener on the image.
                holder.gifOverlay.setVisibility(View.GONE);
                holder.image.setOnClickListener(null);
                holder.image.setClickable(false);
            }
            holder.date.setText(video.date);
            holder.owner.setText(video.author);
            // A length of zero or less shows as an empty string rather than a formatted time.
            holder.length.setText(video.length > 0 ? Utility.parseVideoLength(video.length) : "");

            if (Utility.isValid(video.title)) {
                holder.title.setText(video.title);
                holder.title.setTextColor(Color.BLACK);
            } else {
                holder.title.setText(R.string.video_no_title);
                holder.title.setTextColor(Color.GRAY);
            }
            // Visibility is set in both branches, so a recycled holder never keeps the logo from a
            // YouTube row it showed earlier.
            if (video.type == VideoType.YT_VIDEO) {
                holder.ytLogo.setVisibility(View.VISIBLE);
            } else {
                holder.ytLogo.setVisibility(View.GONE);
            }
            holder.actions.setOnClickListener(view -> showDialog(video));
        }
    }

}
