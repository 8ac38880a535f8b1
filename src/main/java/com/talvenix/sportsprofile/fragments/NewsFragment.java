package com.talvenix.sportsprofile.fragments;

import a.h;
import a.j;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
	private RecyclerClickHandler listLoadHelper;

	private PostsAdapter adapter;

	private ParseUser user;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_profile_list_margin_top, container, false);

		this.recyclerView = (RecyclerView) view.findViewById(R.id.list);

		return view;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		// Needs an "id" argument holding the user's object id.
		Bundle args = h();
		String userId = args.getString("id");
		user = (ParseUser) ParseUser.createWithoutData(ParseUser.class, userId);
		adapter = new PostsAdapter();

		super.a(savedInstanceState);
		d(true);
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		setActionBarTitleRes(R.string.news);

		recyclerView.setLayoutManager(new LinearLayoutManager(j()));
		recyclerView.setAdapter(adapter);
		recyclerView.setBackgroundColor(android.support.v4.b.a_2.b(ThemeColors.getColor(), 0x1f));

		listLoadHelper = new RecyclerClickHandler(recyclerView, this);

		// Both loads run in the background and set the whole list, so whichever finishes last is
		// what is shown.
		if (ParseManager.isCurrentUser(user)) {
			loadCachedNews();
		}
		loadNewsFromServer();
	}

	private void loadNewsFromServer() {
		ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
		// Posts by users this user follows, newest "date" first, with each author included.
		query.whereMatchesQuery("user", user.getRelation("following").getQuery());
		query.orderByDescending("date");
		query.include("user");
		// Pinning happens in this first step, before the list reaches the adapter in the second.
		query.findInBackground().c(new h<List<Post>, List<Post>>() {
			@Override
			public List<Post> then(j<List<Post>> task) throws Exception {
				List<Post> posts = task.f();
				// Keep the own news feed pinned locally
				if (ParseManager.isCurrentUser(user)) {
					// Unpinning before pinning replaces the whole cached feed, so posts no longer
					// returned leave the cache.
					ParseObject.unpinAll("NEWS");
					ParseObject.pinAll("NEWS", posts);
				}
				return posts;
			}
		}).c(new h<List<Post>, Void>() {
			@Override
			public Void then(j<List<Post>> task) {
				adapter.setPosts(task.f());
				return null;
			}
		}, j.b);
	}

	private void loadCachedNews() {
		ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
		query.fromPin("NEWS");
		query.orderByDescending("date");
		query.include("user");
		query.findInBackground().a(new h<List<Post>, Object>() {
			@Override
			public Object then(j<List<Post>> task) {
				// A failed cache read is only logged and leaves the list as it was.
				if (task.e()) {
					task.g().printStackTrace();
					return null;
				}
				List<Post> posts = task.f();
				adapter.setPosts(posts);
				return null;
			}
		}, j.b);
	}

}
