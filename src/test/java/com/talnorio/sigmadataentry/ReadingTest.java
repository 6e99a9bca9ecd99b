/*
 * Tests for entering meter readings on a channel. The online test types values, picks a date and
 * time, sends, and has the user override readings that the server's validator refuses, both
 * through the dialog and through its SetData task. The offline test checks EditReadDialog.validate
 * against the meter's RegisterFormat field and the messages it sets on the entry field.
 * openChannel and enterReading are package-visible static helpers that reproduce the user's taps.
 */
package com.talnorio.sigmadataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talnorio.sigmadataentry.activities.objectview.ObjectView;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.NonPeriodicChannel;
import com.talnorio.sigmadataentry.comms.proxies.Reading;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.components.EditReadDialog;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends AppTestSupport {

    /** Opens channel 101 of meter 100 as tapping it on the meter's view does. */
    static Activity openChannel() {
        // The extras name channel 101 and its parent meter 100, which is what tapping the channel
        // on the meter's view supplies.
        Activity channel = start(new Intent(RuntimeEnvironment.getApplication(), ObjectView.class)
                .putExtra("itemClass", NonPeriodicChannel.class.getName()).putExtra("itemId", 101)
                .putExtra("itemParentClass", Meter.class.getName()).putExtra("itemParentId", 100));
        // A non-empty last reading shows that the channel's data has finished loading.
        waitFor(() -> channel.findViewById(R.id.lastReadingEdit) != null && lastReading(channel).length() > 0);
        return channel;
    }

    /** Types a reading into the channel's entry dialog and presses OK; returns the dialog. */
    static Dialog enterReading(Activity channel, String value) {
        // Tapping the new-reading field opens the entry dialog, which is then the latest shown
        // dialog. The dialog is returned because it stays open when validation fails, so callers
        // can read its error.
        channel.findViewById(R.id.newReadingEdit).performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.valueEntry)).setText(value);
        entry.findViewById(R.id.okButtoner).performClick();
        return entry;
    }

    /**
     * Returns the channel's last-reading text as displayed, grouped and formatted.
     */
    private static String lastReading(Activity channel) {
        return ((TextView) channel.findViewById(R.id.lastReadingEdit)).getText().toString();
    }

    @Test
    public void sendsAReadingOnlineAndOverridesTheValidator() throws Throwable {
        startGateway();
        signIn("acme", "reader", "secret");
        Activity channel = openChannel();

        // 1270.0 has four integer digits, so the register format refuses it and sets the
        // digit-count error. Retyping it as 01270.0 gives the five digits the format needs.
        Dialog entry = enterReading(channel, "1270.0");
        assertEquals(channel.getString(R.string.incorrect_number_of_digits_for_meter_read_field),
                ((EditText) entry.findViewById(R.id.valueEntry)).getError().toString());
        ((EditText) entry.findViewById(R.id.valueEntry)).setText("01270.0");
        // The date button opens a second dialog holding the date and time pickers, and its OK
        // button copies the chosen values back into the entry dialog.
        entry.findViewById(R.id.timedatebutton).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        ((DatePicker) time.findViewById(R.id.datePicker1)).updateDate(2026, Calendar.FEBRUARY, 1);
        ((TimePicker) time.findViewById(R.id.timePicker1)).setCurrentHour(10);
        ((TimePicker) time.findViewById(R.id.timePicker1)).setCurrentMinute(30);
        time.findViewById(R.id.okButton).performClick();
        TextView date = (TextView) entry.findViewById(R.id.dateField);
        // The entry dialog shows the time as day/month/year then hours:minutes:seconds. The
        // channel below shows hours:minutes first, then the date.
        waitFor(() -> "01/Feb/2026 10:30:00".equals(date.getText().toString()));
        entry.findViewById(R.id.okButtoner).performClick();
        // The reading is accepted once the last reading shows 1,270: grouped, with the zero
        // fraction dropped.
        waitFor(() -> "1,270".equals(lastReading(channel)));
        assertEquals("10:30 01/Feb/2026", ((TextView) channel.findViewById(R.id.lastReadingTime)).getText().toString());

        // 1000.0 is below the last reading of 1270.0, so the server refuses it. ProgressDialog is
        // itself an AlertDialog, so the wait excludes the sending spinner and stops only at the
        // refusal.
        enterReading(channel, "01000.0");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(refused.getWindow().getDecorView()).contains("Reading 1000.0 is lower than the last reading 1270.0"));
        // The positive button overrides the refusal. The dialog that follows is confirmed with its
        // OK button, which resends the reading.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != refused);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor(() -> "1,000".equals(lastReading(channel)));
        // After a reading is accepted, the new-reading field is empty again.
        assertEquals("", ((TextView) channel.findViewById(R.id.newReadingEdit)).getText().toString());

        // The dialog's own sending task resends with the override too.
        NonPeriodicChannel sent = (NonPeriodicChannel) Comms.getInstance().getItemOrCached(NonPeriodicChannel.class.getName(), 101);
        // 900.0 is below the 1000.0 just accepted, so sending it through SetData directly must
        // also be refused and then overridden.
        Reading lower = new Reading();
        lower.setValue(900.0);
        lower.setOccurance(System.currentTimeMillis());
        // A separate dialog is built over the cached channel and meter only to reach its inner
        // SetData task.
        EditReadDialog dialog = new EditReadDialog(channel, new Handler(), sent, (Meter) Comms.getInstance().getItemOrCached(Meter.class.getName(), 100), null, null);
        // The dialog.new syntax is needed because SetData is an inner class of EditReadDialog.
        dialog.new SetData(channel, null, sent, lower).execute();
        // The refusal must be a new alert, not the earlier one, which may still be the latest
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != refused
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog refusedAgain = (AlertDialog) ShadowDialog.getLatestDialog();
        refusedAgain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != refusedAgain);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // Each poll reloads the channel's data from the gateway into the database until the last
        // reading is 900.0. A Throwable is wrapped in AssertionError because the lambda cannot
        // throw checked exceptions.
        waitFor(() -> {
            try {
                Comms.getInstance().getChannelDataForChannel(sent, State.getInstance().getDatabase());
            } catch (Throwable e) {
                throw new AssertionError(e);
            }
            return sent.getReadings().get(sent.getReadings().size() - 1).getValue() == 900.0;
        });
    }

    @Test
    public void validatesTheEntryAgainstTheRegisterFormat() {
        // The format 00000.0 requires exactly five integer digits and one fractional digit.
        Meter meter = new Meter();
        meter.setField("RegisterFormat", "00000.0");
        NonPeriodicChannel channel = new NonPeriodicChannel();
        // Format checks apply only while the channel takes meter readings; this is switched off
        // further down.
        channel.setMeterReadings(true);
        EditReadDialog dialog = new EditReadDialog(RuntimeEnvironment.getApplication(), new Handler(), channel, meter, null, null);
        EditText value = (EditText) dialog.findViewById(R.id.valueEntry);
        // Each pair holds an input and its expected error text; null means the input must
        // validate.
        String[][] cases = {
            {"12345.6", null},
            {"", "No reading entered"},
            {"1234.5", "Incorrect number of digits for meter read field"},
            {"12345", "Incorrect number of fractional digits for meter read field"},
            {"12345.67", "Incorrect number of fractional digits for meter read field"},
            {"1,234.5", "Both ',' and '.' cannot be present"},
            {"1234a.6", "Invalid data entered, must be numeric"},
        };
        for (String[] c : cases) {
            value.setText(c[0]);
            // Clearing the previous case's error keeps a stale message from satisfying the next
            // case.
            value.setError(null);
            // The input is the assertion message, so a failure shows which case broke.
            assertEquals(c[0], c[1] == null, dialog.validate());
            assertEquals(c[0], c[1], value.getError() == null ? null : value.getError().toString());
        }

        // With meter readings off, a single digit passes, since no register format is applied.
        channel.setMeterReadings(false);
        value.setText("7");
        assertTrue(dialog.validate());
        // With an empty format, non-numeric text still fails, and the failed check leaves no new
        // reading on the channel.
        meter.setField("RegisterFormat", "");
        value.setText("abc");
        assertFalse(dialog.validate());
        assertNull(channel.getNewReading());

        // A pending reading set on the channel is copied into the entry field of a newly built
        // dialog. That value then validates under the current settings.
        Reading pending = new Reading();
        pending.setValue(1300.5);
        pending.setOccurance(System.currentTimeMillis());
        channel.setNewReading(pending);
        EditReadDialog prefilled = new EditReadDialog(RuntimeEnvironment.getApplication(), new Handler(), channel, meter, null, null);
        assertEquals("1300.5", ((EditText) prefilled.findViewById(R.id.valueEntry)).getText().toString());
        assertTrue(prefilled.validate());
    }
}
