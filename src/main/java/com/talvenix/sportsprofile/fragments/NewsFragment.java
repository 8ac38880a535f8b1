/*
 * Shows posts written by the users a given user follows, newest first by date, with each post's
 * author included. For the signed-in user, posts pinned under "NEWS" are loaded first so the list
 * fills from the device. The server query then replaces both the adapter's posts and the pin. Both
 * loads deliver to the adapter on the UI thread and run at the same time.
 */
package com.talvenix.sportsprofile.fragments;

import bolts.Continuation;
import bolts.Task;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.adapters.PostsAdapter;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class NewsFragment extends ActionBarFragment implements RecyclerClickHandler.OnItemClickListener {

	private RecyclerView recyclerView;
	private RecyclerClickHandler clickHandler;

	private PostsAdapter adapter;

	private ParseUser user;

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
		// Only the user id from the "id" argument is known, which is enough to build the relation
		// query.
		user = ParseUser.createWithoutData(ParseUser.class, userId);
		adapter = new PostsAdapter();

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitleRes(R.string.news);

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
		// Alpha 31 of 255 on the theme colour gives a faint tint behind the posts.
		recyclerView.setBackgroundColor(androidx.core.graphics.ColorUtils.setAlphaComponent(ThemeColors.getColor(), 0x1f));

		clickHandler = new RecyclerClickHandler(recyclerView, this);

		// Only the signed-in user's feed is ever pinned, so only that feed has a cache to read.
		if (ParseManager.isCurrentUser(user)) {
			loadCachedNews();
		}
		loadNewsFromServer();
	}

	private void loadNewsFromServer() {
		ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
		// Matches posts whose user is any member of this user's "following" relation.
		query.whereMatchesQuery("user", user.getRelation("following").getQuery());
		query.orderByDescending("date");
		query.include("user");
		// This first step gets no executor argument, so the unpin and pin calls do not run through
		// the UI executor. If they throw, the second step is skipped.
		query.findInBackground().onSuccess(new Continuation<List<Post>, List<Post>>() {
			@Override
			public List<Post> then(Task<List<Post>> task) throws Exception {
				List<Post> posts = task.getResult();
				// Keep the own news feed pinned locally
				if (ParseManager.isCurrentUser(user)) {
					ParseObject.unpinAll("NEWS");
					ParseObject.pinAll("NEWS", posts);
				}
				return posts;
			}
		}).onSuccess(new Continuation<List<Post>, Void>() {
			@Override
			public Void then(Task<List<Post>> task) {
				// A failed server query leaves the cached posts on screen.
				adapter.setPosts(task.getResult());
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private void loadCachedNews() {
		ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
		query.fromPin("NEWS");
		query.orderByDescending("date");
		query.include("user");
		// continueWith also runs on failure: the error is printed and the adapter is left
		// untouched.
		query.findInBackground().continueWith(new Continuation<List<Post>, Object>() {
			@Override
			public Object then(Task<List<Post>> task) {
				if (task.isFaulted()) {
					task.getError().printStackTrace();
					return null;
				}
				List<Post> posts = task.getResult();
				adapter.setPosts(posts);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

}
