/*
 * Keeps bookmarked users and videos in two private SharedPreferences files, keyed by id with each
 * object's state string as the value, and mirrors them in static lists that are loaded lazily on
 * first read. The add and remove methods write to preferences but update a list only once it has
 * been loaded, because an unloaded list picks up the stored change when it is first read. The
 * outer fragment shows a two-tab pager whose video and people tabs both read these shared lists.
 * The people tab's remove button goes back through removeFavorite.
 */
package id.fb.video.downloader.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;
import id.fb.video.downloader.components.RoundedCorners;
import id.fb.video.downloader.model.User;
import id.fb.video.downloader.model.Video;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Bookmarks extends BaseFragment {

    /**
     * Preference file names; each file holds one entry per bookmark, with the id as the key and
     * the state string as the value.
     */
    private final static String PREFS_USERS = "pref_user";
    private final static String PREFS_VIDEOS = "pref_videos";

    /**
     * In-memory caches shared by every fragment instance; null until the first getFavorite call
     * for that kind, and never reset to null in this class.
     */
    private static List<User> users;
    private static List<Video> videos;


    public Bookmarks() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The child fragment manager is used because the tab pages are fragments nested inside
        // this one.
        View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        ViewPager viewPager = rootView.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = rootView.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        ViewCompat.setElevation(tabLayout, Utility.getPxFromDp(getActivity(), 4));

        return rootView;
    }

    @Override
    public String getTitle() {
        return getString(R.string.bookmarks);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    /**
     * Builds the users cache from every stored entry on the first call and returns that same list
     * on later calls, so the context is then ignored. The list follows the iteration order of the
     * map from getAll, not the order in which bookmarks were added. A stored value that is not a
     * String throws ClassCastException. An empty file gives an empty list, not null.
     */
    public static List<User> getFavoriteUsers(Context context) {
        if (users == null) {
            Map<String, ?> prefs = context.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE).getAll();

            users = new ArrayList<>(prefs.size());
            for (Map.Entry<String, ?> item : prefs.entrySet()) {
                User u = new User((String) item.getValue());
                users.add(u);
            }
        }

        return users;
    }

    /**
     * Same lazy load as getFavoriteUsers, applied to the videos file and cache.
     */
    public static List<Video> getFavoriteVideos(Context context) {
        if (videos == null) {
            Map<String, ?> prefs = context.getSharedPreferences(PREFS_VIDEOS, Context.MODE_PRIVATE).getAll();

            videos = new ArrayList<>(prefs.size());
            for (Map.Entry<String, ?> item : prefs.entrySet()) {
                Video v = new Video((String) item.getValue());
                videos.add(v);
            }
        }

        return videos;
    }


    /**
     * Appends to the cache only if it is already loaded; otherwise the next getFavoriteUsers reads
     * this entry back from preferences. apply writes to disk asynchronously.
     */
    public static void addFavorite(Context context, User user) {
        if (users != null)
            users.add(user);

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE).edit();
        editor.putString(user.id, user.getStateString());
        editor.apply();
    }

    /**
     * Stamps the video's date field with today's date, formatted for the default locale, before
     * its state string is saved. A null context makes the call a no-op, leaving both storage and
     * cache unchanged.
     */
    public static void addFavorite(Context context, Video video) {
        if (context == null)
            return;

        DateFormat dateFormat = DateFormat.getDateInstance();
        String date = dateFormat.format(new Date());
        video.date = date;

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_VIDEOS, Context.MODE_PRIVATE).edit();
        // Putting an id that already exists replaces the stored entry for that id.
        editor.putString(video.id, video.getStateString()).apply();

        if (videos != null)
            videos.add(video);
    }

    /**
     * Removes the entry from preferences by id, and from the loaded cache through List.remove,
     * which matches by equals.
     */
    public static void removeFavorite(Context context, User user) {
        if (context == null)
            return;

        context.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE).edit().remove(user.id).apply();

        if (users != null)
            users.remove(user);
    }

    /**
     * Same as the user variant but for videos; here the cache is updated before the preference
     * write.
     */
    public static void removeFavorite(Context context, Video video) {
        if (videos != null)
            videos.remove(video);

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_VIDEOS, Context.MODE_PRIVATE).edit();

        editor.remove(video.id);
        editor.apply();
    }

    /**
     * Two fixed pages: position 0 is the video list and any other position is the people list.
     * Both fragments are created together with the adapter and handed out again by getItem.
     */
    public static class PagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        UsersBookmarks usersBookmarks = UsersBookmarks.newInstance();
        VideoBookmarks videoBookmarks = VideoBookmarks.newInstance();

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? videoBookmarks : usersBookmarks;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "VIDEOS" : "PEOPLE";
        }
    }





    /**
     * People tab: lists bookmarked users, opens a user's feed on tap, and removes a bookmark
     * through the button in each row.
     */
    public static class UsersBookmarks extends BaseFragment implements AdapterView.OnItemClickListener {

        private ListView friendsListView;
        private FriendListAdapter adapter;

        private List<User> usersList;

        private TextView message;

        public static UsersBookmarks newInstance() {
            return new UsersBookmarks();
        }

        public UsersBookmarks() {
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.list, container, false);

            // usersList is the static cache itself, not a copy, so changes made through
            // addFavorite or removeFavorite show up here as well.
            usersList = getFavoriteUsers(getActivity());
            adapter = new FriendListAdapter();


            friendsListView = rootView.findViewById(R.id.list);
            friendsListView.setOnItemClickListener(this);
            friendsListView.setAdapter(adapter);
            friendsListView.setTextFilterEnabled(true);

            message = rootView.findViewById(R.id.infoText);
            message.setText(R.string.no_bookmarks_to_show);
            message.setTextColor(Color.LTGRAY);
            // Shows the no-bookmarks text only when the list is empty; getCount keeps it in step
            // after later removals.
            message.setVisibility(usersList.isEmpty() ? View.VISIBLE : View.GONE);
            message.setTextSize(46);


            return rootView;
        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions index straight into usersList, since getItemId returns the position.
            User user = usersList.get(position);
            UserFeed.openFragment(getMainActivity(), user);
            Utility.hideKeyboard(getMainActivity());
        }

        @Override
        public String getTitle() {
            return getString(R.string.bookmarks);
        }

        @Override
        public String getSubtitle() {
            return null;
        }


        private static class ViewHolder {
            ImageView profile_pic;
            TextView name;
            ImageView pref;
        }

        private class FriendListAdapter extends BaseAdapter {
            private LayoutInflater mInflater;

            private com.bumptech.glide.request.RequestOptions options;

            public FriendListAdapter() {
                mInflater = LayoutInflater.from(getActivity());
                options = new com.bumptech.glide.request.RequestOptions()
                        .transform(new RoundedCorners(getContext()));
            }

            /**
             * Rechecked here because notifyDataSetChanged makes the ListView call getCount again.
             * This lets the empty message appear once the last user is removed.
             */
            public int getCount() {
                if (message != null)
                    message.setVisibility(usersList.isEmpty() ? View.VISIBLE : View.GONE);

                return usersList.size();
            }

            public Object getItem(int position) {
                return usersList.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated
                // findViewById calls.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.friend_item, parent, false);


                    holder.profile_pic = convertView.findViewById(R.id.profile_pic);
                    holder.name = convertView.findViewById(R.id.name);
                    holder.pref = convertView.findViewById(R.id.prefButton);
                    
                    convertView.setTag(holder);

                } else
                    holder = (ViewHolder) convertView.getTag();
                
                
                final User user = usersList.get(position);
                // An invalid image URL is replaced by null, so Glide gets no URL to load; the
                // rounded-corner transform is applied either way.
                com.bumptech.glide.Glide.with(UsersBookmarks.this)
                        .load(Utility.isValid(user.imageUrl) ? user.imageUrl : null)
                        .apply(options)
                        .into(holder.profile_pic);

                // If setting the name throws, the row shows an empty name.
                try {
                    holder.name.setText(user.name);
                } catch (Exception e) {
                    holder.name.setText("");
                }

                // A new listener is set on every bind because recycled rows get reused for other
                // users; it captures this row's user.
                holder.pref.setOnClickListener(v -> {
                    removeFavorite(getActivity(), user);
                    usersList.remove(user);
                    adapter.notifyDataSetChanged();
                });
                
                return convertView;
            }
        }
    }








    /**
     * Video tab: gives the base video list the favorite videos and refreshes its adapter when the
     * saved-videos listener fires.
     */
    public static class VideoBookmarks extends BaseListVideos {

        public static VideoBookmarks newInstance() {
            VideoBookmarks fragment = new VideoBookmarks();
            fragment.setArguments(getIntent("Me"));
            return fragment;
        }

        public VideoBookmarks() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The list and the listener are both set before super.onCreateView builds the view.
            setVideosList(getFavoriteVideos(getActivity()));

            setSavedVideosChangeListener(view -> adapter.notifyDataSetChanged());

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.bookmarks);
        }

        @Override
        public String getSubtitle() {
            return null;
        }
    }

}
