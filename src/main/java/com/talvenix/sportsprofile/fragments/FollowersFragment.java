/*
 * Lists the followers of the user whose id arrives in the "id" argument, with the "user_name"
 * argument shown as the subtitle. The adapter is built in onCreate with a single headerless
 * section. Once the activity exists, the list is wired up and one background query over the user's
 * "followers" relation fills that section on the UI thread. Tapping a row opens that user's
 * profile.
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
import com.talvenix.sportsprofile.adapters.UserAdapter;
import com.talvenix.sportsprofile.feed.ListDividerDecoration;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.utils.Navigator;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class FollowersFragment extends ActionBarFragment implements RecyclerClickHandler.OnItemClickListener {
	private RecyclerView recyclerView;
	private RecyclerClickHandler clickHandler;

	private ParseUser user;
	private List<ParseUser> followers;

	private UserAdapter adapter;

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
		// Creates the one headerless section that loadFollowers later fills as section 0.
		adapter.addSection(null, null);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
		ParseUser item = adapter.getItem(position);
		Navigator.openProfile(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int title;
		// The title wording differs when the list belongs to the signed-in user.
		if (ParseManager.isCurrentUser(user)) {
			title = R.string.title_my_followers;
		} else {
			title = R.string.title_followers;
		}
		setActionBarTitleRes(title);
		setActionBarSubtitle(getArguments().getString("user_name"));

		recyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);

		clickHandler = new RecyclerClickHandler(recyclerView, this);
		loadFollowers();
	}

	@Override
	public void onDestroy() {
		// The adapter is made once in onCreate and outlives the view, so it is detached before the view
		// goes.
		recyclerView.setAdapter(null);
		super.onDestroy();
	}

	private void loadFollowers() {
		ParseQuery<ParseUser> query = user.getRelation("followers").getQuery();
		// At most 1000 followers are fetched.
		query.setLimit(1000);
		// continueWith runs on failure too; getResult is then null, and that null is what the
		// section receives.
		query.findInBackground().continueWith(new Continuation<List<ParseUser>, Void>() {
			@Override
			public Void then(Task<List<ParseUser>> task) {
				followers = task.getResult();
				adapter.setSectionItems(0, followers);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

}
