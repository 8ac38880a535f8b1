/*
 * Binds one feed post to a card. bind fills the poster header, the share button, the post content
 * and the app link. bindSocial separately fills the comment count and the like control. The
 * comment and like listeners are created once per holder and find their Post through the view tag,
 * which bindSocial and bindLikes set. Liking therefore works only after bindSocial has run for the
 * current post. A like tap runs the like or unlike task and, when it succeeds, rebinds the likes
 * on the UI thread with the post the task returns. Every bind resets visibility and listeners, so
 * a reused holder shows nothing from its previous post.
 */
package com.talvenix.sportsprofile.feed;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.AppLauncher;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ImageTransformations;
import com.talvenix.sportsprofile.utils.Navigator;
import com.talvenix.sportsprofile.utils.SearchViewUtils;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class PostViewHolder extends RecyclerView.ViewHolder {
    /**
     * Unlike comment rows, post dates show only the weekday, day and month, with no time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("E dd MMM");

    /**
     * The tag is set in bindSocial. If the tag is not a Post, for example before any social bind,
     * the tap does nothing.
     */
    private View.OnClickListener commentsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Post))
                return;
            Post post = (Post) v.getTag();
            Navigator.openPost(post);
        }
    };

    /**
     * Whether the post is liked is read at tap time to choose between unlike and like. The
     * continuation runs only if the task succeeds, and it runs on the UI thread because it touches
     * views. It passes the task's result to bindLikes, which refreshes the count, the icon and the
     * tag. If the task fails, the view stays as it was.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Post))
                return;
            Post post = (Post) v.getTag();
            boolean liked = ParseManager.isLiked(post);
            (liked ? ParseManager.unlikePost(post) : ParseManager.likePost(post)).onSuccess(new Continuation<Post, Void>() {
                @Override
                public Void then(Task<Post> task) {
                    bindLikes(task.getResult());
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    };

    /**
     * Turns a count of seconds into mm:ss. For example, 125 gives 2 and 5, so "02:05". Minutes are
     * not wrapped into hours, so 3725 gives "62:05".
     */
    private static String formatDuration(long duration) {
        final int minutes = (int) (duration / 60);
        final int seconds = (int) (duration % 60);
        return String.format("%02d:%02d", minutes, seconds);
    }

    public final View headerView, coverView, appHolderView, socialView;
    public final ImageView posterPhotoView;
    public final ImageView shareView, iconView, photoView, appIconView;
    public final TextView posterNameView, postDateView, titleView, descView, desc2View, caloriesView, durationView;
    public final TextView appTitleView, commentsView, likeView;

    public PostViewHolder(View itemView) {
        super(itemView);
        headerView = itemView.findViewById(R.id.postHeader);
        posterPhotoView = (ImageView) itemView.findViewById(R.id.posterPhoto);
        posterNameView = (TextView) itemView.findViewById(R.id.posterName);
        postDateView = (TextView) itemView.findViewById(R.id.postDate);
        shareView = (ImageView) itemView.findViewById(R.id.share);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        photoView = (ImageView) itemView.findViewById(R.id.photo);
        coverView = itemView.findViewById(R.id.cover);
        titleView = (TextView) itemView.findViewById(R.id.title);
        descView = (TextView) itemView.findViewById(R.id.desc);
        desc2View = (TextView) itemView.findViewById(R.id.desc2);
        caloriesView = (TextView) itemView.findViewById(R.id.calories);
        durationView = (TextView) itemView.findViewById(R.id.duration);
        appHolderView = itemView.findViewById(R.id.appHolder);
        appIconView = (ImageView) itemView.findViewById(R.id.appIcon);
        appTitleView = (TextView) itemView.findViewById(R.id.appTitle);
        socialView = itemView.findViewById(R.id.social);
        commentsView = (TextView) itemView.findViewById(R.id.comments);
        likeView = (TextView) itemView.findViewById(R.id.like);
    }

    /**
     * The icon and title are made visible first because an earlier bind on this reused holder may
     * have hidden them. Each known name sets its icon, its title and a tap that launches the
     * matching app by package name. Any other name hides the icon and title while keeping their
     * space, and clears the tap so an old launcher does not stay attached.
     */
    private void bindApp(final Context context, String appName) {
        appIconView.setVisibility(View.VISIBLE);
        appTitleView.setVisibility(View.VISIBLE);

        switch (appName) {
            case "tabata": {
                appIconView.setImageResource(R.drawable.tabata);
                appTitleView.setText(R.string.apps_tabata_title);

                appHolderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLauncher.openApp(context, "com.talvenix.tabatatraining");
                    }
                });
                break;
            }
            case "sportsman": {
                appIconView.setImageResource(R.drawable.sportsman);
                appTitleView.setText(R.string.apps_sportsman_title);

                appHolderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLauncher.openApp(context, "com.talvenix.sportsman");
                    }
                });
                break;
            }
            case "run": {
                appIconView.setImageResource(R.drawable.running);
                appTitleView.setText(R.string.apps_running_title);

                appHolderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLauncher.openApp(context, "com.talvenix.running");
                    }
                });
                break;
            }
            default:
                appIconView.setVisibility(View.INVISIBLE);
                appTitleView.setVisibility(View.INVISIBLE);
                appHolderView.setOnClickListener(null);
        }
    }

    /**
     * Works the same way as in the comment rows. An empty URL leaves an INVISIBLE gap; otherwise
     * the image is loaded through Glide with source-data disk caching and an optional
     * transformation.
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

    private void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    /**
     * A count of zero shows empty text rather than "0". The tag is set here so that the post
     * returned after a like replaces the old one. The color value -1 is opaque white, used both
     * for the icon tint and for the text.
     */
    private void bindLikes(Post post) {
        int likes = post.getInt("likes_count");
        likeView.setText(likes > 0 ? Integer.toString(likes) : "");
        likeView.setTag(post);
        likeView.setOnClickListener(likeClickListener);

        boolean liked = ParseManager.isLiked(post);
        likeView.setCompoundDrawablesWithIntrinsicBounds(null, null, DrawableCache.getTintedDrawable(liked ? R.drawable.liked_24 : R.drawable.like_24, -1), null);
        likeView.setTextColor(-1);
    }

    public void bind(final Post post) {
        final Context context = itemView.getContext();

        final ParseUser user = post.getUser();
        // With no user, the header is hidden but its photo, name and date are not rebound, so they
        // keep whatever the reused views last showed.
        if (user == null) {
            headerView.setVisibility(View.INVISIBLE);
        } else {
            headerView.setVisibility(View.VISIBLE);

            loadImage(posterPhotoView, user.getString("photo"), new ImageTransformations.CircleTransform(context));
            setTextOrHide(posterNameView, user.getString("first_name") + " " + user.getString("last_name"));
            setTextOrHide(postDateView, dateFormat.format(post.getDate()));
        }

        // The shared link text comes from a string resource, and the item view is passed along
        // with it on each tap.
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchViewUtils.share(itemView, itemView.getContext().getString(R.string.share_link));
            }
        });

        // The listener is cleared rather than left alone because the holder may be reused from a
        // post by another user.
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

        JSONObject data = post.getData();

        // No transformation is passed here, so the post photo is shown unshaped. A missing "photo"
        // key gives an empty string, which hides the view.
        loadImage(photoView, data.optString("photo"), null);

        coverView.setBackgroundColor(data.has("cover") ? data.optInt("cover") : ThemeColors.getPrimaryColor());
        setTextOrHide(titleView, data.optString("title"));
        setTextOrHide(descView, data.optString("desc"));
        setTextOrHide(desc2View, data.optString("desc2"));

        // A missing key and a value of zero both hide the view. setCompoundDrawables draws the
        // drawable at the bounds it already has, unlike the intrinsic-bounds call used for likes.
        double calories = data.optDouble("calories", 0);
        if (calories == 0) {
            caloriesView.setVisibility(View.GONE);
        } else {
            caloriesView.setVisibility(View.VISIBLE);
            caloriesView.setText(String.format(context.getString(R.string.calories_number), calories));
            caloriesView.setCompoundDrawables(DrawableCache.getTintedDrawable(R.drawable.burn_18, -1), null, null, null);
        }

        // A missing "duration" key reads as 0 and hides the view the same way a zero duration
        // does.
        long duration = data.optLong("duration");
        if (duration == 0) {
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setVisibility(View.VISIBLE);
            durationView.setText(formatDuration(duration));
            durationView.setCompoundDrawables(DrawableCache.getTintedDrawable(R.drawable.timer_18, -1), null, null, null);
        }

        bindApp(context, post.getApp());
    }

    /**
     * Kept apart from bind, so the social strip can be refreshed on its own. It uses the same
     * cover-colour rule as the card, shows no text for zero comments, and tags the comments view
     * for the shared listener. It finishes with bindLikes, which sets the like tag.
     */
    public void bindSocial(Post post) {
        final JSONObject data = post.getData();
        socialView.setBackgroundColor(data.has("cover") ? data.optInt("cover") : ThemeColors.getPrimaryColor());

        int comments = post.getInt("comments_count");
        commentsView.setText(comments > 0 ? Integer.toString(comments) : "");
        commentsView.setTag(post);
        commentsView.setOnClickListener(commentsClickListener);
        commentsView.setCompoundDrawablesWithIntrinsicBounds(DrawableCache.getTintedDrawable(R.drawable.comments_24, -1), null, null, null);
        commentsView.setTextColor(-1);

        bindLikes(post);
    }
}
