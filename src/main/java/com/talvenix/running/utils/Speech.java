/*
 * Wraps one text-to-speech engine shared through static fields across the app. ready becomes true
 * only after the engine reports successful setup and accepts the chosen language, and until then
 * speak does nothing. init creates an engine only if none exists. initForActivity always releases
 * the current one first and can offer to install voice data. An utterance listener takes transient
 * ducking audio focus when speech starts and gives it back when speech ends or fails. release
 * stops the engine and clears all three fields.
 */
package com.talvenix.running.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;

import java.util.HashMap;
import java.util.Locale;

public class Speech {
	private static android.speech.tts.TextToSpeech speechEngine;
	/**
	 * Set only inside the engine's init callback and reset by release, so speaking before setup
	 * finishes is silently skipped.
	 */
	private static boolean ready;
	/**
	 * Used by the focus helpers; while it is null they do nothing.
	 */
	private static AudioManager audioManager;

	public static void init() {
		// An existing engine is kept, including one made by initForActivity.
		if (speechEngine != null)
			return;

		// With voice disabled no engine is made, so speak stays a no-op.
		if (!AppSettings.isVoiceEnabled())
			return;

		final Context context = Program.getContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		speechEngine = new android.speech.tts.TextToSpeech(Program.getContext(), new android.speech.tts.TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				if (status == android.speech.tts.TextToSpeech.SUCCESS) {
					Locale currentLocale = getLocale(context);
					int result = speechEngine.setLanguage(currentLocale);
					// setLanguage returns a negative code when the language is missing or
					// unsupported. In that case ready stays false and, unlike initForActivity, no
					// dialog is shown, since no activity is available here.
					if (result >= 0) {
						ready = true;

						speechEngine.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
							@Override
							public void onStart(String s) {
								requestAudioFocus();
							}

							@Override
							public void onDone(String s) {
								abandonAudioFocus();
							}

							@Override
							public void onError(String s) {
								abandonAudioFocus();
							}
						});
					}
				}
			}
		});
	}

	public static void initForActivity(final Activity activity) {
		// Releasing first guarantees the new engine replaces any existing one instead of adding a
		// second.
		release();

		if (!AppSettings.isVoiceEnabled())
			return;

		final Context context = Program.getContext();
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		speechEngine = new android.speech.tts.TextToSpeech(Program.getContext(), new android.speech.tts.TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				if (status == android.speech.tts.TextToSpeech.SUCCESS) {
					Locale currentLocale = getLocale(context);
					int result = speechEngine.setLanguage(currentLocale);
					if (result >= 0) {
						ready = true;
						speechEngine.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
							@Override
							public void onStart(String s) {
								requestAudioFocus();
							}

							@Override
							public void onDone(String s) {
								abandonAudioFocus();
							}

							@Override
							public void onError(String s) {
								abandonAudioFocus();
							}
						});
					} else if (result == android.speech.tts.TextToSpeech.LANG_MISSING_DATA || result == android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED) {
						showInstallDialog(activity, currentLocale);
					}
				}
			}
		});
	}

	public static void speak(String text) {
		if ((speechEngine == null) || !ready)
			return;

		try {
			// Before API 21 the HashMap overload is used, and from API 21 the Bundle overload.
			// Both set the utterance id "RUN", which the progress listener needs in order to get
			// callbacks. QUEUE_FLUSH drops queued speech, so a new phrase cuts off the previous
			// one.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				HashMap<String, String> params = new HashMap<>();
				params.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
				params.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "RUN");
				speechEngine.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, params);
			} else {
				Bundle params = new Bundle();
				params.putInt(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
				params.putString(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "RUN");
				speechEngine.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, params, "RUN");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static Locale getLocale(Context context) {
		// A "ru" resource value selects Russian, and any other value selects English.
		String lang = context.getString(R.string.lang);
		switch (lang) {
			case "ru":
				return new Locale("ru");
			default:
				return Locale.ENGLISH;
		}
	}

	/**
	 * Safe to call with no engine. The fields are cleared even if stop or shutdown throws, since
	 * those calls sit inside the try.
	 */
	public static void release() {
		if (speechEngine != null) {
			try {
				if (speechEngine.isSpeaking()) {
					speechEngine.stop();
				}
				speechEngine.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		speechEngine = null;
		ready = false;
		if (audioManager != null) {
			// Passing null matches the null listener used in requestAudioFocus.
			audioManager.abandonAudioFocus(null);
			audioManager = null;
		}
	}

	private static void showInstallDialog(final Activity activity, Locale currentLocale) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.tts_not_supported_title);
		// Both locales that getLocale returns have no country, so the text ends with a dash, such
		// as "Russian-".
		builder.setMessage(activity.getString(R.string.tts_not_supported_text, currentLocale.getDisplayLanguage() + "-" + currentLocale.getDisplayCountry()));
		builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent installIntent = new Intent();
				// ACTION_INSTALL_TTS_DATA asks the speech engine to install voice data. The
				// negative button's empty listener just lets the dialog close.
				installIntent.setAction(android.speech.tts.TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				activity.startActivity(installIntent);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	private static void requestAudioFocus() {
		try {
			if (audioManager != null) {
				// Transient ducking lets other playback lower its volume instead of stopping. With
				// a null listener, focus changes are not watched.
				audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void abandonAudioFocus() {
		try {
			if (audioManager != null) {
				audioManager.abandonAudioFocus(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
