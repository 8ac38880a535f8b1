/*
 * Base fragment for screens that drive the host activity's support action bar. Subclasses set a
 * title and subtitle through the protected helpers, and each helper does nothing when the fragment
 * has no activity or the activity has no action bar. When the activity is created, both texts are
 * reset to null, so a subclass calls super first and then sets its own. When the view is
 * destroyed, the soft keyboard is hidden, and resume and pause flip a private flag.
 */
package com.talvenix.sportsprofile.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ActionBarFragment extends Fragment {

	/**
	 * True from onResume until the following onPause, false otherwise.
	 */
	private boolean resumed;

	protected void setActionBarTitle(CharSequence title) {
		// The cast requires the host to be an AppCompatActivity; any other host throws
		// ClassCastException here.
		final androidx.appcompat.app.AppCompatActivity activity =  (androidx.appcompat.app.AppCompatActivity) getActivity();
		if (activity == null)
			return;
		final androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar == null)
			return;
		actionBar.setTitle(title);
	}

	protected void setActionBarSubtitle(CharSequence subtitle) {
		final androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
		if (activity == null)
			return;
		final androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar == null)
			return;
		actionBar.setSubtitle(subtitle);
	}

	protected void setActionBarTitleRes(int titleRes) {
		final androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
		if (activity == null)
			return;
		// The string resource is resolved through the activity, so a detached fragment returns
		// before getString is reached.
		setActionBarTitle(activity.getString(titleRes));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears whatever text the previous screen left in the bar.
		setActionBarTitle(null);
		setActionBarSubtitle(null);
	}

	@Override
	public void onDestroyView() {
		// Hide the soft keyboard
		Activity activity = getActivity();
		if (activity != null) {
			View view = activity.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}
}
