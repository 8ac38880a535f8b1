/*
 * Restyles the query field of an action bar search view, and shares a view's current drawing
 * together with a text through the system share chooser. share renders the view into an ARGB_8888
 * bitmap, saves it through the media store and attaches the content URI it gets back. shareLink
 * and shareView only forward to share, so all three behave alike.
 */
package com.talvenix.sportsprofile.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.talvenix.sportsprofile.R;

/**
 * Action bar search view styling, and sharing a view as a picture with a link text.
 */
public class SearchViewUtils {

	/** White query text and hint, for a search view on the coloured action bar. */
	public static void setUp(SearchView searchView) {
		// R.id.search_src_text is the query field inside the appcompat SearchView layout; when it
		// is not found, the view is left unstyled.
		EditText text = (EditText) searchView.findViewById(R.id.search_src_text);
		if (text == null)
			return;
		text.setTextColor(Color.WHITE);
		// 0x99FFFFFF is white at alpha 0x99 (153 of 255, about 60 %), so the hint reads fainter
		// than typed text.
		text.setHintTextColor(0x99FFFFFF);
	}

	/**
	 * Draws the view into a bitmap, stores it in the media store and offers it with the text to
	 * the share chooser. A view without size, or a failed store, shares the text alone.
	 */
	public static void share(View view, String text) {
		if (view == null)
			return;
		Context context = view.getContext();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		// A view not laid out yet has width or height 0, and createBitmap rejects a zero size, so
		// the picture is only tried for a measured view.
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			try {
				// A null URI or any exception from the store leaves the intent as plain text with
				// EXTRA_TEXT, and the share still goes ahead.
				String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "share", text);
				if (uri != null) {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
					intent.setType("image/png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// A device with no activity that can take the intent only logs the error.
			context.startActivity(Intent.createChooser(intent, null));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void shareLink(View view, String text) {
		share(view, text);
	}

	public static void shareView(View view, String text) {
		share(view, text);
	}
}
