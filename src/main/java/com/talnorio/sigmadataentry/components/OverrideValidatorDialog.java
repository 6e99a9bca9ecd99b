/*
 * Confirmation dialog for forcing a reading past the validator. OK dismisses it and posts
 * onComplete to the handler. The Cancel button or the back key cancel it, which posts onCancel.
 * The callbacks are read when a button is used, so the setters work any time before then.
 */
package com.talnorio.sigmadataentry.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnorio.sigmadataentry.R;

public class OverrideValidatorDialog  extends Dialog {
    private Context context;
    private TextView name;
    private Runnable onComplete;
    private Runnable onCancel;
    private Handler handler;

    public OverrideValidatorDialog(Context context, Handler h) {
        super(context);
        this.context = context;
        this.handler = h;
        buildGUI();
    }
    public void setOnComplete(Runnable runme) {
        onComplete = runme;
    }
    public void setOnCancel(Runnable runme) {
        onCancel = runme;
    }
    /**
     * Returns a fixed token rather than anything typed; SetData sends it as the validator
     * override.
     */
    public String getPasswordHash() {
        return "override";
    }

    public void buildGUI() {

        setTitle(R.string.override_validator);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.override_validator_details, null);

        name = (TextView) view.findViewById(R.id.pass1);

        // The pass1 field only shows the explanation of what OK does.
        name.setText(R.string.pressing_ok_will_override_the_validator_for_this_channel_and_force_the_new_reading_to_be_persisted_in_the_database);

        Button ok = (Button) view.findViewById(R.id.okButton);
        Button cancel = (Button) view.findViewById(R.id.cancelButton);

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OverrideValidatorDialog.this.dismiss();
                // Posting runs onComplete after this click handler returns, on the handler's
                // thread.
                handler.post(onComplete);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel(), unlike dismiss(), fires the OnCancelListener, so onCancel runs.
                OverrideValidatorDialog.this.cancel();
            }
        });
        this.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                handler.post(onCancel);
            }
        });
        setCancelable(true);
        this.setContentView(view);
    }
}
