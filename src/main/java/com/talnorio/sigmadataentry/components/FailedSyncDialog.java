/*
 * Dialog that lists the sync errors from AppState's sync object in the failedlist view through a
 * SyncListAdapter, built once in the constructor.
 */
package com.talnorio.sigmadataentry.components;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.comms.offline.SyncError;
import com.talnorio.sigmadataentry.listadapters.SyncListAdapter;
import com.talnorio.sigmadataentry.tools.AppState;

import java.util.ArrayList;

public class FailedSyncDialog extends Dialog {
    private Context context;

    public FailedSyncDialog(Context context) {
        super(context);
        this.context = context;
        buildGUI();
    }

    public void buildGUI() {

        setTitle(R.string.failed_sync_items);
        AppState.getInstance(context).getSync();

        // The errors are copied into a new ArrayList, so the dialog shows those present when it
        // was built; later errors need a new dialog.
        final SyncListAdapter errorsAdapter =  new SyncListAdapter(context, new ArrayList<SyncError>(AppState.getInstance(context).getSync().getErrors()));
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.failed_sync, null);

        ListView list = (ListView) view.findViewById(R.id.failedlist);
        list.setAdapter(errorsAdapter);


        this.setContentView(view);
    }
}
