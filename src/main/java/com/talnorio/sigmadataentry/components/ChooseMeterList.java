/*
 * Dialog that lists every sync list held by AppState; tapping one closes the dialog and opens
 * OfflineMeter with that list's name under SyncList.BUNDLE_NAME. The create image and the create
 * text both close it and open CreateMeterDialog instead. The whole view is built once, in the
 * constructor.
 */
package com.talnorio.sigmadataentry.components;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.offlinemeters.OfflineMeter;
import com.talnorio.sigmadataentry.listadapters.MeterListManagementAdapter;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.SyncList;

public class ChooseMeterList extends Dialog {

    /**
     * Kept because the click listeners need a Context to start activities and to open the create
     * dialog.
     */
    private Context context;

    public ChooseMeterList(Context context) {
        super(context);
        this.context = context;
        buildGUI();
    }

    public void buildGUI() {
        setTitle("Select Meter List");
        final MeterListManagementAdapter listsAdapter;
        listsAdapter = new MeterListManagementAdapter(context, AppState.getInstance(context).getAllLists());
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.select_meter, null);
        ListView list = (ListView) view.findViewById(R.id.meter_list);
        list.setAdapter(listsAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                ChooseMeterList.this.dismiss();
                // The adapter's items must be SyncList objects, or this cast fails.
                String listName = ((SyncList) listsAdapter.getItem(position)).getName();
                Intent newIntent = new Intent(context, OfflineMeter.class);
                newIntent.putExtra(SyncList.BUNDLE_NAME, listName);
                context.startActivity(newIntent);
            }
        });

        // meter_list must have a parent in the select_meter layout, because the empty view is
        // inserted into that parent.
        View emptyView = inflater.inflate(R.layout.no_items_view, null);
        // The empty view only shows once it sits in the layout, here just below the list.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.addView(emptyView, parent.indexOfChild(list) + 1);
        list.setEmptyView(emptyView);

        ImageView addImage = (ImageView) view.findViewById(R.id.createImage);

        TextView addText = (TextView) view.findViewById(R.id.createText);
        // One listener serves both the image and the text, so either of them opens the create
        // dialog.
        View.OnClickListener cl = new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing first leaves only the create dialog on screen.
                ChooseMeterList.this.dismiss();
                createMeterListDialog();
            }
        };
        addImage.setOnClickListener(cl);
        addText.setOnClickListener(cl);

        // Set last, once every listener and the empty view are wired into the inflated tree.
        this.setContentView(view);

    }

    public void createMeterListDialog() {
        CreateMeterDialog dm = new CreateMeterDialog(context);
        dm.show();
    }

}
