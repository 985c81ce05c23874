/*
 * Shows a searchable list of friends, groups or pages, picked by the Type argument, backed by one
 * line-based cache file per type in the app's private storage. The static dataAreReady is the
 * entry point: when the cache parses to a non-empty list it reports success at once, otherwise it
 * downloads through the shared FacebookServer behind a progress dialog, writes the cache on OK and
 * then reports. The fragment reads the cache in onCreate into originalFriendsList, while
 * friendsList holds what the adapter shows and is swapped by the search filter or by a refresh.
 * Tapping a row opens that user's feed, and each row's star adds or removes a bookmark.
 */
package id.fb.video.downloader.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import id.fb.video.downloader.MainActivity;
import id.fb.video.downloader.R;
import id.fb.video.downloader.Utility;
import id.fb.video.downloader.components.RoundedCorners;
import id.fb.video.downloader.model.User;
import id.fb.video.downloader.server.FacebookServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ListUsers extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "ListUsers";
	private static final String INTENT_KEY = "type";
	/**
	 * Separates the five fields of each cache line, so a field that itself contains this text
	 * would shift the split and misparse the line.
	 */
	private static final String DELIM = ":page_delim:";

	/**
	 * Receives failed = true when there is no connection or the server result is not OK, false
	 * when cached data is ready.
	 */
	public interface Callback {
		void onCompleted(boolean failed);
	}

	public enum Type {
		FRIENDS, GROUPS, PAGES
	}

	/**
	 * The list the adapter and onItemClick index into: either the full list or the latest filter
	 * result.
	 */
	List<User> friendsList;
	private FriendListAdapter adapter;
	/**
	 * The full cached list; filtering always searches this one, never the currently shown subset.
	 */
	List<User> originalFriendsList;
	private List<User> favList;
	private Type listType;
	/**
	 * Kept so the search box can be refilled when the options menu is rebuilt.
	 */
	private String lastQuery = "";

	ListView friendsListView;

	/**
	 * Pass the result as the fragment's arguments; onCreate reads the type back under INTENT_KEY.
	 */
	public static Bundle getBundle(Type type) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(INTENT_KEY, type);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// per evitare la distruzione e ricostruzione dopo un change di configurazione
		setRetainInstance(true);

		listType = (Type) getArguments().getSerializable(INTENT_KEY);

		originalFriendsList = getFriendsFromCache(getActivity(), listType);

		// Null means the cache file is missing, unreadable, malformed or empty; the empty list
		// keeps getCount and filtering working on a valid list.
		if (originalFriendsList == null) {
			showText(String.format(getStringSafe(R.string.no_users_found), listType.name().toLowerCase()), Toast.LENGTH_SHORT);
			originalFriendsList = new ArrayList<User>();
		}

		// Both fields share one list until a filter publishes a new one.
		friendsList = originalFriendsList;

		// per mostrare il tasto della ricerca
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

		View view = inflater.inflate(R.layout.list, container, false);

		// Read each time the view is built, so initial star states reflect bookmarks as of that
		// moment.
		favList = Bookmarks.getFavoriteUsers(getActivity());

		adapter = new FriendListAdapter();

		friendsListView = view.findViewById(R.id.list);
		friendsListView.setOnItemClickListener(this);
		friendsListView.setAdapter(adapter);
		friendsListView.setTextFilterEnabled(true);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Position indexes friendsList, the possibly filtered list, so the tapped row maps to the
		// user shown there.
		User user = friendsList.get(position);

		UserFeed.openFragment(getMainActivity(), user);

		Utility.hideKeyboard(getMainActivity());
	}

	public static void dataAreReady(final Type type, final MainActivity context, final Callback callback) {

		// The cache is parsed here only as a presence test and the list is discarded; onCreate
		// reads it again.
		if (getFriendsFromCache(context, type) != null) {

			callback.onCompleted(false);

		} else {

			downloadAndWriteFriends(context, type, callback);
		}
	}

	private static void downloadAndWriteFriends(final MainActivity context,
	                                            final Type type,
	                                            final Callback callback) {

		// Without a connection the callback fails immediately, before any loading state or dialog
		// is set.
		if (!context.checkConnection()) {
			callback.onCompleted(true);
			return;
		}

		context.setLoading(true);

		final ProgressDialog spinner = new ProgressDialog(context);

		spinner.setTitle(R.string.loading);
		spinner.setMessage(context.getString(R.string.wait_please));
		spinner.setCanceledOnTouchOutside(false);
		// Back can still dismiss the spinner since only outside touches are blocked; any dismissal
		// stops the running server action.
		spinner.setOnDismissListener(dialog -> {
			// ferma l'eventuale processo
			FacebookServer.getInstance().stopCurrentAction();

			context.setLoading(false);
		});
		spinner.show();

		final String found = context.getString(R.string.found_users);

		FacebookServer.UsersCallback usersCallback = new FacebookServer.UsersCallback() {

			// Running count across onProgress calls, e.g. batches of 50 then 30 display 80.
			int total = 0;

			@Override
			public void onCompleted(FacebookServer.Result result, List<User> users) {

				// The activity may already be finished when the download completes, so UI calls
				// are guarded.
				if (context.isAlive())
					context.setLoading(false);

				if (context.isAlive() && spinner.isShowing()) {
					spinner.dismiss();
				}

				// Only OK writes the cache; any other Result reports failure and leaves the
				// previous file as it was.
				switch (result) {
					case OK:
						writeFriendsToCache(users, context, type);
						callback.onCompleted(false);
						break;
					default:
						callback.onCompleted(true);
						break;
				}
			}

			@SuppressLint("DefaultLocale")
			@Override
			public void onProgress(int n) {
				total += n;
				String message = context.getString(R.string.long_process_warning);

				// Pages get an extra warning line appended to the long-process message.
				if (type == Type.PAGES)
					message += "\n" + context.getString(R.string.pages_warning);

				// The message is the warning, a blank line, then the found_users text, the total
				// and the lowercase type, e.g. 80 and groups.
				spinner.setMessage(String.format("%s%n%n%s %d %s",
						message, found, total, type.name().toLowerCase()));
			}
		};

		// Any type other than FRIENDS or GROUPS, that is PAGES, goes to getPages.
		if (type == Type.FRIENDS)
			FacebookServer.getInstance().getFriends(usersCallback);

		else if (type == Type.GROUPS)
			FacebookServer.getInstance().getGroups(usersCallback);

		else
			FacebookServer.getInstance().getPages(usersCallback);
	}

	private static List<User> getFriendsFromCache(Context context, Type type) {

		// Same type-to-file mapping as writeFriendsToCache; the two must stay in step.
		String fileName = (type == Type.FRIENDS ? "fcache" : (type == Type.GROUPS ? "gcache" : "pcache"));

		try (FileInputStream fis = context.openFileInput(fileName)) {
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);

			List<User> users = new ArrayList<>();

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Fields in order are name, id, wallUrl, imageUrl and type name; split drops
				// trailing empty strings, so a short line throws ArrayIndexOutOfBounds below.
				String[] arr = line.split(DELIM);
				users.add(new User(arr[0], arr[1], arr[2], arr[3], User.Type.valueOf(arr[4])));
			}

			bufferedReader.close();

			// An empty file returns null just like a failed read, so callers treat it as no cache.
			if (!users.isEmpty()) {
				Log.d(TAG, "Users retrieved from cache");
				return users;
			}

		} catch (IOException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return null;
	}

	private static void writeFriendsToCache(List<User> users, Context context, Type type) {

		String fileName = (type == Type.FRIENDS ? "fcache" : (type == Type.GROUPS ? "gcache" : "pcache"));

		try {
			// MODE_PRIVATE truncates any existing file, so each write replaces the whole list for
			// that type.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(fos);

			for (User user : users) {
				// String concatenation writes a null field as the text null, which is read back as
				// that literal string.
				pw.write(user.name + DELIM
						+ user.id + DELIM
						+ user.wallUrl + DELIM
						+ user.imageUrl + DELIM
						+ user.type.name() + "\n");
			}

			pw.flush();
			pw.close();
			Log.d(TAG, "Users written to cache");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches a row's views; checked mirrors the star state for that row's click handler.
	 */
	private static class ViewHolder {
		ImageView pref;
		TextView name;
		ImageView profile_pic;
		boolean checked;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		SearchView searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setQueryHint(getStringSafe(R.string.menu_search));

		// Restores the last query in an expanded search box when the menu is rebuilt.
		if (lastQuery.length() > 0) {
			searchView.setQuery(lastQuery, false);
			searchView.setIconified(false);
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				adapter.getFilter().filter(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke refilters, and only this path records lastQuery.
				adapter.getFilter().filter(newText);
				lastQuery = newText;
				return true;
			}
		});

		MenuItem searchItem = menu.add(R.string.menu_search).setIcon(R.drawable.ic_search_black_24dp);
		MenuItemCompat.setActionView(searchItem, searchView);
		// always shown, with text
		MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		Utility.setWhiteIcon(searchItem);


		// refresh
		MenuItem refreshItem = menu.add(1, R.string.menu_refresh, 15, R.string.menu_refresh)
				.setIcon(R.drawable.ic_refresh_black_24dp);
		MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		Utility.setWhiteIcon(refreshItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed;

		if (item.getItemId() == R.string.menu_refresh) {
			// pulsante di refresh

			showText(R.string.loading, Toast.LENGTH_SHORT);

			// Reuses the download path; on success the list is reread from the freshly written
			// file rather than taken from the callback.
			downloadAndWriteFriends(getMainActivity(), listType, failed -> {

				if (failed) return;

				Log.d(TAG, "Friends cache updated");

				originalFriendsList = getFriendsFromCache(getActivity(), listType);

				if (originalFriendsList == null) {
					showText(String.format(getStringSafe(R.string.no_users_found), listType.name().toLowerCase()), Toast.LENGTH_SHORT);
					originalFriendsList = new ArrayList<>();
				}

				// Resets to the full list, so any search text still in the box no longer applies
				// until the query changes.
				friendsList = originalFriendsList;
				adapter.notifyDataSetChanged();
			});

			consumed = true;

		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Reads the enclosing fragment's friendsList and originalFriendsList directly rather than
	 * holding its own copy.
	 */
	private class FriendListAdapter extends BaseAdapter implements Filterable {

		LayoutInflater mInflater;
		/**
		 * One Filter for the adapter, so that each new query drops the pending one and results are
		 * published in the order the queries were typed.
		 */
		private Filter filter;
		/**
		 * Built once per adapter so every avatar gets the same rounded-corner transform.
		 */
		com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().transform(new RoundedCorners(getContext()));

		public FriendListAdapter() {
			mInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return friendsList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row inflates and caches its views in a ViewHolder; a recycled row reuses the
			// holder from its tag.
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

			final User user = friendsList.get(position);

			// An empty imageUrl is passed as null so no load is attempted with an empty string.
			com.bumptech.glide.Glide.with(ListUsers.this)
					.load(Utility.isEmpty(user.imageUrl) ? null : user.imageUrl)
					.apply(options)
					.into(holder.profile_pic);

			// Membership relies on User's equals, checked against favList as read when the view
			// was created.
			holder.checked = favList.contains(friendsList.get(position));

			try {
				holder.name.setText(user.name);
			} catch (Exception e) {
				holder.name.setText("");
			}

			if (holder.checked) {
				holder.pref.setImageResource(R.drawable.ic_star_black_24dp);

			} else {
				holder.pref.setImageResource(R.drawable.ic_star_border_black_24dp);
			}

			// Reassigned on every bind so it captures this row's user; it flips the bookmark, the
			// icon and holder.checked without rereading favList.
			holder.pref.setOnClickListener(v -> {
				if (holder.checked) {
					Bookmarks.removeFavorite(getActivity(), user);
					holder.pref.setImageResource(R.drawable.ic_star_border_black_24dp);
					holder.checked = false;
				} else {
					Bookmarks.addFavorite(getActivity(), user);
					holder.pref.setImageResource(R.drawable.ic_star_black_24dp);
					holder.checked = true;
				}

			});

			return convertView;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public Filter getFilter() {
			// Created lazily on first use and then reused for every query.
			if (filter == null) filter = new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Values is either originalFriendsList itself or a new filtered list built in
					// performFiltering.
					friendsList = (List<User>) results.values;
					FriendListAdapter.this.notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();

					// An empty query restores the full list.
					if (constraint == null || constraint.length() == 0) {
						results.values = originalFriendsList;
						results.count = originalFriendsList.size();

					} else {
						List<User> filteredList = new ArrayList<>();

						// perform the search on the full list: the new query need not extend the
						// last one, and friendsList belongs to the UI thread
						for (User s : originalFriendsList) {
							// Case-insensitive substring match in the default locale, e.g. "an"
							// matches both "Anna" and "Brian".
							if (s.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
								filteredList.add(s);
							}
						}

						results.values = filteredList;
						results.count = filteredList.size();
					}
					return results;
				}
			};
			return filter;
		}
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getTitle() {
		// FRIENDS and GROUPS map to their titles; any other type gets the pages title.
		return listType == Type.FRIENDS ? getString(R.string.friends) :
				listType == Type.GROUPS ? getString(R.string.groups) : getString(R.string.pages);
	}

}
