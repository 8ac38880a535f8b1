/*
 * Shows one user's profile header and wall of posts in a RecyclerView, with an options menu to
 * follow, unfollow or open related screens. The user starts as a reference holding only an id, and
 * onActivityCreated starts a fetch that later fills the adapter's header. The same method starts a
 * server query for the wall; for the current user it first shows the posts pinned locally under
 * "WALL". Menu visibility comes from ParseManager checks on ownership, privacy and follow state,
 * and updateMenuItems runs again after each follow change. Adapter position 0 is the header, so
 * post indices are shifted by one.
 */
package com.talvenix.sportsprofile.fragments;

import bolts.Continuation;
import bolts.Task;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.adapters.ProfileAdapter;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.Navigator;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class ProfileFragment extends ActionBarFragment implements RecyclerClickHandler.OnItemClickListener, RecyclerClickHandler.OnItemLongClickListener {
	private RecyclerView list;
	private RecyclerClickHandler clickHelper;
	private ParseUser user;
	private ProfileAdapter adapter;
	/**
	 * Kept from onCreateOptionsMenu so updateMenuItems can change visibility later;
	 * updateMenuItems reads it without a null check, so it must only run after the menu exists.
	 */
	private Menu menu;

	// Inflates the list layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View root = inflater.inflate(R.layout.fragment_profile_list_margin_top, container, false);

		list = (RecyclerView) root.findViewById(R.id.list);

		return root;
	}

	// Resolves the shown user from the arguments and creates the adapter
	@Override
	public void onCreate(Bundle bundle) {
		// The user object holds only the id from the arguments. Its fields become available after
		// the fetch started in onActivityCreated.
		user = ParseObject.createWithoutData(ParseUser.class, getArguments().getString("id"));
		// Created here, before any view exists, so onActivityCreated can attach it and onResume
		// can call it.
		adapter = new ProfileAdapter();

		super.onCreate(bundle);
		// Without this flag onCreateOptionsMenu is not called, and menu would stay null.
		setHasOptionsMenu(true);
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
	}

	// Inflates the profile menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;

		inflater.inflate(R.menu.profile, menu);

		menu.findItem(R.id.news).setIcon(DrawableCache.getTintedDrawable(R.drawable.news_24, Color.WHITE));

		MenuItem following = menu.findItem(R.id.following);
		following.setTitle(ParseManager.isCurrentUser(user) ? R.string.title_my_following : R.string.title_following);
		// Lists of another user's connections are hidden when that profile is private; the owner
		// always sees them.
		following.setVisible(ParseManager.isCurrentUser(user) || !ParseManager.isPrivate(user));
		MenuItem followers = menu.findItem(R.id.followers);
		followers.setTitle(ParseManager.isCurrentUser(user) ? R.string.title_my_followers : R.string.title_followers);
		followers.setVisible(ParseManager.isCurrentUser(user) || !ParseManager.isPrivate(user));

		updateMenuItems();
	}

	// Handles the profile menu actions
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.news) {
			Navigator.openChat(user);
		} else if(id == R.id.follow) {
			// For a private user the follow action sends nothing.
			if(!ParseManager.isPrivate(user)) {
				ParseManager.follow(user).onSuccess(new Continuation<Void, Void>() {
					@Override
					public Void then(Task<Void> task) throws Exception {
						// Only the local count changes, so the header updates without a refetch,
						// e.g. 10 followers shows as 11; this code never saves the change.
						user.put("followers_count", user.getInt("followers_count") + 1);
						adapter.setUser(user);
						updateMenuItems();
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
			}
		} else if(id == R.id.unfollow) {
			ParseManager.unfollow(user).onSuccess(new Continuation<Void, Void>() {
				@Override
				public Void then(Task<Void> task) throws Exception {
					user.put("followers_count", user.getInt("followers_count") - 1);
					adapter.setUser(user);
					updateMenuItems();
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		} else if(id == R.id.following) {
			if(ParseManager.isCurrentUser(user) || !ParseManager.isPrivate(user)) {
				Navigator.openProfile(user);
			}
		} else if(id == R.id.followers) {
			if(ParseManager.isCurrentUser(user) || !ParseManager.isPrivate(user)) {
				Navigator.openFriends(user);
			}
		}

		// Every item, known or not, is reported as handled.
		return true;
	}

	@Override
	public void onItemLongClick(RecyclerView recyclerView, View view, final int position) {
		// Row 0 is the profile header, not a post.
		if(position == 0)
			return;

		// Only the owner of the profile may delete posts.
		if(!ParseManager.isCurrentUser(user)) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.delete).setMessage(R.string.question_delete_post).setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Converts the list position to a post index, e.g. row 3 becomes post 2.
				deletePost(position - 1);
			}
		});
		dialog.setNegativeButton(R.string.no, null).show();
	}

	// Configures the list and starts loading the user and the wall
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setActionBarTitleRes(ParseManager.isCurrentUser(user) ? R.string.title_my_profile : R.string.title_profile);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		// An alpha of 31 out of 255 gives a faint tint of the accent colour, about 12% opacity.
		list.setBackgroundColor(androidx.core.graphics.ColorUtils.setAlphaComponent(ThemeColors.getAccentColor(), 31));
		list.setAdapter(adapter);

		clickHelper = new RecyclerClickHandler(list, this);

		if(ParseManager.isCurrentUser(user)) {
			// Shows already loaded fields at once instead of waiting for the fetch below.
			if(user.isDataAvailable())
				adapter.setUser(user);

			// Wall loads only on first creation, not when the fragment is recreated from saved
			// state.
			if(savedInstanceState == null) {
				loadCachedWall();
			}
		}

		user.fetchInBackground().onSuccess(new Continuation<ParseObject, Void>() {
			@Override
			public Void then(Task<ParseObject> task) throws Exception {
				// Runs on the UI thread and only if the fetch succeeded; on failure the header
				// keeps what it had.
				adapter.setUser(user);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

		if(savedInstanceState == null) {
			refreshWall();
		}
	}

	// Shows the current user data again
	@Override
	public void onResume() {
		super.onResume();
		// Pushes the user again on every resume so the header matches the fields currently loaded.
		adapter.setUser(user);
	}

	private void loadCachedWall() {
		// Another user's private wall is never loaded.
		if(ParseManager.isPrivate(user) && !ParseManager.isCurrentUser(user)) {
			return;
		}

		ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
		// Reads the local datastore, which refreshWall fills only for the current user.
		query.fromPin("WALL");
		query.orderByDescending("date");
		query.include("user");

		// continueWith also runs on failure, so an error is printed and the adapter keeps its
		// posts.
		query.findInBackground().continueWith(new Continuation<List<Post>, Object>() {
			@Override
			public Object then(Task<List<Post>> task) throws Exception {
				if(task.isFaulted()) {
					task.getError().printStackTrace();
				} else {
					List<Post> posts = task.getResult();
					adapter.setPosts(posts);
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private void refreshWall() {
		if(ParseManager.isPrivate(user) && !ParseManager.isCurrentUser(user)) {
			return;
		}

		ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
		query.whereEqualTo("user", user);
		query.orderByDescending("date");
		query.include("user");

		// No executor is given, so the blocking pin calls below run off the UI thread.
		query.findInBackground().onSuccess(new Continuation<List<Post>, List<Post>>() {
			@Override
			public List<Post> then(Task<List<Post>> task) throws Exception {
				List<Post> posts = task.getResult();
				if(ParseManager.isCurrentUser(user)) {
					// Replace the locally pinned wall with the fresh posts
					ParseObject.unpinAll("WALL");
					ParseObject.pinAll("WALL", posts);
				}

				return posts;
			}
		}).onSuccess(new Continuation<List<Post>, Void>() {
			@Override
			public Void then(Task<List<Post>> task) {
				adapter.setPosts(task.getResult());
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private void updateMenuItems() {
		menu.findItem(R.id.news).setVisible(ParseManager.isCurrentUser(user));
		// Follow and unfollow are never shown together, and neither appears on the user's own
		// profile.
		menu.findItem(R.id.follow).setVisible(!ParseManager.isCurrentUser(user) && !ParseManager.isFollowing(user));
		menu.findItem(R.id.unfollow).setVisible(!ParseManager.isCurrentUser(user) && ParseManager.isFollowing(user));
	}

	private void deletePost(final int position) {
		// Skips a stale index, for example after the wall was replaced while the dialog was open.
		if(position >= adapter.getPosts().size())
			return;

		final Post post = adapter.getPosts().get(position);
		// The post is unpinned and then deleted on the server; if unpinning fails the delete is
		// not attempted.
		post.unpinInBackground().onSuccessTask(new Continuation<Void, Task<Void>>() {
			@Override
			public Task<Void> then(Task<Void> task) {
				return post.deleteInBackground();
			}
		}).onSuccess(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> task) {
				// The row is removed only after both steps succeed, using the index taken at the
				// long press.
				adapter.removePost(position);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
}
