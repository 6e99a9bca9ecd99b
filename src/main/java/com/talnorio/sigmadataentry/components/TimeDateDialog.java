/*
 * Builds a dialog with a date picker and a 24-hour time picker, both set from the channel's
 * pending reading time or, if there is none, from the current time. OK combines the pickers into
 * date, rounded to the minute, and dismisses, so callers read getDate after the dialog closes.
 * Closing the dialog any other way leaves date at its starting value.
 */
package com.talnorio.sigmadataentry.components;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.comms.proxies.Channel;
import com.talnorio.sigmadataentry.comms.proxies.Reading;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog for choosing a reading's date and time. It starts at the channel's pending reading, or
 * now; OK takes the pickers' values and dismisses.
 */
public class TimeDateDialog extends Dialog {
	private Context context;
	/**
	 * The starting time until OK replaces it with the picked minute.
	 */
	private Date date;
	private DatePicker datePicker;
	private TimePicker timePicker;

	public TimeDateDialog(Context context, Channel channel) {
		super(context);
		this.context = context;
		Reading r = channel.getNewReading();
		// getOccurance is epoch milliseconds, which is what the Date constructor takes.
		this.date = (r != null) ? new Date(r.getOccurance()) : new Date();
		buildGUI();
	}

	public Date getDate() {
		return date;
	}

	public void buildGUI() {
		setTitle(R.string.change_time_date);
		View view = LayoutInflater.from(context).inflate(R.layout.time_date, null);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker1);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker1);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar and DatePicker both count months from zero, so the month passes through
		// unchanged.
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		Button ok = (Button) view.findViewById(R.id.okButton);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar chosen = Calendar.getInstance();
				// Seconds and milliseconds are zeroed in the device's default time zone; picking
				// 14:05 on a day gives 14:05:00.000 on that day.
				chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
				chosen.set(Calendar.MILLISECOND, 0);
				date = chosen.getTime();
				dismiss();
			}
		});
		this.setContentView(view);
	}
}
