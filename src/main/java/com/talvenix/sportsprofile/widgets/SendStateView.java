/*
 * Drives a send button built as a ViewAnimator with four children: idle at 0, the sending state at
 * 1, done at 2 and error at 3. showSending disables the button and switches to child 1. showDone
 * or showError then shows its child and, after 1.5 seconds, returns to child 0 and re-enables the
 * button.
 */
package com.talvenix.sportsprofile.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.utils.DrawableCache;

public class SendStateView {
	private ViewAnimator animator;
	private EditText inputField;

	public SendStateView(View parent) {
		inputField = (EditText) parent.findViewById(R.id.text);
		animator = (ViewAnimator) parent.findViewById(R.id.send);
		((ImageView) parent.findViewById(R.id.image_send)).setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.send, Color.WHITE));
		((ImageView) parent.findViewById(R.id.image_done)).setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.done, Color.WHITE));
		((ImageView) parent.findViewById(R.id.image_error)).setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.error, Color.WHITE));
	}

	public void showShakeError() {
		// Uses the application context from ParseManager, so init or setApp must have run first.
		Context context = ParseManager.getAppContext();
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.shake_error);
		animator.startAnimation(anim);
	}

	public void showSending() {
		animator.setEnabled(false);
		// Fades are set only for the switch to child 1. Slide animations are then installed, so
		// the later switches to done, error and back to idle slide.
		animator.setInAnimation(ParseManager.getAppContext(), android.R.anim.fade_in);
		animator.setOutAnimation(ParseManager.getAppContext(), android.R.anim.fade_out);
		animator.setDisplayedChild(1);
		animator.setInAnimation(ParseManager.getAppContext(), android.R.anim.slide_in_left);
		animator.setOutAnimation(ParseManager.getAppContext(), android.R.anim.slide_out_right);
	}

	public void showDone() {
		animator.setDisplayedChild(2);
		animator.postDelayed(new Runnable() {
			@Override
			public void run() {
				animator.setDisplayedChild(0);
				animator.setEnabled(true);
			}
		}, 1500);
	}

	public void showError() {
		animator.setDisplayedChild(3);
		animator.postDelayed(new Runnable() {
			@Override
			public void run() {
				animator.setDisplayedChild(0);
				animator.setEnabled(true);
			}
		}, 1500);
	}
}
