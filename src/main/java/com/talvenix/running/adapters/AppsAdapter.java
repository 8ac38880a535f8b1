/*
 * Shows a fixed list of two app rows, each with an icon, a title, a text and a download label. All
 * three texts share one colour: white on the black theme and black on any other theme. The
 * download label is hidden when the app's package id is reported as installed, so it only appears
 * for apps that are not on the device. The row count comes from the static getCount, and
 * onBindViewHolder fills each position from its own hard-coded case.
 */
package com.talvenix.running.adapters;

import android.content.Context;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.running.R;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.utils.AppLauncher;
import com.talvenix.sportsprofile.utils.DrawableCache;

public class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public AppsAdapter() {
	}

	@Override
	public int getItemCount() {
		// getCount is static, so the same row count can be read without an adapter instance.
		return AppsAdapter.getCount();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
		RecyclerView.ViewHolder viewHolder = new AppViewHolder(root);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AppViewHolder viewHolder = (AppViewHolder) holder;
		Context context = holder.itemView.getContext();
		// The theme is checked on every bind, so rows take the theme of the context they are shown
		// in.
		final int textColor = (Theme.getThemeResId(context) == R.style.AppTheme_Black) ? Color.WHITE : Color.BLACK;
		// getCount limits positions to 0 and 1, and each has its own case with its own drawable,
		// strings and package id.
		switch (position) {
			case 0: {
				viewHolder.icon.setImageResource(R.drawable.app_sportsman);
				viewHolder.title.setText(R.string.apps_sportsman_title);
				viewHolder.title.setTextColor(textColor);
				viewHolder.text.setText(R.string.apps_sportsman_text);
				viewHolder.text.setTextColor(textColor);
				viewHolder.download.setText(R.string.app_download);
				viewHolder.download.setTextColor(textColor);
				viewHolder.download.setCompoundDrawables(DrawableCache.getTintedDrawable(R.drawable.shop_36, textColor), null, null, null);
				// Visibility is set on every bind, in both directions, so a recycled row never
				// keeps the state of another app.
				viewHolder.download.setVisibility(AppLauncher.isInstalled(context, "com.talvenix.sportsman") ? View.GONE : View.VISIBLE);
				break;
			}

			case 1: {
				viewHolder.icon.setImageResource(R.drawable.app_tabata);
				viewHolder.title.setText(R.string.apps_tabata_title);
				viewHolder.title.setTextColor(textColor);
				viewHolder.text.setText(R.string.apps_tabata_text);
				viewHolder.text.setTextColor(textColor);
				viewHolder.download.setText(R.string.app_download);
				viewHolder.download.setTextColor(textColor);
				viewHolder.download.setCompoundDrawables(DrawableCache.getTintedDrawable(R.drawable.shop_36, textColor), null, null, null);
				viewHolder.download.setVisibility(AppLauncher.isInstalled(context, "com.talvenix.tabatatraining") ? View.GONE : View.VISIBLE);
				break;
			}
		}
	}

	static class AppViewHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final TextView title;
		final TextView text;
		final TextView download;

		public AppViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.icon);
			title = (TextView) view.findViewById(R.id.title);
			text = (TextView) view.findViewById(R.id.text);
			download = (TextView) view.findViewById(R.id.download);
		}
	}

	/**
	 * This value has to match the number of cases in onBindViewHolder.
	 */
	public static int getCount() {
		return 2;
	}
}
