/*
 * Dialog for entering a channel's new meter reading. It prefills the value from the channel's
 * pending Reading, formatted with the meter's register format, and takes the date from a
 * TimeDateDialog. OK runs validate and then setData, which writes the value and date into the
 * channel's pending Reading, posts an ItemChangedEvent and runs the callback. The inner SetData
 * task sends a reading to the server. When the validator rejects it, the user can override and
 * resend, or drop the reading and run the failure callback.
 */
package com.talnorio.sigmadataentry.components;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.proxies.Channel;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.Reading;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.comms.rest.exceptions.ValidatorFailedException;
import com.talnorio.sigmadataentry.eventbus.ItemChangedEvent;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.utils.Tools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.ParseException;

public class EditReadDialog extends Dialog {
    private Context context;
    private EditText value;
    private TextView dateView;
    private Date date;
    private Channel channel;
    private Meter meter;
    private Button ok;
    private Button timeDateButton;
    /**
     * Holds the chosen date; validate, setData and updateDate all read it from here.
     */
    private TimeDateDialog tdd;
    /**
     * Runs at the end of setData, once the reading is stored on the channel.
     */
    private Runnable callback;
    /**
     * Runs after the override in SetData is declined and the channel's pending reading is cleared.
     */
    private Runnable callbackFailed;
    /**
     * Thread on which SetData shows its dialogs and messages, since they can't be built from the
     * background worker.
     */
    private Handler handler;
    private DecimalFormat nf;
    private SimpleDateFormat sdf;

    public EditReadDialog(Context context, Handler handler, Channel c, Meter m, Runnable callback, Runnable failedCallback) {
        super(context);
        this.context = context;
        this.channel = c;
        this.meter = m;
        this.callback = callback;
        this.callbackFailed = failedCallback;
        this.handler = handler;

        // The meter is dereferenced here, so it must not be null. A register format like "00000.0"
        // makes 123.4 display as "00123.4"; without a format the default pattern is used.
        if ((meter.getRegisterFormat() != null) && (meter.getRegisterFormat().length() > 0)) {
            nf = new DecimalFormat(meter.getRegisterFormat());
        } else {
            nf = new DecimalFormat();
        }
        // The prefilled text must parse back with Double.parseDouble: a dot, and no grouping.
        nf.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
        nf.setGroupingUsed(false);
        // The month comes out as an abbreviated name from the default locale.
        sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");
        // buildGUI runs last because it uses nf, sdf and the meter.
        buildGUI();
    }

    public void buildGUI() {

        setTitle(R.string.enter_new_meter_reading);
        // Created before updateDate runs at the end of buildGUI, since updateDate reads its date.
        tdd = new TimeDateDialog(context, channel);
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.value_entry, null);

        value = (EditText) view.findViewById(R.id.valueEntry);
        if (meter.getRegisterFormat() != null) {
            value.setHint(meter.getRegisterFormat());
        }
        dateView = (TextView) view.findViewById(R.id.dateField);
        Reading r = channel.getNewReading();

        if (r != null) {
            value.setText(nf.format(r.getValue()));
            dateView.setText(sdf.format(r.getOccurance()));
        }


        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any error from a previous validate clears as soon as the text changes.
                value.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        timeDateButton = (Button) view.findViewById(R.id.timedatebutton);
        timeDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tdd.setOnDismissListener(new OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Called for its side effects: it refreshes the date text through
                        // updateDate and flags any field errors once the picker closes.
                        if (validate()) {
                        }
                    }
                });
                tdd.show();
            }

        });

        ok = (Button) view.findViewById(R.id.okButtoner);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validate()) {
                    // setData runs only after validate, since it parses the text with
                    // Double.parseDouble and reads the date without checks.
                    setData();
                    EditReadDialog.this.dismiss();
                }
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancelButtoner);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditReadDialog.this.dismiss();
            }
        });

        updateDate();
        this.setContentView(view);
    }


    public void setData() {
        double dval = Double.parseDouble(value.getText().toString());
        // validate has already made sure this date is non-null and not zero.
        Date date = tdd.getDate();
        Reading reading;
        reading = channel.getNewReading();
        // With no pending reading yet, a fresh one is attached to the channel so the values below
        // land on it.
        if (reading == null) {
            reading = new Reading();
            channel.setNewReading(reading);
        }
        reading.setOccurance(date.getTime());
        reading.setValue(dval);
        // Listeners learn that the channel was edited before the caller's callback runs.
        AppState.getInstance(null).post(new ItemChangedEvent(channel, ItemChangedEvent.CHANGE_TYPE_ITEM_EDITED));
        if (callback != null) {
            callback.run();
        }

    }


    public boolean validate() {
        boolean returnValue = false;
        updateDate();
        // Checks in order: non-blank text, digit counts against the register format, a numeric
        // value, then a date; the first failure sets its error and returns false.
        if ((value.getText() == null) || (value.getText().toString().trim().length() == 0)) {
            value.setError(getContext().getString(R.string.no_reading_entered));
        } else {

            // Digit counts are checked only when the meter has a non-blank register format and the
            // channel takes meter readings.
            if ((meter != null) && (meter.getRegisterFormat() != null) && (meter.getRegisterFormat().trim().length() > 0) && (channel.getMeterReadings())) {
                try {
                    String format = meter.getRegisterFormat();
                    String left = meter.getRegisterFormat();
                    String right = null;
                    // Format "00000.0" splits into left "00000" (5 digits) and right "0" (1
                    // digit); a format without a dot leaves right null.
                    if (format.contains(".")) {
                        left = format.substring(0, format.indexOf('.'));
                        right = format.substring(format.indexOf('.') + 1, format.length());
                    }
                    String vleft = value.getText().toString();
                    String vright = null;
                    // A value may use either '.' or ',' as the separator, but not both.
                    if (vleft.contains(",") && vleft.contains(".")) {

                        value.setError(getContext().getString(R.string.both_and_cannot_be_present));
                        return returnValue;
                    }
                    if (vleft.contains(".")) {

                        vright = vleft.substring(vleft.indexOf(".") + 1, vleft.length());
                        vleft = vleft.substring(0, vleft.indexOf("."));
                    }
                    if (vleft.contains(",")) {
                        vright = vleft.substring(vleft.indexOf(",") + 1, vleft.length());
                        vleft = vleft.substring(0, vleft.indexOf(","));
                    }
                    // Against "00000.0", "00123.4" passes, while "123.4" fails here with 3 integer
                    // digits instead of 5.
                    if (left.length() != vleft.length()) {
                        value.setError(getContext().getString(R.string.incorrect_number_of_digits_for_meter_read_field));
                        return returnValue;
                    }
                    // The fractional parts must both be absent or have equal length: "00123" and
                    // "00123.45" both fail against "00000.0".
                    if (((right != null) && ((vright == null) || (right.length() != vright.length()))) || ((right == null) && (vright != null))) {
                        value.setError(getContext().getString(R.string.incorrect_number_of_fractional_digits_for_meter_read_field));
                        return returnValue;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    value.setError("Number format does not match:" + meter.getRegisterFormat());
                    return returnValue;
                } catch (Throwable t) {
                    value.setError(getContext().getString(R.string.register_format_is_invalid));
                    Debug.d(t);
                    return returnValue;
                }
            }

            try {
                // Only checks that the entry is numeric
                Double.parseDouble(value.getText().toString());
            } catch (Throwable t) {
                value.setError(getContext().getString(R.string.invalid_data_entered_must_be_numeric));
                return returnValue;
            }

            // A zero time, the epoch, counts as no date.
            if ((tdd.getDate() != null) && (tdd.getDate().getTime() != 0)) {
                returnValue = true;
            } else {
                dateView.setError(getContext().getString(R.string.no_valid_date_entered));
            }
        }

        return returnValue;

    }


    /**
     * Keeps the date field and dateView in step with the TimeDateDialog; its date must be non-null
     * here, since sdf.format takes it directly.
     */
    public void updateDate() {
        date = tdd.getDate();
        dateView.setText(sdf.format(date));
    }

    /**
     * Sends a reading to the server through Comms in the background. On a validator failure it
     * offers an override. Accepting opens OverrideValidatorDialog, whose OK starts a new SetData
     * with the override token; cancelling clears the channel's pending reading and runs
     * callbackFailed.
     */
    public class SetData extends AsyncTask<Void, Void, Boolean> {
        private List<ItemProxy> items;
        private ProgressDialog progress;
        private Context context;
        private ItemProxy item;
        private Reading reading;
        private String validatorOverride;

        /**
         * The context given here shadows the dialog's and is used for every dialog and string this
         * task shows.
         */
        public SetData(Context context, String validatorOverride, Channel item, Reading reading) {
            this.context = context;
            this.item = item;
            this.reading = reading;
            this.validatorOverride = validatorOverride;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the send, so the progress dialog is visible while
            // doInBackground works.
            progress = new ProgressDialog(context);
            progress.setTitle(context.getString(R.string.sending_data_to_server));
            progress.setMessage(context.getString(R.string.online_mode_));
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Returns true on success; validatorOverride is passed as given, which after an
                // override is OverrideValidatorDialog's token.
                Comms.getInstance().addReadingToChannel(State.getInstance().getDatabase(), channel, reading, validatorOverride);
                return true;
            } catch (ValidatorFailedException e) {
                // Dialogs can't be built on this worker thread, so the choice is posted to the
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                       final OverrideValidatorDialog overrideDialog = new OverrideValidatorDialog(context, handler);

                        // Shared by the cancel choice of the option message and the cancel of the
                        // override dialog, so either way the pending reading is dropped.
                        final Runnable onCancel = new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        channel.setNewReading(null); //get rid of the bad reading
                                        callbackFailed.run();
                                    }
                                });
                            }
                        };
                        Runnable okRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Runnable onComplete = new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A fresh task is needed because an AsyncTask runs
                                                // only once; a second validator failure repeats this
                                                // whole exchange.
                                                SetData send = new SetData(context, overrideDialog.getPasswordHash(), channel, reading);
                                                send.execute();
                                            }
                                        });
                                    }
                                };
                                overrideDialog.setOnComplete(onComplete);
                                overrideDialog.setOnCancel(onCancel);
                                overrideDialog.show();
                            }
                        };
                        // okRunnable goes with the override label and onCancel with the cancel
                        // label.
                        Tools.showOptionMessage(context.getString(R.string.validation_failed), e.getMessage(), handler, context, context.getString(R.string.override), context.getString(R.string.cancel), okRunnable, onCancel);
                    }
                });
            } catch (final Throwable t) {
                // Other failures are logged and shown; the task returns false and no callback runs.
                Debug.d(t);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Tools.showMessage("Error", String.valueOf(t.getMessage()), handler, context);
                    }
                });
            }
            // Reached after either failure path; the override retry, if any, is a separate task.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the progress dialog whatever the outcome; a failure message or option dialog
            // is posted separately.
            if (progress.isShowing()) {
                progress.dismiss();
            }


        }
    }
}
