/*
 * Fills one comment row from a Comment and its author. The constructor looks up the child views
 * once, and bind is then called for each item shown, filling the author photo, the name, the date,
 * the remove button, the background colour and the text from the comment's JSON data. Because
 * holders are reused for other items, bind sets the visibility and click listener of every view
 * each time, so nothing from an earlier item stays on the row. Tapping the header opens the
 * author's profile unless the author is the current user.
 */
package com.talvenix.sportsprofile.feed;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.models.Comment;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.utils.ImageTransformations;
import com.talvenix.sportsprofile.utils.Navigator;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    /**
     * Static, so one formatter is shared by every holder. It gives the weekday, day of month,
     * short month name and 24-hour time of the comment's creation.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("E dd MMM HH:mm");

    public final View headerView;
    public final ImageView photoView, removeView;
    public final TextView nameView, dateView, textView;

    public CommentViewHolder(View itemView) {
        super(itemView);

        headerView = itemView.findViewById(R.id.header);
        photoView = (ImageView)itemView.findViewById(R.id.photo);
        nameView = (TextView)itemView.findViewById(R.id.name);
        dateView = (TextView) itemView.findViewById(R.id.date);
        textView = (TextView) itemView.findViewById(R.id.text);
        removeView = (ImageView) itemView.findViewById(R.id.remove);
    }

    /**
     * A null or empty URL hides the image with INVISIBLE, which keeps its space in the layout.
     * Otherwise Glide loads the image as a bitmap, caches only the downloaded source data on disk,
     * and applies the optional transformation before showing it.
     */
    private void loadImage(ImageView view, String url, Transformation<Bitmap> transformation) {
        if (TextUtils.isEmpty(url)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            RequestBuilder<Bitmap> request = Glide.with(view.getContext()).asBitmap().load(url);
            request = request.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA);
            if (transformation != null) {
                request = request.transform(transformation);
            }
            request.into(view);
        }
    }

    /**
     * Unlike a missing image, missing text uses GONE, so the view takes no space at all.
     */
    private void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    public void bind(Comment comment, View.OnClickListener removeListener) {
        final Context context = itemView.getContext();

        final ParseUser user = comment.getUser();

        loadImage(photoView, user.getString("photo"), new ImageTransformations.CircleTransform(context));
        // The joined string always holds at least the space between the two names, so this call
        // never hides the name view.
        setTextOrHide(nameView, user.getString("first_name") + " " + user.getString("last_name"));
        setTextOrHide(dateView, dateFormat.format(comment.getCreatedAt().getTime()));

        // The listener is cleared for the current user, not just left unset, because a reused
        // holder may still carry the profile-opening listener from a comment by someone else.
        if (ParseManager.isCurrentUser(user)) {
            headerView.setOnClickListener(null);
        } else {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openUser(user);
                }
            });
        }

        // A null listener both hides the button and clears any listener left from an earlier bind.
        // INVISIBLE keeps the row layout the same width either way.
        removeView.setVisibility(removeListener == null ? View.INVISIBLE : View.VISIBLE);
        removeView.setOnClickListener(removeListener);

        JSONObject data = comment.getData();
        // The theme's primary colour is used only when the "cover" key is absent. A present key is
        // read as an int colour.
        itemView.setBackgroundColor(data.has("cover") ? data.optInt("cover") : ThemeColors.getPrimaryColor());
        setTextOrHide(textView, data.optString("text"));
    }
}
