/*
 * Runs the sign-in screen that the app starts on. onCreate registers this activity with AppState,
 * starts BackgroundService and refills the form from this activity's own preferences. A sign-in
 * validates the fields, then UserLoginTask hands the credentials to Comms and calls checkLogin off
 * the UI thread. On success onPostExecute marks State online, saves or clears the entries, stores
 * the database name, loads the lists, begins the sync and opens FrontScreen. workOffline skips the
 * gateway and reopens the database name saved by the last successful sign-in.
 */
package com.talnorio.sigmadataentry;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talnorio.sigmadataentry.activities.frontscreen.FrontScreen;
import com.talnorio.sigmadataentry.activities.settings.SettingsActivity;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.proxies.Database;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.service.BackgroundService;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.utils.Tools;

/**
 * The launcher. Signing in checks the credentials against the gateway and starts the sync; working
 * offline uses the database kept from the last sign-in. Both load the meter lists and open the
 * FrontScreen.
 */
public class LoginActivity extends Activity {
	/**
	 * Keys in the MODE_PRIVATE preferences that getPreferences gives this activity, which are
	 * apart from the default shared preferences that SettingsActivity reads.
	 */
	private static final String PREF_REMEMBER = "remember";
	private static final String PREF_COMPANY = "company";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	/**
	 * Holds the database name from the last successful sign-in, written whether or not remember
	 * was ticked; workOffline reads it back.
	 */
	private static final String PREF_DATABASE = "database";

	// UI references.
	private EditText companyView;
	private EditText usernameView;
	private EditText passwordView;
	private CheckBox rememberView;
	private View loginFormView;
	private View loginStatusView;
	private TextView loginStatusMessageView;

	/**
	 * Non-null only while a sign-in runs: attemptLogin returns at once while it is set, so
	 * repeated taps start one task, and onPostExecute clears it.
	 */
	private UserLoginTask authTask;
	/**
	 * Created on the UI thread in onCreate and passed to Tools.showMessage when a sign-in fails.
	 */
	private Handler handler;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AppState is set up with this context before anything else; setCurrentContext is repeated
		// in onResume so it points here again after the user returns from another screen.
		AppState.getInstance(this);
		AppState.setCurrentContext(this);
		startService(new Intent(this, BackgroundService.class));

		setContentView(R.layout.activity_login);
		handler = new Handler();
		// getPreferences returns MODE_PRIVATE preferences named after this activity class.
		prefs = getPreferences(MODE_PRIVATE);

		companyView = (EditText) findViewById(R.id.company);
		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		rememberView = (CheckBox) findViewById(R.id.remember);
		loginFormView = findViewById(R.id.login_form);
		loginStatusView = findViewById(R.id.login_status);
		loginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		// The entries are only kept when the box was ticked at the last sign-in.
		if (prefs.getBoolean(PREF_REMEMBER, false)) {
			companyView.setText(prefs.getString(PREF_COMPANY, ""));
			usernameView.setText(prefs.getString(PREF_USERNAME, ""));
			passwordView.setText(prefs.getString(PREF_PASSWORD, ""));
			rememberView.setChecked(true);
		}

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		findViewById(R.id.offlinebutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				workOffline();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from FrontScreen or SettingsActivity makes this activity AppState's current
		// context again.
		AppState.setCurrentContext(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The settings item opens SettingsActivity; any other item goes to the default handling.
		if (item.getItemId() == R.id.menu_app_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Checks that every field is filled in, then signs in off the UI thread.
	 */
	public void attemptLogin() {
		if (authTask != null) {
			return;
		}

		companyView.setError(null);
		usernameView.setError(null);
		passwordView.setError(null);

		String company = companyView.getText().toString().trim();
		String username = usernameView.getText().toString().trim();
		// The password is not trimmed, unlike company and username, so surrounding spaces are kept
		// and a password of only spaces passes the blank check.
		String password = passwordView.getText().toString();

		View focusView = null;
		// The fields are checked from bottom to top, so focusView ends on the topmost blank one;
		// with company and password both blank, each gets an error and company gets the focus.
		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.password_must_not_be_blank));
			focusView = passwordView;
		}
		if (TextUtils.isEmpty(username)) {
			usernameView.setError(getString(R.string.error_field_required));
			focusView = usernameView;
		}
		if (TextUtils.isEmpty(company)) {
			companyView.setError(getString(R.string.error_field_required));
			focusView = companyView;
		}

		// If any field is blank no task starts and the form stays shown.
		if (focusView != null) {
			focusView.requestFocus();
		} else {
			loginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			authTask = new UserLoginTask();
			// The order company, username, password must match params[0..2] in doInBackground.
			authTask.execute(company, username, password);
		}
	}

	/**
	 * Works with the lists and data kept on the device from earlier online work.
	 */
	public void workOffline() {
		// Offline mode is set before the lists load so that everything that follows sees State
		// offline.
		State.getInstance().setWorkingOnline(false);
		String database = prefs.getString(PREF_DATABASE, null);
		// Without a saved name, such as before any successful sign-in on this device, State's
		// database is left unchanged.
		if (database != null) {
			State.getInstance().setDatabase(new Database(database));
		}
		AppState.getInstance(this).loadAllLists();
		startActivity(new Intent(this, FrontScreen.class));
	}

	/**
	 * Swaps the form for the progress view, or the other way round; exactly one of the two is
	 * visible.
	 */
	private void showProgress(boolean show) {
		loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * params are company, username and password. checkLogin also picks the database; its message
	 * is shown when it fails.
	 */
	public class UserLoginTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Message of the exception thrown by checkLogin; it stays null when checkLogin returns
		 * false without throwing.
		 */
		private String error;

		@Override
		protected Boolean doInBackground(String... params) {
			// Comms keeps these credentials on its singleton, so they are in place before
			// checkLogin and later gateway calls run.
			Comms.getInstance().setAuthenticationParamters(params[0], params[1], params[2]);
			try {
				return Comms.getInstance().checkLogin();
			} catch (Throwable e) {
				error = e.getMessage();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Cleared first, whatever the result, so that another attempt can start.
			authTask = null;
			showProgress(false);

			if (success) {
				State.getInstance().setWorkingOnline(true);

				SharedPreferences.Editor editor = prefs.edit();
				// With the box unticked the stored entries are removed, so the next launch shows
				// an empty form.
				if (rememberView.isChecked()) {
					editor.putString(PREF_COMPANY, companyView.getText().toString().trim());
					editor.putString(PREF_USERNAME, usernameView.getText().toString().trim());
					editor.putString(PREF_PASSWORD, passwordView.getText().toString());
				} else {
					editor.remove(PREF_COMPANY).remove(PREF_USERNAME).remove(PREF_PASSWORD);
				}
				// The flag is saved with the entries; onCreate refills the form only when it is
				// true.
				editor.putBoolean(PREF_REMEMBER, rememberView.isChecked());
				editor.putString(PREF_DATABASE, State.getInstance().getDatabase().getDatabaseName());
				// commit writes synchronously, so the preferences are saved before FrontScreen
				// opens.
				editor.commit();

				// Lists are loaded before the sync begins and before FrontScreen opens, which
				// shows them.
				AppState.getInstance(LoginActivity.this).loadAllLists();
				AppState.getInstance(LoginActivity.this).getSync().beginSync();
				startActivity(new Intent(LoginActivity.this, FrontScreen.class));
			} else {
				// Shows the exception message in a dialog titled with the app's sign-in string;
				// the form is already visible again.
				Tools.showMessage(getString(R.string.sigma_login), error, handler, LoginActivity.this);
			}
		}
	}
}
