/*
 * Dialog that asks for a new list name. OK trims the name and shows an inline error if nothing is
 * left; otherwise it creates the sync list through AppState and opens OfflineMeter on it. Cancel,
 * or the back key since the dialog is cancelable, just closes it.
 */
package com.talnorio.sigmadataentry.components;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.offlinemeters.OfflineMeter;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.SyncList;

public class CreateMeterDialog extends Dialog {
    /**
     * Kept for the OK listener, which creates the list and starts the activity with it.
     */
    private Context context;

    public CreateMeterDialog(Context context) {
        super(context);
        this.context = context;
        buildGUI();
    }

    public void buildGUI() {

        setTitle("Create List");
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.create_meter_details, null);
        final EditText name = (EditText) view.findViewById(R.id.meterName);
        Button ok = (Button) view.findViewById(R.id.okButton);
        Button cancel = (Button) view.findViewById(R.id.cancelButton);


         ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String listName = name.getText().toString();

                // Trimming makes blank input count as empty, and "  Route 7 " is stored and opened
                // as "Route 7".
                listName = listName.trim();
                if (listName.length() == 0) {
                    // The error shows on the field and the dialog stays open for another try.
                    name.setError(getContext().getString(R.string.list_name_must_not_be_empty_));
                } else {
                    // Created before OfflineMeter starts, with the same trimmed name that goes
                    // into the intent extra.
                    AppState.getInstance(context).createSyncList(listName);

                    //Open the new meter list
                    CreateMeterDialog.this.dismiss();
                    Intent meterListView = new Intent(context, OfflineMeter.class);
                    meterListView.putExtra(SyncList.BUNDLE_NAME, listName);
                    context.startActivity(meterListView);
                }


            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CreateMeterDialog.this.dismiss();
            }
        });

        setCancelable(true);
        this.setContentView(view);
    }

    public void createMeterListDialog() {


    }
}
