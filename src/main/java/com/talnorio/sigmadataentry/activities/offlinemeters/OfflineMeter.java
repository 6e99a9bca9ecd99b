/*
 * Shows one named meter list stored on the device and lets the user reorder it by dragging, remove
 * meters by swiping, filter it, rename or delete it, and open a meter's details. The list name
 * comes from the launching intent and keys the database and AppState list calls. Each onResume
 * starts GetMetersTask, which loads and optionally distance-sorts the meters in the background and
 * then builds the adapter that the drag, remove, filter and scroll listeners all work on. Leaving
 * the activity starts a sync and releases the camera used by the flashlight.
 */
package com.talnorio.sigmadataentry.activities.offlinemeters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.objectview.ObjectView;
import com.talnorio.sigmadataentry.activities.selectmeter.SelectMeter;
import com.talnorio.sigmadataentry.activities.settings.SettingsActivity;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.components.RenameListDialog;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.listadapters.MeterListAdapter;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.SyncList;
import com.talnorio.sigmadataentry.utils.DistanceComparator;
import com.talnorio.sigmadataentry.utils.Tools;

import java.util.Collections;
import java.util.List;

public class OfflineMeter extends Activity {
	private DragSortListView synclist;
	private MeterListAdapter meterAdapter;
	private GetMetersTask getMeters;
	private String name;

	private boolean deleted = false;
	
	private EditText filterMeters;
	private TextView emptyView;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppState.setCurrentContext(this);
		setContentView(R.layout.activity_offline_meter);
		
		// The launching intent must carry the list name under SyncList.BUNDLE_NAME.
		name = getIntent().getExtras().getString(SyncList.BUNDLE_NAME);
		
	    synclist = (DragSortListView) findViewById(R.id.off_synclist);
		synclist.setDropListener(onDrop);
		synclist.setRemoveListener(onRemove);
		synclist.setDragScrollProfile(ssProfile);
		
        filterMeters = (EditText) findViewById(R.id.filterMeters);
        filterMeters.setSingleLine();
        filterMeters.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filterText = s.toString();
                // There is no adapter to filter until the list has loaded.
                if (meterAdapter != null) {
                    meterAdapter.getFilter().filter(filterText);
                }
                // Dragging is allowed only while the filter box is empty, and the empty-view text
                // switches with it: typing any character disables drag and turns the add-meters
                // hint into the no-results message.
                synclist.setDragEnabled(filterText.length() == 0);
                if (filterText.length() == 0) {
                    emptyView.setText(R.string.search_for_meters_to_add_them);
                } else {
                	emptyView.setText(R.string.no_results_matched_your_criteria);
                }
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
        	
        });
        
        emptyView = Tools.addEmptyListView(this, getString(R.string.search_for_meters_to_add_them), synclist);
        setTitle(name);
        
        // Created on the UI thread, and passed to the rename dialog and to the load-failure
        // message.
        handler = new Handler();
	}
	 
	@Override 
	protected void onPause() {
		super.onPause();
		// A sync is started every time this screen is left, and the camera that the flashlight
		// toggle may hold is freed.
		AppState.getInstance(this).getSync().triggerSync();
		Tools.turnFlashOffAndReleaseCamera(this);
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		// The list is reloaded on every return to the foreground, not only at creation; a fresh
		// task is built each time because an AsyncTask instance can execute only once.
		getMeters = new GetMetersTask();
		getMeters.execute();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.meterlist_manage, menu);
        // The flashlight item is shown only when the device supports it.
        menu.findItem(R.id.meter_list_flashlight).setVisible(Tools.supportsFlashlight(this));
		return true;
	};
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case R.id.meter_list_flashlight:
			Tools.toggleFlash(this);
			break;
		case R.id.meter_list_search: {
			Intent intent = new Intent(this, SelectMeter.class);
			// Passes this list's name on so the search screen works with the same list.
			intent.putExtra(SyncList.BUNDLE_NAME, this.name);
			startActivity(intent);
			break;
		}
		case R.id.meter_list_rename: {
			RenameListDialog dialog = new RenameListDialog(this, handler, name);
			// Renames in AppState while the field still holds the old name, then updates the title
			// and the field; changing the field first would look the list up under its new name.
			Runnable onComplete = new Runnable() { 
				public void run() {
					AppState.getInstance(OfflineMeter.this).renameSyncList(name, dialog.getName());
					setTitle(dialog.getName());
					name = dialog.getName();
				}
			};
			
			dialog.setOnComplete(onComplete);
			dialog.show();
			break;
		}
		case R.id.meter_list_delete:
			deleted = true;
			final AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle(getString(R.string.confirm_deletion));
			ad.setMessage(getString(R.string.are_you_sure_you_want_to_delete_the_meter_list_));
			ad.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
                    // Deletes the list by name and closes this screen, since there is nothing left
                    // to show.
                    AppState.getInstance(null).deleteSyncList(name);
					finish();
					ad.dismiss();
				} 
			});
			ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ad.dismiss();
				}
			});
			ad.show();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	

	
	/**
	 * Moves the dragged meter within the adapter, so from 0 to 2 turns [A, B, C] into [B, C, A],
	 * then writes the adapter's whole order back to the database for this list.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Meter item = (Meter) meterAdapter.getItem(from);

			meterAdapter.remove(item);
			meterAdapter.insert(item, to);
			meterAdapter.notifyDataSetChanged();
			
			SiSQL sql = SiSQL.getInstance(AppState.getCurrentContext());
			sql.reorderList(meterAdapter.getMeters(), name);
			sql.close();
		}
	};

	/**
	 * Swiping only asks for confirmation. "Remove" deletes the meter from this list in the
	 * database and the adapter, and redraws; "Cancel" only redraws. Any error while building the
	 * dialog is logged and dropped.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		public void remove(int which) {

			try {
				final Meter toRemove = (Meter) meterAdapter.getItem(which);
				
				final AlertDialog ad = new AlertDialog.Builder(OfflineMeter.this).create();
				ad.setTitle("Confirm meter removal");
				ad.setMessage("Are you sure you wish to remove this meter?");

				ad.setButton("Remove", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SiSQL sql = SiSQL.getInstance(AppState.getCurrentContext());
						sql.removeMeter(toRemove, name);
						sql.close();
						meterAdapter.remove(toRemove);
						meterAdapter.notifyDataSetChanged();
					}
				});
				
				ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ad.dismiss();
						meterAdapter.notifyDataSetChanged();
					}
				});

				ad.show();
			}
			catch (Throwable e) {
				Debug.d(e);
			}
		}
	};
	
	/**
	 * Sets the auto-scroll speed while a drag sits in the scroll region, w being how deep it is:
	 * above 0.8 the speed covers the whole list at once (50 meters give 50000), otherwise it grows
	 * linearly, e.g. w = 0.5 gives 5.
	 */
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return ((float) meterAdapter.getCount()) / 0.001f;
			}
			else {
				return 10.0f * w;
			}
		}
	};

	/**
	 * Loads the list off the UI thread and hands the meters to the UI thread in onPostExecute.
	 */
	public class GetMetersTask extends AsyncTask<Void, Void, Boolean> {

		private List<Meter> meters;
        @Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Comms.getInstance();
			
			boolean success = false;
			// Any Throwable from loading, reading or sorting leaves success false and is only
			// printed.
			try {
				AppState.getInstance(OfflineMeter.this).getSyncList(name).initialLoad(OfflineMeter.this);

				meters = AppState.getInstance(OfflineMeter.this).getSyncList(name).getMeters();
				// Distance sorting is opt-in: the gps_sort setting defaults to false.
				if (SettingsActivity.getSetting(AppState.getCurrentContext(), "gps_sort", false)) {
					Collections.sort(meters, new DistanceComparator());
				}
				success = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// meters stays null if loading threw before it was assigned. Any earlier adapter is
			// then kept, but the list is still re-enabled, and a failed load is shown.
			if (!result) {
				Tools.showMessage("Error", "Unable to load this list", handler, OfflineMeter.this);
			}
			if (meters != null) {
				// Each successful load replaces the previous adapter; the filter, drop, remove and
				// scroll listeners reach the new one through the meterAdapter field.
				meterAdapter = new MeterListAdapter(OfflineMeter.this, meters, synclist, R.layout.meter_adapter_draggable, name);
				meterAdapter.setShowingSyncList();
				synclist.setAdapter(meterAdapter);
				synclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        	// Opens the details screen for the tapped meter, identified by its class
			        	// name and id.
			        	Intent intent = new Intent(getBaseContext(), ObjectView.class);
			        	Meter m = (Meter) synclist.getItemAtPosition(position);
			        	intent.putExtra(ObjectView.ITEM_CLASS, m.getClass().getName());
			        	intent.putExtra(ObjectView.ITEM_ID, m.getId());
			        	startActivity(intent);
			        }
			    });
			}

			synclist.setEnabled(true);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			synclist.setEnabled(true);
		}
	}
}
