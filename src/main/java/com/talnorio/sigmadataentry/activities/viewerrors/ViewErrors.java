package com.talnorio.sigmadataentry.activities.viewerrors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.objectview.ObjectView;
import com.talnorio.sigmadataentry.comms.offline.SyncError;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.listadapters.SyncListAdapter;
import com.talnorio.sigmadataentry.tools.AppState;

import java.util.ArrayList;

/**
 * Lists the errors from the last sync and opens the failing item when one is tapped.
 */
public class ViewErrors extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildGUI();
	}

	public void buildGUI() {
		setTitle(R.string.failed_sync_items);

		AppState.getInstance(this).getSync();

		// setup the adapter with a copy of the current errors, so a sync pass that clears and
		// refills the sync's own list leaves the rows shown here alone.
		final SyncListAdapter errorsAdapter = new SyncListAdapter(this, new ArrayList<SyncError>(AppState.getInstance(this).getSync().getErrors()));

		// style it using a list..
		LayoutInflater li = LayoutInflater.from(this);
		View lView = li.inflate(R.layout.failed_sync, null);
		ListView errorsList = (ListView) lView.findViewById(R.id.failedlist);
		errorsList.setAdapter(errorsAdapter);
		errorsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// display the item user clicked on in an ObjectView
				ItemProxy child = ((SyncError) errorsAdapter.getItem(position)).getChild();
				// Errors raised while processing a whole list carry neither child nor parent, so
				// there is nothing to open.
				if (child == null) {
					// error not tied to a particular item, nothing to open
					return;
				}
				Intent ovi = new Intent(getBaseContext(), ObjectView.class);
				ovi.putExtra(ObjectView.ITEM_CLASS, child.getClass().getName());
				ovi.putExtra(ObjectView.ITEM_ID, child.getId());
				ItemProxy parItem = ((SyncError) errorsAdapter.getItem(position)).getParent();
				// Meter-level errors have no parent, so the parent extras are only sent for
				// channel errors.
				if (parItem != null) {
					ovi.putExtra(ObjectView.ITEM_PARENT_ID, parItem.getId());
					ovi.putExtra(ObjectView.ITEM_PARENT_CLASS, parItem.getClass().getName());
				}
				startActivity(ovi);
			}

		});

		setContentView(lView);
	}
}
