/*
 * Lists the users someone follows and doubles as a search screen. For the signed-in user, a copy
 * pinned under "FOLLOWING" is read synchronously and shown at once, then the relation is refetched
 * and the pin replaced. Opening the search view switches the adapter from one headerless section
 * to two: filtered followed users and global results. Each query change refilters section 0 at
 * once, while a handler reruns the server search 500 ms after the last change. The query and the
 * searching flag live on the fragment, so a recreated view or menu restores the open search.
 */
package com.talvenix.sportsprofile.fragments;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.adapters.UserAdapter;
import com.talvenix.sportsprofile.feed.ListDividerDecoration;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.utils.Navigator;
import com.talvenix.sportsprofile.utils.SearchViewUtils;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class FollowingFragment extends ActionBarFragment implements RecyclerClickHandler.OnItemClickListener {
	private RecyclerView recyclerView;
	private RecyclerClickHandler clickHandler;

	private ParseUser user;
	/**
	 * Null until the cache or the server supplies a list; filterUsers passes null straight
	 * through.
	 */
	private List<ParseUser> following;
	/**
	 * Null means not searching; any other value, the empty string included, means search mode.
	 */
	private String query;
	private UserAdapter adapter;
	private SearchView searchView;
	private boolean searching = false;
	private Handler handler = new Handler();
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			searchUsers();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_profile_list_margin_top, container, false);

		this.recyclerView = (RecyclerView) view.findViewById(R.id.list);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String userId = args.getString("id");
		user = ParseUser.createWithoutData(ParseUser.class, userId);
		adapter = new UserAdapter();
		// following is still null at this point, so the section starts without a list.
		adapter.addSection(null, following);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
		Navigator.openProfile(adapter.getItem(position));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflate) {
		androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
		if (activity == null)
			return;
		androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
		// Built with the bar's themed context so the view takes on the action bar's styling.
		searchView = new SearchView(bar.getThemedContext());

		searchView.setQueryHint(getString(R.string.search));
		SearchViewUtils.setUp(searchView);
		MenuItem searchItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.search);
		searchItem.setActionView(searchView);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Restores an open search after the menu is rebuilt: the query is put back without
		// submitting, and focus is dropped.
		if (searching) {
			searchView.setIconified(false);
			searchView.setQuery(query, false);
			searchView.clearFocus();
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Activity activity = getActivity();
				if (activity != null) {
					View v = activity.getCurrentFocus();
					if (v != null) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						v.clearFocus();
					}
				}
				// A submit is handled like a text change once the keyboard is hidden.
				return onQueryTextChange(query);
			}

			@Override
			public boolean onQueryTextChange(String query) {
				setQuery(query);
				return false;
			}
		});
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Entering the search with an empty query switches the adapter to the two search
				// sections.
				setQuery("");
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing the search returns to the single list of followed users.
				setQuery(null);
				return false;
			}
		});
		// Open the search right away when there is little to show
		if (searching == false && (following == null || following.size() < 3)) {
			searchView.setQuery("", true);
			searchView.setFocusable(true);
			searchView.setIconified(false);
			searchView.requestFocusFromTouch();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The cached list shows immediately, before any server reply.
		if (ParseManager.isCurrentUser(user)) {
			following = loadCachedFollowing();
			adapter.setSectionItems(0, filterUsers(following, query));
		}
		// When the view is recreated during a search, the global search reruns; otherwise the
		// following list is fetched.
		if (searching) {
			searchUsers();
		} else {
			loadFollowing();
		}

		super.onActivityCreated(savedInstanceState);

		int title;
		if (ParseManager.isCurrentUser(user)) {
			title = R.string.title_my_following;
		} else {
			title = R.string.title_following;
		}
		setActionBarTitleRes(title);
		setActionBarSubtitle(getArguments().getString("user_name"));

		recyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);

		clickHandler = new RecyclerClickHandler(recyclerView, this);

	}

	@Override
	public void onDestroy() {
		// The listeners are anonymous classes that hold this fragment, so they are detached along
		// with the view reference.
		recyclerView.setAdapter(null);
		if (searchView != null) {
			searchView.setOnQueryTextListener(null);
			searchView.setOnSearchClickListener(null);
			searchView.setOnCloseListener(null);
			searchView = null;
		}
		super.onDestroy();
	}

	public void setQuery(String query) {
		this.query = query;
		boolean nowSearching = this.query != null;
		// Sections are rebuilt only when the mode flips, not on every keystroke.
		if (searching != nowSearching) {
			searching = nowSearching;
			if (searching) {
				adapter.clearSections();
				adapter.addSection(getString(R.string.searching_in_following), null);
				adapter.addSection(getString(R.string.searching_global), null);
			} else {
				adapter.clearSections();
				adapter.addSection(null, following);
			}
		}

		// Filter followed users locally and delay the global search while typing
		adapter.setSectionItems(0, filterUsers(following, this.query));
		// The pending run is removed first, so each keystroke restarts the 500 ms wait. Typing
		// "a", "an", "ann" quickly sends a single search, for "ann".
		handler.removeCallbacks(searchRunnable);
		if (searching) {
			handler.postDelayed(searchRunnable, 500);
		}
	}

	private List<ParseUser> filterUsers(List<ParseUser> users, String query) {
		if (users == null) {
			return null;
		}

		// An empty query returns the list itself, unfiltered.
		if (TextUtils.isEmpty(query)) {
			return users;
		}

		List<ParseUser> filtered = new ArrayList<ParseUser>();
		String lowerCaseQuery = query.toLowerCase();
		for (ParseUser item : users) {
			String firstName = ParseManager.getStringSafe(item, "first_name");
			String lastName = ParseManager.getStringSafe(item, "last_name");
			// Users missing a first or last name, or for whom ParseManager.isPrivate is true,
			// never match a non-empty query.
			if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || ParseManager.isPrivate(item)) {
				continue;
			}
			// The match is a case-insensitive substring test: the query "ann" matches the first
			// name "Marianne".
			if (lastName.toLowerCase().contains(lowerCaseQuery) || firstName.toLowerCase().contains(lowerCaseQuery)) {
				filtered.add(item);
			}
		}
		return filtered;
	}

	private void loadFollowing() {
		ParseQuery<ParseUser> query = user.getRelation("following").getQuery();
		query.orderByAscending("first_name_l");
		// Fetches at most 100 followed users, sorted ascending by first_name_l.
		query.setLimit(100);
		query.findInBackground().onSuccess(new Continuation<List<ParseUser>, Void>() {
			@Override
			public Void then(Task<List<ParseUser>> task) throws Exception {
				following = task.getResult();
				if (ParseManager.isCurrentUser(user)) {
					// The pin is replaced wholesale so that removed follows also drop out of the
					// cache. These are synchronous local-store calls on the UI thread.
					ParseObject.unpinAll("FOLLOWING");
					ParseObject.pinAll("FOLLOWING", following);
				}
				// The current query still applies, so a search opened before the reply stays
				// filtered.
				adapter.setSectionItems(0, filterUsers(following, FollowingFragment.this.query));
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private List<ParseUser> loadCachedFollowing() {
		try {
			ParseQuery<ParseUser> query = ParseQuery.getQuery(ParseUser.class);
			query.fromPin("FOLLOWING");
			query.orderByAscending("first_name_l");
			// find() blocks the calling thread, which is the UI thread when called from
			// onActivityCreated; any exception yields null.
			return query.find();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void searchUsers() {
		Log.i("FollowingsFragment", "Search query = " + query);
		// Words are split on whitespace, so "john smith" gives ["john", "smith"]; only the first
		// two words are used.
		String[] keys = query.toLowerCase().split("\\s+");
		List<ParseQuery<ParseUser>> queries = new ArrayList<>();

		// Match name prefixes; with two words try both name orders
		if (keys.length == 1) {
			queries.add(ParseQuery.getQuery(ParseUser.class).whereStartsWith("first_name_l", keys[0]));
			queries.add(ParseQuery.getQuery(ParseUser.class).whereStartsWith("last_name_l", keys[0]));
		} else if (keys.length > 1) {
			queries.add(ParseQuery.getQuery(ParseUser.class).whereStartsWith("first_name_l", keys[0]).whereStartsWith("last_name_l", keys[1]));
			queries.add(ParseQuery.getQuery(ParseUser.class).whereStartsWith("first_name_l", keys[1]).whereStartsWith("last_name_l", keys[0]));
			Log.d("SEARCH", keys[0] + " " + keys[1]);
		}

		// Either name order matches. Users with private set to true are left out, and up to 200
		// results go to section 1.
		ParseQuery<ParseUser> query = ParseQuery.or(queries);
		query.whereNotEqualTo("private", true);
		query.setLimit(200);
		query.findInBackground().onSuccess(new Continuation<List<ParseUser>, Void>() {
			@Override
			public Void then(Task<List<ParseUser>> task) {
				adapter.setSectionItems(1, task.getResult());
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
}
