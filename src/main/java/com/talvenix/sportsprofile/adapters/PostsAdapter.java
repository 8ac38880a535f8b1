/*
 * Lists posts in a RecyclerView, one item_post row per Post, and binds both the post content and
 * its social part through PostViewHolder. setPosts swaps in a new list and refreshes every row.
 * Until it is called, the list is null and the adapter reports zero items.
 */
package com.talvenix.sportsprofile.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvenix.running.R;
import com.talvenix.sportsprofile.feed.PostViewHolder;
import com.talvenix.sportsprofile.models.Post;

import java.util.List;

public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Post> posts;

    @Override
    public int getItemCount() {
        // With a null list nothing is bound, so onBindViewHolder never reads a missing list.
        return posts == null ? 0 : posts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_post, parent, false);
        return new PostViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PostViewHolder v = (PostViewHolder) holder;

        Post post = posts.get(position);
        v.bind(post);
        // Both binds run on every bind, so a reused holder gets fresh content and social data.
        v.bindSocial(post);
    }

    public void setPosts(List<Post> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }

}
