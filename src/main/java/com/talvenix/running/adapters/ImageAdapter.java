/*
 * Shows one image per string key, resolving each key to a drawable resource through
 * Theme.getDrawableOrDefault. setImages replaces the list and redraws every row.
 */
package com.talvenix.running.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvenix.running.R;
import com.talvenix.running.utils.Theme;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<String> images;

	@Override
	public int getItemCount() {
		// A null list gives zero rows, so nothing is bound before setImages provides a list.
		return (images == null) ? 0 : images.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.item_image, parent, false);
		RecyclerView.ViewHolder viewHolder = new ImageViewHolder(root);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
		ImageViewHolder holder = (ImageViewHolder) viewholder;
		String key = images.get(position);

		// Only the key is stored, and the resource id is looked up again on each bind.
		holder.icon.setImageResource(Theme.getDrawableOrDefault(key));
	}

	public void setImages(List<String> images) {
		this.images = images;
		notifyDataSetChanged();
	}

	static class ImageViewHolder extends RecyclerView.ViewHolder {
		final ImageView icon;

		public ImageViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.icon);
		}
	}
}
