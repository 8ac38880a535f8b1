/*
 * Shows the result of the workout that just ended. onActivityCreated stops WorkoutService, takes
 * the last saved training log, turns it into a Post and binds it to the post view through a
 * PostViewHolder. The close_on_finish argument decides whether the close button and the back key
 * finish the whole activity or step back once.
 */
package com.talvenix.running.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.WorkoutService;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.data.WorkoutUtils;
import com.talvenix.sportsprofile.feed.PostViewHolder;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.SearchViewUtils;
import com.talvenix.sportsprofile.utils.ThemeColors;

import java.util.List;

public class WorkoutResultFragment extends BaseFragment {

    private View postButton;
    private ImageView closeButton;
    /**
     * True makes leaving this screen finish the activity instead of going back one step.
     */
    private boolean closeOnFinish;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_workout_result, container, false);
        postButton = v.findViewById(R.id.post);
        closeButton = (ImageView) v.findViewById(R.id.close);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.workout_result, menu);
        MenuItem item = menu.findItem(R.id.share);
        // The share icon is tinted opaque white.
        item.setIcon(DrawableCache.getTintedDrawable(R.drawable.share_24, 0xFFFFFFFF));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.share:
                SearchViewUtils.share(postButton, getString(R.string.share_link));
                break;
        }
        // Returns true for every item, so the menu event counts as handled even for items other
        // than share.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        if (closeOnFinish) {
            getActivity().finish();
            return true;
        }
        // False leaves the back key to the activity's normal handling.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Stops the service before reading the logs.
        WorkoutService.stopWorkout();
        List<TrainingLog> logItems = AppSettings.getTrainingLogs(false);
        // The last list entry is used, so the list must hold at least one log here.
        TrainingLog log = logItems.get(logItems.size() - 1);

        // getArguments() must be non-null, and a missing key reads as false.
        closeOnFinish = getArguments().getBoolean("close_on_finish", false);

        super.onActivityCreated(savedInstanceState);

        Post post = WorkoutUtils.createPost(Program.getContext(), log);
        PostViewHolder holder = new PostViewHolder(postButton);
        holder.bind(post);

        closeButton.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.check_circle, ThemeColors.getAccentColor()));
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Applies the same rule as onBackPressed: finish the activity or go back one
                // step.
                if (closeOnFinish) {
                    getActivity().finish();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });
    }
}
