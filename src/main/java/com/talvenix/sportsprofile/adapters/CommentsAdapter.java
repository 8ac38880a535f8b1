/*
 * Lists a post's comments in a RecyclerView, with the post itself as one extra row after them. A
 * comment row gets a delete listener only when the current Parse user wrote the comment or owns
 * the post. A click deletes the comment in the background and, on success, removes it from the
 * list on the UI thread. setComments replaces the list, and setPost inserts or refreshes the
 * trailing post row.
 */
package com.talvenix.sportsprofile.adapters;

import bolts.Continuation;
import bolts.Task;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvenix.running.R;
import com.talvenix.sportsprofile.feed.CommentViewHolder;
import com.talvenix.sportsprofile.feed.PostViewHolder;
import com.talvenix.sportsprofile.models.Comment;
import com.talvenix.sportsprofile.models.Post;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setComments is called, and the count treats null as zero.
     */
    private List<Comment> comments;
    private Post post;

    /**
     * Static, with a weak reference to the adapter, so a delete still running does not keep the
     * adapter alive.
     */
    static class DeleteCommentListener implements View.OnClickListener {

        private Comment comment;
        private int position;
        private WeakReference<CommentsAdapter> adapterRef;

        DeleteCommentListener(Comment comment, int position, CommentsAdapter adapter) {
            this.comment = comment;
            // The index at bind time. A finished delete removes the comment where it stands then,
            // since earlier removals shift the later rows.
            this.position = position;
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onClick(View view) {
            // continueWith runs once the delete task ends, whether it failed or not. A failed
            // delete keeps the row.
            comment.deleteInBackground().continueWith(new Continuation<Void, Object>() {
                @Override
                public Object then(Task<Void> task) {
                    // A faulted delete leaves the list unchanged.
                    if (adapterRef == null || task.isFaulted()) return null;
                    CommentsAdapter adapter = adapterRef.get();
                    if (adapter != null) adapter.removeComment(adapter.comments.indexOf(comment));
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    @Override
    public int getItemCount() {
        // Three comments plus a post give a count of 4.
        int count = comments == null ? 0 : comments.size();
        if (post != null) count += 1;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The post is the last row, so with three comments, position 3 is type 1 and positions 0
        // to 2 are comments.
        if (post != null && position == getItemCount() - 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.include_post, parent, false);
            return new PostViewHolder(v);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_comment, parent, false);
            return new CommentViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type decides the cast, matching the holder that onCreateViewHolder built for
        // that type.
        if (getItemViewType(position) == 1) {
            bindPost((PostViewHolder) holder);
        } else {
            bindComment((CommentViewHolder) holder, position);
        }
    }

    public void setPost(Post post) {
        // Records whether the post row was already counted before this call.
        boolean shown = this.post != null;
        this.post = post;
        // The post row is the last one: inserted the first time, changed after that.
        if (shown) notifyItemChanged(getItemCount() - 1);
        else notifyItemInserted(getItemCount() - 1);
    }

    public void bindComment(CommentViewHolder holder, int position) {
        Comment comment = comments.get(position);
        ParseUser user = ParseUser.getCurrentUser();
        View.OnClickListener clickListener;
        // The comment's author or the post's owner may delete the comment.
        if (comment.getUser().hasSameId(user) || comment.getPost().getUser().hasSameId(user)) {
            clickListener = new DeleteCommentListener(comment, position, this);
        } else {
            clickListener = null;
        }
        holder.bind(comment, clickListener);
    }

    public void bindPost(PostViewHolder holder) {
        holder.bind(this.post);
    }

    public void setComments(List<Comment> list) {
        this.comments = list;
        notifyDataSetChanged();
    }

    /**
     * Removing a comment shifts every later row, including the post row, up by one, and
     * notifyItemRemoved lets RecyclerView animate that shift.
     */
    public void removeComment(int position) {
        this.comments.remove(position);
        notifyItemRemoved(position);
    }

}
