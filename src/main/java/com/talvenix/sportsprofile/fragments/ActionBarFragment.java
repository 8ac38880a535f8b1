package com.talvenix.sportsprofile.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ActionBarFragment extends i {

	private boolean resumed;

	/**
	 * Returns silently when there is no activity or no action bar, so callers need no checks of
	 * their own.
	 */
	protected void setActionBarTitle(CharSequence title) {
		final android.support.v7.app.c_2 activity =  (android.support.v7.app.c_2) l();
		if (activity == null)
			return;
		final android.support.v7.app.a_2 actionBar = activity.i();
		if (actionBar == null)
			return;
		actionBar.a(title);
	}

	protected void setActionBarSubtitle(CharSequence title) {
		final android.support.v7.app.c_2 activity = (android.support.v7.app.c_2) l();
		if (activity == null)
			return;
		final android.support.v7.app.a_2 actionBar = activity.i();
		if (actionBar == null)
			return;
		actionBar.b(title);
	}

	protected void setActionBarTitleRes(int titleRes) {
		final android.support.v7.app.c_2 activity = (android.support.v7.app.c_2) l();
		if (activity == null)
			return;
		setActionBarTitle(activity.getString(titleRes));
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		// Both texts are blanked so that a subclass setting only one of them does not show the
		// other from an earlier screen.
		setActionBarTitle(null);
		setActionBarSubtitle(null);
	}

	@Override
	public void e() {
		// Hide the soft keyboard
		Activity activity = l();
		if (activity != null) {
			// Without a focused view there is no window token to hide the keyboard from, so
			// nothing is done.
			View view = activity.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		super.e();
	}

	@Override
	public void u() {
		super.u();
		resumed = true;
	}

	@Override
	public void v() {
		super.v();
		resumed = false;
	}
}
