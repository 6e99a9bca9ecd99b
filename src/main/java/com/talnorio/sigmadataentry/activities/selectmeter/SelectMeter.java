/*
 * Searches for meters by typed text or a scanned barcode and lists the results, each of which
 * opens a details screen. launchSearch disables the controls, starts MeterSearchTask to query
 * Comms in the background and shows a progress view; onPostExecute fills the list, shows the
 * result count or the error and restores the controls. When started with a list name, an inbox
 * badge shows how many meters that list holds in SiSQL. Event-bus subscriptions, registered with
 * AppState in onCreate and unregistered in onDestroy, keep the badge and the sync indicators
 * current.
 */
package com.talnorio.sigmadataentry.activities.selectmeter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.objectview.ObjectView;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.eventbus.SyncListChangedEvent;
import com.talnorio.sigmadataentry.eventbus.SynchronizeResultEvent;
import com.talnorio.sigmadataentry.eventbus.SynchronizeStateEvent;
import com.talnorio.sigmadataentry.listadapters.MeterListAdapter;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.SyncList;
import com.talnorio.sigmadataentry.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class SelectMeter extends Activity {
	// UI references.
	private EditText searchBox;
	private ListView searchResults;
	private TextView searchComment;
	private ImageView clearSearch;
	private ImageView searchButton;
	private SurfaceView preview;
	private View searchStatusView;
	private View searchFormView;
    private ImageView inbox;
    private TextView inboxBadge;
    private ProgressBar sync;
    
	private MeterListAdapter meterListAdapter;
	private Resources resources;

	private String name;
	private Handler handler;
	private SiSQL sql;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_meter);
		setTitle(R.string.select_meters);
		
		preview = (SurfaceView) findViewById(R.id.preview);
		resources = getResources();
		searchResults = (ListView) findViewById(R.id.searchResults);
		searchComment = (TextView) findViewById(R.id.searchComment);
		searchButton = (ImageView) findViewById(R.id.searchButton);
		searchBox = (EditText) findViewById(R.id.searchView1);
		searchStatusView = findViewById(R.id.search_status);
		searchFormView = findViewById(R.id.search_form);
		clearSearch = (ImageView) findViewById(R.id.clear_search);
		sync = (ProgressBar) findViewById(R.id.sync);
		inbox = (ImageView) findViewById(R.id.toeditbutton);
    	inboxBadge = (TextView) findViewById(R.id.badge);
        
		searchComment.setText("");

		sync.setVisibility(View.GONE);
		inboxBadge.setVisibility(View.GONE);

		// A missing intent or extras leaves name null, which turns off the list-specific parts:
		// the list title, the inbox and the badge updates.
		name = null;
		if (getIntent() != null && getIntent().getExtras() != null) {
			name = getIntent().getExtras().getString(SyncList.BUNDLE_NAME);
		}

		// Set title to search for the upper tab
		if (name == null)
			setTitle(R.string.online_meter_search);

		// Hide the inbox if there is no sync list
		if (name == null)
			inbox.setVisibility(View.GONE);
		
		// Clears the query and reopens the keyboard on the box so the user can type again at once.
		clearSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchBox.setText("");
				searchBox.requestFocus();
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchBox, 0);
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				launchSearch();
			}
        });
		
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int action, KeyEvent event) {
				// Both the search and done keyboard actions run the search; other actions return
				// false so their default handling still applies.
				if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_DONE) {
					launchSearch();
					return true;
				}
				return false;
			}
		});
		
		// sql must be set before updateSyncList because the runnable it posts queries it; the
		// handler belongs to the UI thread, so posted work touches views there.
		handler = new Handler();
		sql = SiSQL.getInstance(this);
		
		updateSyncList();
		// The @Subscribe methods below start receiving events from here on.
		AppState.getInstance(this).register(this);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Request code 0 ties the scanner's answer to the check in onActivityResult; if no app
		// handles the scan intent, a toast asks the user to install the scanner instead.
		if (item.getItemId() == R.id.menu_barcode_scan) {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
			
			try {
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				Tools.toast(this, getString(R.string.please_install_the_zxing_barcode_scanner_from_google_play_to_use_this_feature));
			}
			
			return true;
		}
		else {
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.setCurrentContext(this);
		
		// Makes this screen the current context for AppState users and refreshes an existing
		// adapter, so results shown before leaving are refreshed on return.
		if (meterListAdapter != null)
			meterListAdapter.refresh();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Registered in onCreate.
		AppState.getInstance(this).unregister(this);
		super.onDestroy();
	}

	
	@Subscribe
	public void handleSyncResult(final SynchronizeResultEvent e) {
		// Posting to the UI-thread handler lets events arrive on any thread; the inbox turns green
		// only on a completed-OK result and red on every other result.
		handler.post(new Runnable() {
			public void run() {
				if (e.getState() == SynchronizeResultEvent.RESULT_COMPLETED_OK) {
					inbox.setImageResource(R.drawable.ic_menu_inbox_green);
				} else {
					inbox.setImageResource(R.drawable.ic_menu_inbox_red);
				}
			}
		});
	}

	@Subscribe
	public void handleSyncEvent(final SynchronizeStateEvent e) {
		// While synchronising, the plain inbox icon replaces the green or red colour of the last
		// result.
		handler.post(new Runnable() {
			public void run() {
				if (e.getState() == SynchronizeStateEvent.STATE_SYNCRHONISING) {
					inbox.setImageResource(R.drawable.ic_menu_inbox);
				}
				// The progress spinner shows only while synchronising.
				sync.setVisibility(e.getState() == SynchronizeStateEvent.STATE_SYNCRHONISING ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Subscribe
	public void handleItemAddedToSync(SyncListChangedEvent e) {
		updateSyncList();
	}
	
	/**
	 * Does nothing without a list. Otherwise, with e.g. 3 meters the badge reads 3 and shrinks
	 * from 1.5 times to normal width; with 0 it shrinks to zero width and is hidden when that
	 * animation ends.
	 */
	private void updateSyncList() {
		if (name != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					int number = sql.countMeters(name);
					if (number > 0) {
						inboxBadge.setText(Integer.toString(number));
						inboxBadge.setVisibility(View.VISIBLE);
			            inboxBadge.setScaleX(1.5f);
			            // Clearing the listener matters: the hide-on-end listener left from an
			            // earlier zero count would otherwise hide the badge after this animation.
			            inboxBadge.animate().setListener(null).scaleX(1f);
					} else {
	                    ViewPropertyAnimator a = inboxBadge.animate();
	                    a.setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) { }

							@Override
							public void onAnimationRepeat(Animator animation) { }

							@Override
							public void onAnimationEnd(Animator animation) { 
								inboxBadge.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationCancel(Animator animation) { }
	                    });
	                    a.scaleX(0f);
					}
				}
			});
		}
	}

	/**
	 * Disables the search button and results list until MeterSearchTask's onPostExecute re-enables
	 * them, hides the keyboard and swaps the form for the progress view.
	 */
	public synchronized void launchSearch() {
		searchButton.setEnabled(false);
		searchResults.setEnabled(false);
		MeterSearchTask mst = new MeterSearchTask();
		mst.execute(searchBox.getText().toString());
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		showProgress(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.select_meter, menu);
		return true;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
    	if (Build.VERSION.SDK_INT >= 13) {
	        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	        searchStatusView.setVisibility(View.VISIBLE);
	        searchStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	                searchStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	            }
	        });
	
	        searchFormView.setVisibility(View.VISIBLE);
	        searchFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	searchFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	            }
	        });
    	} else {
    		searchStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    		searchFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    	}
	}
    
    // Handles the response from the barcode scanner
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
       // Only a successful result for request code 0 with non-empty SCAN_RESULT text fills the box
       // and searches; a cancelled scan changes nothing.
       if (requestCode == 0) {
          if (resultCode == RESULT_OK) {
             String contents = intent.getStringExtra("SCAN_RESULT");
             if (contents != null && contents.length() > 0) {
            	 searchBox.setText(contents);
            	 launchSearch();
             }
          }
       }
    }

	public class MeterSearchTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Message of the exception from the last search, or null; reset in onPreExecute together
		 * with the box's error marker.
		 */
		private String error = null;

		private List<Meter> meters;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			error = null;
            searchBox.setError(null);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Comms communications = Comms.getInstance();
			
			boolean success = false;
			try {
				// Searches for the query text in the database chosen in State; any Throwable is
				// kept as the message shown on the search box.
				meters = communications
						.searchForMeters(params[0], State.getInstance().getDatabase());
				success = true;
			} catch (Throwable e) {
				error = e.getMessage();
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (error != null) {
				searchBox.setError(error);
			}

			// A null result, as after a failed search, swaps in an empty adapter and a zero count
			// so no old results stay visible.
			if (meters != null) {
				meterListAdapter = new MeterListAdapter(SelectMeter.this, meters, searchResults, R.layout.meter_adapter, name);
				searchResults.setAdapter(meterListAdapter);
				searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        	Intent intent = new Intent(getBaseContext(), ObjectView.class);
			        	Meter m = (Meter) searchResults.getItemAtPosition(position);
			        	intent.putExtra(ObjectView.ITEM_CLASS, m.getClass().getName());
			        	intent.putExtra(ObjectView.ITEM_ID, m.getId());
			        	startActivity(intent);
			        }
			    });

				// The plural string takes the count twice, once to pick the singular or plural
				// form and once to fill in the number.
				searchComment.setText(resources.getQuantityString(R.plurals.results_found, meters.size(), meters.size()));
			} else {
				meterListAdapter = new MeterListAdapter(SelectMeter.this, new ArrayList<Meter>(), searchResults, R.layout.meter_adapter, name);
				searchResults.setAdapter(meterListAdapter);
				searchComment.setText(resources.getQuantityString(R.plurals.results_found, 0, 0));
			}
			// The controls and the form are restored whether or not the search succeeded.
			searchButton.setEnabled(true);
			searchResults.setEnabled(true);
			showProgress(false);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			searchResults.setEnabled(true);
		}
	}
}
