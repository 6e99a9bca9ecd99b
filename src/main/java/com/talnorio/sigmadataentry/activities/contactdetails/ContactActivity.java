/*
 * Shows the support contact screen and appends the installed package's versionName to the version
 * label; if the package is not found, the label keeps its layout text and the exception is only
 * logged.
 */
package com.talnorio.sigmadataentry.activities.contactdetails;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.R;

/**
 * Shows how to reach the TEAM support team, with the app's version.
 */
public class ContactActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_details);
		setTitle(R.string.contact_details);

		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version)).setText(getString(R.string.version_) + version);
		} catch (PackageManager.NameNotFoundException e) {
			Debug.d(e);
		}
	}
}
