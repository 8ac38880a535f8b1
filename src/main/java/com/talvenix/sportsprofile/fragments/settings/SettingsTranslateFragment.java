/*
 * Shows a settings screen where a tap anywhere opens a translation web page, and asks for
 * translation help when AppLocale reports the current language unsupported.
 */
package com.talvenix.sportsprofile.fragments.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvenix.running.R;

import y1.AppLocale;

public class SettingsTranslateFragment extends Fragment {
    private void openSite() {
        // ACTION_VIEW leaves opening the address to whichever app handles web links.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://translate.appmaker.example")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_translate, container, false);
        // The listener is on the root view, so the whole screen acts as one button.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSite();
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.text);

        // For a supported language, the layout's own text is kept.
        if (!AppLocale.isLanguageSupported())
            textView.setText("Help us improve\n\nthe translation of the app\n\non");

        return view;
    }
}
