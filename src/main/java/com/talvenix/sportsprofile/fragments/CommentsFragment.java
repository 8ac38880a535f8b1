package com.talvenix.sportsprofile.fragments;

import a.h;
import a.j;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ak;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.adapters.CommentsAdapter;
import com.talvenix.sportsprofile.models.Comment;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;
import com.talvenix.sportsprofile.widgets.SendStateView;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

import org.json.JSONObject;

public class CommentsFragment extends ActionBarFragment implements RecyclerClickHandler.OnItemClickListener {
	private RecyclerView recyclerView;
	private RecyclerClickHandler listLoadHelper;
	private EditText inputField;
	private View sendBox;
	private ViewAnimator sendAnimator;
	private SendStateView sendBoxController;

	private CommentsAdapter adapter;

	private Post post;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_comments, container, false);

		this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
		this.inputField = (EditText) view.findViewById(R.id.text);

		this.sendBox = view.findViewById(R.id.sendBox);
		this.sendAnimator = (ViewAnimator) view.findViewById(R.id.send);
		this.sendBoxController = new SendStateView(sendBox);
		this.sendAnimator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendComment();
			}
		});

		return view;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		// Needs a "post_id" argument. The post is only a reference by id here, and its fields
		// arrive later through loadPost.
		Bundle args = h();
		String postId = args.getString("post_id");
		post = (Post) ParseObject.createWithoutData(Post.class, postId);
		adapter = new CommentsAdapter();
		super.a(savedInstanceState);
		d(true);
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		setActionBarTitleRes(R.string.title_comments);
		setActionBarSubtitle(null);

		LinearLayoutManager llm = new LinearLayoutManager(l());
		llm.b(true);
		llm.c(false);
		recyclerView.setLayoutManager(llm);
		recyclerView.setItemAnimator(new ak());
		recyclerView.setBackgroundColor(android.support.v4.b.a_2.b(ThemeColors.getColor(), 0x1f));
		recyclerView.setAdapter(adapter);
		listLoadHelper = new RecyclerClickHandler(recyclerView, this);

		// Post and comments load independently. Either may arrive first, and each updates its own
		// part of the adapter.
		loadPost();
		loadComments();
	}

	@Override
	public void e(Bundle outState) {
		super.e(outState);
	}

	@Override
	public void w() {
		// The adapter is made once in a and outlives the view, so it is detached before the view
		// goes.
		recyclerView.setAdapter(null);
		super.w();
	}

	private void loadComments() {
		ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);
		query.whereEqualTo("post", post);
		// include brings each comment's user back in the same query, so names need no further
		// requests.
		query.include("user");
		query.orderByDescending("_created_at");
		query.findInBackground().c(new h<List<Comment>, Void>() {
			@Override
			public Void then(j<List<Comment>> task) {
				adapter.setComments(task.f());
				return null;
			}
		}, j.b);
	}

	private void sendComment() {
		String text = inputField.getText().toString();
		if (TextUtils.isEmpty(text)) {
			sendBoxController.showEmpty();
			return;
		}
		// Any exception while building the comment, including the checked JSON put, is only logged
		// and leaves the send box in its previous state.
		try {
			final Comment comment = ParseObject.create(Comment.class);
			comment.setPost(post);
			comment.setUser(ParseUser.getCurrentUser());

			JSONObject data = new JSONObject();
			data.put("text", text);
			data.put("cover", ThemeColors.getCover());
			comment.setData(data);

			// Anyone may read; the commenter and the post's author may edit
			ParseACL acl = new ParseACL();
			acl.setPublicReadAccess(true);
			acl.setWriteAccess(ParseUser.getCurrentUser(), true);
			acl.setWriteAccess(post.getUser(), true);
			comment.setACL(acl);

			// The sending state is shown before the save starts, and the callback moves it to sent
			// or to error.
			sendBoxController.showSending();

			comment.saveInBackground().a(new h<Void, Object>() {
				@Override
				public Object then(j<Void> task) {
					// The text is cleared only together with showSent. With showError it stays in
					// the field for another try, and a success reloads the whole list to include
					// the new comment.
					if (task.c()) {
						inputField.getText().clear();
						sendBoxController.showSent();
						loadComments();
					} else {
						sendBoxController.showError();
					}
					return null;
				}
			}, j.b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadPost() {
		ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
		// Fetches the full post by id, since the field holds only a reference.
		query.getInBackground(post.getObjectId()).c(new h<Post, Void>() {
			@Override
			public Void then(j<Post> task) {
				adapter.setPost(task.f());
				return null;
			}
		}, j.b);
	}
}
