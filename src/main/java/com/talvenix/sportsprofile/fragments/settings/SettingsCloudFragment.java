/*
 * Hosts the cloud-sync settings screen: a sync checkbox with the last sync time, a test-user entry
 * and a delete-account entry. updateView derives which entries are enabled from the stored
 * preferences and the login state. It runs when the screen is built, after each shared-preference
 * change and at the end of the test-login and deletion flows. Seven toolbar taps while the
 * fragment is started ask for test credentials, which are logged in through a bolts Task chain.
 * Deleting an account asks for confirmation, then calls the server and clears local sync settings.
 * The public static methods forward to the private instance methods.
 */
package com.talvenix.sportsprofile.fragments.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.talvenix.running.R;
import com.parse.ParseCloud;
import bolts.Task;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import unnamed.CloudManager;
import unnamed.CredentialsLoginContinuation;
import unnamed.DeleteAccountClickListener;
import unnamed.DeleteAccountConfirmListener;
import unnamed.DeleteAccountResultHandler;
import unnamed.DialogCancelListener;
import unnamed.FragmentTaskCallback;
import unnamed.LocaleHelper;
import unnamed.Preferences;
import unnamed.TestLoginContinuation;
import unnamed.TestLoginErrorCallback;
import unnamed.TestLoginSuccessCallback;
import unnamed.ToolbarClickListener;

public class SettingsCloudFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Counts toolbar taps toward the test-account prompt. It is reset in onStart, in onStop and
	 * whenever the prompt opens, so taps never carry over between visits.
	 */
	private int clickCounter;
	CheckBoxPreference syncData;
	Preference testUser, deleteAccount;

	/**
	 * On cancel the test-user flag is cleared and the enabled states are recomputed. On success
	 * the login and password go to logInToTestAccount.
	 */
	private void getCredentialsForTestAccount() {
		clickCounter = 0;
		Log.d("## Settings", "getCredentialsForTestAccount()");

		CloudManager.requestCredentials(getActivity(), new CloudManager.CredentialsCallback() {
			@Override
			public void onCancel() {
				Preferences.putBoolean("pref_test_user", false);
				refreshView(SettingsCloudFragment.this);
			}

			@Override
			public void onSuccess(String login, String password) {
				onTestCredentials(SettingsCloudFragment.this, login, password);
			}
		});
	}

	private void logInToTestAccount(String login, String password) {
		Log.d("## Settings", "logInToTestAccount()");
		// bolts onSuccess steps are skipped once a step faults and pass the error along.
		// continueWith runs in every case, so TestLoginErrorCallback sees the failures of the
		// whole chain.
		CloudManager.currentUserTask().onSuccessTask(new CredentialsLoginContinuation(login, password))
				.onSuccess(new TestLoginSuccessCallback(this), Task.UI_THREAD_EXECUTOR)
				.continueWith(new TestLoginErrorCallback(this));
	}

	/**
	 * Writing pref_test_user also reaches onSharedPreferenceChanged through the registered
	 * listener, so updateView runs there as well as here.
	 */
	private Object applyTestUserLogin(Task task) throws Exception {
		syncData.setChecked(true);
		Preferences.putBoolean("pref_test_user", true);
		Toast.makeText(getContext(), "You have enabled a test user.", Toast.LENGTH_SHORT).show();
		updateView();
		return null;
	}

	private Object reportTestUserLoginError(Task task) throws Exception {
		// Only a faulted task shows a toast. Success or cancellation returns quietly.
		if (task.isFaulted()) {
			Toast.makeText(getContext(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
		}
		return null;
	}

	private void onDeleteAccount() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.delete_account_title);
		dialog.setMessage(R.string.delete_account_confirmation);
		dialog.setPositiveButton(android.R.string.yes, new DeleteAccountConfirmListener(this));
		dialog.setNegativeButton(android.R.string.no, new DialogCancelListener());
		dialog.show();
	}

	private boolean onDeleteAccountPreferenceClicked(Preference preference) {
		onDeleteAccount();
		// Returns false, so the click is not reported as handled after the dialog opens.
		return false;
	}

	private void confirmDeleteAccount(DialogInterface dialog, int which) {
		deleteAccount();
	}

	private void deleteAccount() {
		// With no logged-in user no server call is made. A finished task holding false goes
		// straight to clearCloudSettings, which runs on the UI thread because it changes
		// preference views. A failed deletion shows its error.
		Log.d("# Cloud", "deleteAccount");
		(!CloudManager.isLoggedIn() ?
				Task.forResult(false) : ParseCloud.callFunctionInBackground("deleteAccount", new HashMap<>())
				.onSuccessTask(new DeleteAccountResultHandler()))
				.onSuccessTask(new FragmentTaskCallback(this, (byte) 1), Task.UI_THREAD_EXECUTOR)
				.continueWith(new TestLoginErrorCallback(this), Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Clearing pref_sync_cloud triggers the preference listener and so updateView. The delete
	 * entry is also disabled directly. Returning the current-user task lets the chain go on with
	 * it.
	 */
	private Task clearCloudSettings(Task task) throws Exception {
		Preferences.putBoolean("pref_sync_cloud", false);
		syncData.setChecked(false);
		deleteAccount.setEnabled(false);
		return CloudManager.currentUserTask();
	}

	private static void ignoreDeleteDialog(DialogInterface dialog, int which) {
	}

	/**
	 * The delete entry is enabled only when sync is on (default true), a user is logged in and the
	 * test flag is off. The test entry needs sync on and the test flag on. Example: sync true,
	 * logged in, test true gives delete disabled and test enabled.
	 */
	private void updateView() {
		deleteAccount.setEnabled(Preferences.getBoolean("pref_sync_cloud", true) && CloudManager.isLoggedIn() && !Preferences.getBoolean("pref_test_user", false));
		testUser.setEnabled(Preferences.getBoolean("pref_sync_cloud", true) && Preferences.getBoolean("pref_test_user", false));
	}

	private Object updateViewAfterPrefChange(Task task) throws Exception {
		updateView();
		return null;
	}

	// Seven taps on the toolbar open the test account login
	private void handleToolbarTap(View view) {
		// getCredentialsForTestAccount sets the counter back to zero, so each later prompt needs
		// seven new taps.
		if (++clickCounter >= 7) {
			getCredentialsForTestAccount();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the fragment's whole lifetime and removed in onDestroy, on the default
		// preferences of Preferences.context.
		PreferenceManager.getDefaultSharedPreferences(Preferences.context).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(Preferences.context).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		clickCounter = 0;
		// The click listener sits on the activity's toolbar. onStop removes it so taps after
		// leaving the screen no longer reach this fragment.
		getActivity().findViewById(R.id.toolbar).setOnClickListener(new ToolbarClickListener(this));
	}

	@Override
	public void onStop() {
		super.onStop();
		clickCounter = 0;
		getActivity().findViewById(R.id.toolbar).setOnClickListener(null);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.settings_cloud);

		syncData = findPreference("pref_sync_cloud");
		// A stored time of 0 means no sync has happened, and the summary from the XML is kept.
		// Otherwise it reads like "05 March, 14:30" in LocaleHelper.locale.
		if (Preferences.getPrefs().getLong("last_sync_time", 0) != 0) {
			DateFormat df = new SimpleDateFormat("dd MMMM, HH:mm", LocaleHelper.locale);
			syncData.setSummary(df.format(new Date(Preferences.getPrefs().getLong("last_sync_time", 0))));
		}

		testUser = findPreference("dummy_test_user");
		deleteAccount = findPreference("dummy_remove_account");
		deleteAccount.setOnPreferenceClickListener(new DeleteAccountClickListener(this));

		updateView();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key, sent when preferences are cleared, fails this equals check and only
		// refreshes the view. The current-user step runs only when the test flag has just become
		// false.
		if ("pref_test_user".equals(key)) {
			if (!Preferences.getBoolean("pref_test_user", false)) {
				CloudManager.currentUserTask().onSuccess(new FragmentTaskCallback(this, (byte) 0), Task.UI_THREAD_EXECUTOR);
			}
		}
		updateView();
	}

	public static void handleToolbarClick(SettingsCloudFragment fragment, View view) {
		fragment.handleToolbarTap(view);
	}

	/**
	 * These static methods forward to private instance methods. sneakyThrow passes checked
	 * exceptions out without declaring them.
	 */
	public static Object onTestUserLoggedIn(SettingsCloudFragment fragment, Task task) {
		try {
			return fragment.applyTestUserLogin(task);
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	public static Object onTestUserLoginError(SettingsCloudFragment fragment, Task task) {
		try {
			return fragment.reportTestUserLoginError(task);
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	public static Task buildTestLoginTask(String login, String password, Task task) {
		try {
			return performTestLogin(login, password, task);
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	public static boolean onDeleteAccountClicked(SettingsCloudFragment fragment, Preference preference) {
		return fragment.onDeleteAccountPreferenceClicked(preference);
	}

	public static void onDeleteAccountConfirmed(SettingsCloudFragment fragment, DialogInterface dialog, int which) {
		fragment.confirmDeleteAccount(dialog, which);
	}

	public static Task onDeleteAccountFinished(SettingsCloudFragment fragment, Task task) {
		try {
			return fragment.clearCloudSettings(task);
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	public static void onDeleteDialogNoop(DialogInterface dialog, int which) {
		SettingsCloudFragment.ignoreDeleteDialog(dialog, which);
	}

	public static void refreshView(SettingsCloudFragment fragment) {
		fragment.updateView();
	}

	public static Object onPreferenceChangeFinished(SettingsCloudFragment fragment, Task task) {
		try {
			return fragment.updateViewAfterPrefChange(task);
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	public static void onTestCredentials(SettingsCloudFragment fragment, String login, String password) {
		fragment.logInToTestAccount(login, password);
	}

	/**
	 * The credentials are stored in CloudManager's shared static fields before loginTask starts.
	 * continueWithTask runs on the UI thread whether the login succeeded or failed.
	 */
	private static Task performTestLogin(String login, String password, Task task) throws Exception {
		HashMap<String, String> loginPayload = new HashMap<>();
		loginPayload.put("username", login);
		loginPayload.put("password", password);

		CloudManager.usernameField = "username";
		CloudManager.loginParams = loginPayload;

		return CloudManager.loginTask(true).continueWithTask(new TestLoginContinuation(), Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * The unchecked cast to T lets the original throwable leave unchanged. The declared
	 * RuntimeException return only lets callers write "throw sneakyThrow(th)".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
		throw (T) th;
	}
}
