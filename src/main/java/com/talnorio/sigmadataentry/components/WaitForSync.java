package com.talnorio.sigmadataentry.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.utils.Tools;

/**
 * Shows a progress dialog that the user cannot cancel while it waits for the AppState sync to
 * finish. doInBackground polls the sync about once a second, for at most 500 polls, and stops
 * early as soon as no connected network is found. onPostExecute then dismisses the dialog and runs
 * the Runnable given to execute. If the wait stopped because of lost connectivity, it also shows a
 * message. The fail and runOnComplete fields carry the outcome from the background thread to
 * onPostExecute.
 */
public class WaitForSync extends AsyncTask<Runnable, Void, Boolean> {

	private Context context;
	private ProgressDialog progress;
	private Handler handler;
	private Runnable runOnComplete;
	private boolean fail=false;
	
	public WaitForSync(Context context) {
		this.context = context;
		this.handler = new Handler();
	}

	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(this.context);
		progress.setTitle("Synchronizing data");
		progress.setMessage("Please wait, talking to Sigma server...");
		progress.setCancelable(false);
		progress.show();
	}
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		// The text is refreshed after each poll through publishProgress, by adding the sync's own
		// progress text.
		progress.setMessage("Please wait, talking to Sigma server..."+AppState.getInstance(null).getSync().getProgressAsString());
	}

	@Override
	protected Boolean doInBackground(Runnable... rc) {
		fail=false;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the first Runnable passed to execute is used, so execute needs at least one
		// argument.
		runOnComplete=rc[0];
		int count=500;
		// wait until sync finishes or 500 seconds whichever first.
		while (AppState.getInstance(null).getSync().isSynchronising() && count>0 && !fail) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ir) {
			}
			// Progress is published on every poll, including the last one before a connectivity
			// failure.
			publishProgress();
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null
					&& activeNetwork.isConnected();
			// A single check that finds no connected network sets fail and ends the loop on its
			// next test.
			if(!isConnected){
				fail=true;
			}
		count--;
		}
		// The value is true on every path, so whether the sync finished, timed out or lost the
		// network is told only by fail.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Any exception from dismissing the dialog is ignored, so the completion code below still
		// runs.
		try {
			if(progress.isShowing())
				progress.dismiss();
		} catch (Throwable t) {
		}
		// The callback runs in every case, before any connectivity message is shown.
		if (runOnComplete != null) {
			runOnComplete.run();
		}
		if(fail){
			Tools.showMessage(context.getString(R.string.connectivity_problem), context.getString(R.string.sync_was_unable_to_fully_complete_as_your_network_connection_seems_to_be_unstable), handler, context);
		}
	}
}
