/*
 * Lists the app's supported languages, each named in its own language, and marks the active one.
 * The adapter is built once from LocaleHelper.languageTags with duplicates removed.
 * RecyclerClickHandler reports row taps to onItemClick. Choosing a different language saves it and
 * restarts the app through AppLocale.
 */
package com.talvenix.sportsprofile.fragments.settings;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvenix.running.R;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppLocale;
import unnamed.LocaleHelper;

public class SettingsLanguagesFragment extends Fragment implements RecyclerClickHandler.OnItemClickListener {
	private RecyclerView list;
	private RecyclerClickHandler recyclerViewHelper;
	private Adapter adapter;

	public SettingsLanguagesFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate rather than onCreateView, so the same adapter is reattached when the
		// view is recreated.
		adapter = new Adapter(LocaleHelper.languageTags);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_languages, container, false);

		list = (RecyclerView) rootView.findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		list.setAdapter(adapter);
		recyclerViewHelper = new RecyclerClickHandler(list, this);

		return rootView;
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		FragmentActivity activity = getActivity();
		Locale newLocale = adapter.getItem(position);
		Locale oldLocale = LocaleHelper.locale;
		// Tapping the current language returns early and avoids a needless restart.
		if (oldLocale.equals(newLocale)) {
			return;
		}

		try {
			// Below API 33 the tag is kept in the private "APP_LOCALE" file under "lang". commit
			// writes it synchronously before the restart. From API 33 the tag is handed to
			// AppCompatDelegate instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				activity.getSharedPreferences("APP_LOCALE", Context.MODE_PRIVATE).edit().putString("lang", newLocale.toLanguageTag()).commit();
			} else {
				AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(newLocale.toLanguageTag()));
			}
			AppLocale.restart(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		List<Locale> locales = new ArrayList<>();

		/**
		 * forLanguageTag normalises case, so tags "en-us" and "en-US" give equal locales and only
		 * the first becomes a row. Rows keep the order of first appearance.
		 */
		public Adapter(String[] supportedLanguages) {
			for (String language : supportedLanguages) {
				Locale locale = Locale.forLanguageTag(language);
				if (!locales.contains(locale))
					locales.add(locale);
			}
		}

		public Locale getItem(int position) {
			return locales.get(position);
		}

		@Override
		public int getItemCount() {
			return locales.size();
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lang, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			ItemHolder itemHolder = (ItemHolder) holder;
			Locale item = locales.get(position);
			// The name is shown in the locale's own language with its first character upper-cased,
			// e.g. "français" becomes "Français".
			StringBuilder sb = new StringBuilder(item.getDisplayName(item));
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			itemHolder.name.setText(sb.toString());
			// INVISIBLE rather than GONE keeps the mark's space, so unchecked rows stay aligned
			// with the checked one.
			itemHolder.checked.setVisibility(item.equals(LocaleHelper.locale) ? View.VISIBLE : View.INVISIBLE);
		}

		private static class ItemHolder extends RecyclerView.ViewHolder {
			final View checked;
			final TextView name;

			public ItemHolder(View itemView) {
				super(itemView);
				name = (TextView) itemView.findViewById(R.id.name);
				checked = itemView.findViewById(R.id.checked);
			}
		}
	}
}
