/*
 * A people-search screen: the submitted query goes to FacebookServer.searchPeople, and the matches
 * show in a list with an avatar and a favourite star on each row. The usersList, lastQuery and
 * offset fields are shared by the search callback, the adapter and state saving. A new search
 * restarts at offset 0, and the footer button asks for the next page of the last query. Tapping a
 * row opens that user's video feed. The instance is retained, so the list and scroll position
 * outlive view recreation.
 */
package id.fb.video.downloader.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;
import id.fb.video.downloader.components.RoundedCorners;
import id.fb.video.downloader.model.User;
import id.fb.video.downloader.server.FacebookServer;

import java.util.ArrayList;
import java.util.List;

public class Search extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Results in display order, with no duplicates; the adapter reads it directly, so each change
     * must be followed by notifyDataSetChanged.
     */
    private ArrayList<User> usersList;
    private ListAdapter adapter;
    private ListView listView;
    private SearchView searchView;
    /**
     * The query whose results are currently listed; paging reuses it even if the search box text
     * has since changed.
     */
    private String lastQuery;
    private TextView message;
    private Button footerButton;
    private List<User> favList;
    /**
     * Paging cursor sent to searchPeople; it grows by 10 for each successful response, so 0, then
     * 10, then 20.
     */
    private int offset;
    /**
     * Last tapped row, restored as the list selection when the view is rebuilt.
     */
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields of this instance alive across configuration changes, so position and
        // the list survive without being saved.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            usersList = savedInstanceState.getParcelableArrayList("list");
            lastQuery = savedInstanceState.getString("query");
            offset = savedInstanceState.getInt("offset");
        } else {
            usersList = new ArrayList<>();
            lastQuery = "";
            offset = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);

        message = view.findViewById(R.id.infoText);
        message.setText(R.string.search_message);
        message.setTextColor(Color.LTGRAY);
        message.setVisibility(View.VISIBLE);
        message.setTextSize(46);

        // Added as the list footer; a click pages the last query instead of reading the search
        // box.
        footerButton = new Button(getActivity());
        footerButton.setText(R.string.load_more);
        footerButton.setOnClickListener(v -> updateSearch(false));

        // Bookmarks' own list of starred users, which addFavorite and removeFavorite keep current;
        // each row draws its star from it.
        favList = Bookmarks.getFavoriteUsers(getActivity());

        adapter = new ListAdapter();
        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.addFooterView(footerButton);
        // The list stays hidden behind the info text until there are results to show.
        listView.setVisibility(View.GONE);

        // Created here and attached to the menu in onCreateOptionsMenu, which therefore relies on
        // the view having been created first.
        searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getStringSafe(R.string.menu_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Utility.hideKeyboard(getMainActivity());
                updateSearch(true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        // With a retained, non-empty list, the results reappear at once instead of the prompt
        // text.
        if (!usersList.isEmpty()) {
            message.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setSelection(position);
        }

        return view;
    }

    private void updateSearch(boolean newSearch) {
        // An empty box shows the no-results text without contacting the server.
        if (newSearch && searchView.getQuery().toString().isEmpty()) {
            message.setText(R.string.no_search_results);
            message.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        final String query = newSearch ? searchView.getQuery().toString() : lastQuery;
        if (newSearch) {
            // A new search restarts paging; usersList is cleared only on a successful answer, so a
            // failed new search leaves the old results listed.
            offset = 0;
        }
        Log.d("Search", "Searching: " + query);
        setLoading(true);
        // Blocks overlapping page requests; only the OK branch with a non-empty list turns it back
        // on.
        footerButton.setEnabled(false);
        FacebookServer.getInstance().searchPeople(query, offset, new FacebookServer.UsersCallback() {
            @Override
            public void onProgress(int querying) {
            }

            @Override
            public void onCompleted(FacebookServer.Result result, List<User> users) {
                setLoading(false);
                // setLoading runs first so the loading state is cleared even when the view is
                // gone; everything after this touches views.
                if (!isAlive()) {
                    return;
                }
                if (result == FacebookServer.Result.OK) {
                    if (newSearch) {
                        usersList.clear();
                        lastQuery = query;
                    }
                    offset += 10;
                    for (User user : users) {
                        // Uses User equality to drop entries already listed when pages overlap.
                        if (!usersList.contains(user)) {
                            usersList.add(user);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    if (usersList.isEmpty()) {
                        message.setText(R.string.no_search_results);
                        message.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        if (newSearch) {
                            // Scrolls to the top only for a new search, so paging keeps the
                            // current scroll position.
                            listView.setSelectionAfterHeaderView();
                        }
                        message.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // An empty page disables further paging. For example, if a page returns 0
                        // users but earlier pages exist, the list stays visible and the button is
                        // disabled.
                        footerButton.setEnabled(!users.isEmpty());
                    }
                } else if (result == FacebookServer.Result.NETWORK_ERROR) {
                    showText(R.string.timeout, Toast.LENGTH_SHORT);
                } else if (result == FacebookServer.Result.SESSION_ERROR) {
                    showText(R.string.invalid_session, Toast.LENGTH_SHORT);
                } else {
                    showText(R.string.fb_error, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header views are added, so the list position is the index into usersList.
        User user = usersList.get(position);
        UserFeed.openFragment(getMainActivity(), user);
        this.position = position;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (lastQuery.length() > 0) {
            // Puts the last query back into the box without submitting it, for example after
            // rotation.
            searchView.setQuery(lastQuery, false);
        }

        MenuItem item = menu.add(R.string.menu_search).setIcon(R.drawable.ic_search_black_24dp);
        MenuItemCompat.setActionView(item, searchView);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        Utility.setWhiteIcon(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position field is not saved; it is kept only in the retained instance.
        outState.putParcelableArrayList("list", usersList);
        outState.putString("query", lastQuery);
        outState.putInt("offset", offset);
    }

    @Override
    public String getTitle() {
        return getString(R.string.menu_search);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    private static class ViewHolder {

        ImageView profile_pic;
        TextView name;
        ImageView pref;
        /**
         * Star state of the row, reset from favList on each bind and flipped by the star's click
         * listener.
         */
        boolean checked;
    }

    private class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private com.bumptech.glide.request.RequestOptions options;

        ListAdapter() {
            mInflater = LayoutInflater.from(getActivity());
            options = new com.bumptech.glide.request.RequestOptions().transform(new RoundedCorners(getContext()));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.friend_item, parent, false);
                holder.profile_pic = convertView.findViewById(R.id.profile_pic);
                holder.name = convertView.findViewById(R.id.name);
                holder.pref = convertView.findViewById(R.id.prefButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final User user = usersList.get(position);
            // Glide ties the request to this fragment's lifecycle and applies the RoundedCorners
            // transform to the avatar.
            com.bumptech.glide.Glide.with(Search.this).load(user.imageUrl).apply(options).into(holder.profile_pic);

            holder.checked = favList.contains(usersList.get(position));
            try {
                holder.name.setText(user.name);
            } catch (Exception ex) {
                // Falls back to blank text if setting the name throws.
                holder.name.setText("");
            }

            if (holder.checked) {
                holder.pref.setImageResource(android.R.drawable.btn_star_big_on);
            } else {
                holder.pref.setImageResource(android.R.drawable.btn_star_big_off);
            }
            // Set again on every bind, so a recycled row's star acts on the user it now shows. The
            // icon and checked change here without reloading favList.
            holder.pref.setOnClickListener((view) -> {
                if (holder.checked) {
                    Bookmarks.removeFavorite(getActivity(), user);
                    holder.pref.setImageResource(android.R.drawable.btn_star_big_off);
                    holder.checked = false;
                } else {
                    Bookmarks.addFavorite(getActivity(), user);
                    holder.pref.setImageResource(android.R.drawable.btn_star_big_on);
                    holder.checked = true;
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            return usersList.size();
        }

        @Override
        public Object getItem(int position) {
            return usersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from User.hashCode, so two distinct users can share an id.
            return usersList.get(position).hashCode();
        }

    }
}
