/*
 * Shows the comments of one post and lets the current user add one; the post id comes from the
 * "post_id" argument. onCreate builds an id-only Post and the adapter. Once the activity exists,
 * the list is set up and two independent background queries fill the adapter, one with the full
 * post and one with its comments. Sending builds a Comment, saves it in the background and, on
 * success, reloads the whole comment list. Every query result reaches the adapter on the UI
 * thread, and a failed load leaves the adapter as it was.
 */
package com.talvenix.sportsprofile.fragments;

import bolts.Continuation;
import bolts.Task;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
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
	private RecyclerClickHandler clickHandler;
	private EditText inputField;
	private View sendBox;
	private ViewAnimator sendAnimator;
	private SendStateView sendBoxController;

	private CommentsAdapter adapter;

	private Post post;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_comments, container, false);

		this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
		this.inputField = (EditText) view.findViewById(R.id.text);

		this.sendBox = view.findViewById(R.id.sendBox);
		this.sendAnimator = (ViewAnimator) view.findViewById(R.id.send);
		// SendStateView moves the send box through its shake, sending, done and error states.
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
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String postId = args.getString("post_id");
		// Only the id is known here; the full post reaches the adapter later through loadPost.
		post = ParseObject.createWithoutData(Post.class, postId);
		adapter = new CommentsAdapter();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitleRes(R.string.title_comments);
		setActionBarSubtitle(null);

		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		// Item 0, the newest comment from the descending query, is laid out at the bottom, so
		// older comments stack upward from the input box.
		llm.setReverseLayout(true);
		llm.setStackFromEnd(false);
		recyclerView.setLayoutManager(llm);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// The theme colour with alpha 0x1f, that is 31 of 255, gives a faint tint behind the list.
		recyclerView.setBackgroundColor(androidx.core.graphics.ColorUtils.setAlphaComponent(ThemeColors.getColor(), 0x1f));
		recyclerView.setAdapter(adapter);
		clickHandler = new RecyclerClickHandler(recyclerView, this);

		// The two loads run in parallel, and either may finish first.
		loadPost();
		loadComments();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// The adapter is made once in onCreate and outlives the view, so it is detached before the view
		// goes.
		recyclerView.setAdapter(null);
		super.onDestroy();
	}

	private void loadComments() {
		ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);
		query.whereEqualTo("post", post);
		// include brings each comment's user and post back in the same query, so names and the
		// post's author, which the rows read, need no further requests.
		query.include("user");
		query.include("post");
		// Newest first; the reverse layout turns this into newest at the bottom.
		query.orderByDescending("_created_at");
		query.findInBackground().onSuccess(new Continuation<List<Comment>, Void>() {
			@Override
			public Void then(Task<List<Comment>> task) {
				// onSuccess skips this step when the query fails, so the previous comments stay on
				// screen.
				adapter.setComments(task.getResult());
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private void sendComment() {
		String text = inputField.getText().toString();
		// Only a zero-length field counts as empty; text made only of spaces is still sent.
		if (TextUtils.isEmpty(text)) {
			sendBoxController.showShakeError();
			return;
		}
		// Any exception while building the comment, including the checked JSON put, is logged and
		// shows the send error.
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

			// Set just before the save starts; the continuation below then moves the box to done
			// or error.
			sendBoxController.showSending();

			comment.saveInBackground().continueWith(new Continuation<Void, Object>() {
				@Override
				public Object then(Task<Void> task) {
					// The text is cleared only together with showDone. With showError it stays in
					// the field for another try, and a success reloads the whole list to include
					// the new comment.
					if (!task.isFaulted()) {
						inputField.getText().clear();
						sendBoxController.showDone();
						loadComments();
					} else {
						sendBoxController.showError();
					}
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
			sendBoxController.showError();
		}
	}

	private void loadPost() {
		ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
		// Fetches the full post by its id; if this fails, the adapter never receives a post.
		query.getInBackground(post.getObjectId()).onSuccess(new Continuation<Post, Void>() {
			@Override
			public Void then(Task<Post> task) {
				adapter.setPost(task.getResult());
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
}
