/*
 * Displays the privacy policy by reading a raw HTML resource into a string and loading it into a
 * WebView, and sets the toolbar subtitle. onCreateView runs before onActivityCreated in the
 * fragment lifecycle, so privacyView exists when the content is loaded.
 */
package com.talvenix.sportsprofile.fragments.settings;

import androidx.fragment.app.Fragment;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talvenix.sportsprofile.R;

import java.io.InputStream;

public class SettingsPrivacyFragment extends Fragment {
	private WebView privacyView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The toolbar belongs to the host activity and may be absent.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		if(toolbar != null)
			toolbar.setSubtitle(R.string.privacy_policy);

		try (InputStream ins = getResources().openRawResource(R.raw.privacy)) {
			// The buffer is sized from available(), and the bytes are decoded as UTF-8 before
			// being handed over as HTML.
			byte[] buffer = new byte[ins.available()];
			ins.read(buffer);
			String content = new String(buffer, "utf-8");

			privacyView.loadData(content, "text/html", "UTF-8");
		} catch(Exception e) {
			// Any failure is only printed, leaving the WebView empty.
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_privacy, container, false);

		privacyView = (WebView) root.findViewById(R.id.privacy);

		return root;
	}
}
