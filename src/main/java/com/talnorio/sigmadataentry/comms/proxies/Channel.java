/*
 * Channel models a metering channel as an item proxy. Its identifiers and meter-readings flag live
 * as strings in the inherited fields map, while its readings list, pending new reading and period
 * are plain object state. Readings are added, removed, sorted and replaced through the list.
 * toString builds a label from the name plus one reading, and it prefers the pending reading over
 * the list's last entry. One date pattern is shared by every instance.
 */
package com.talnorio.sigmadataentry.comms.proxies;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.tools.AppState;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Channel extends ItemProxy implements Serializable {
    private static final String PROP_CHANNEL_ID = "ChannelID";
    private static final String PROP_CHANNEL_ID2 = "ChannelID2";
    private static final String PROP_METER_READINGS = "MeterReadings";
    /**
     * SimpleDateFormat is not thread-safe, so each format call on this shared instance is made
     * inside a synchronized block on it.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MMM-yyyy");
    public static final long serialVersionUID = 1L;
    private Reading newReading;
    private long period;
    private List<Reading> readings;

    public Channel() {
        // The period stays at -1 until setPeriod is called.
        this.period = -1L;
        this.readings = new ArrayList<>();
    }

    public boolean getMeterReadings() {
		boolean meterReadings = false;
		// The flag is kept as text and a missing entry gives false. parseBoolean yields true only
		// for "true" in any letter case, so "yes" or "1" also read as false.
		String value = this.fields.get(PROP_METER_READINGS) == null ? null : this.fields.get(PROP_METER_READINGS).toString();
		if (value != null) {
			meterReadings = Boolean.parseBoolean(value);
		}
		return meterReadings;
	}

	public void setMeterReadings(boolean isMeterReadings) {
		this.fields.put(PROP_METER_READINGS, Boolean.toString(isMeterReadings));
	}

	public String getChannelID() {
		return (String) this.fields.get(PROP_CHANNEL_ID);
	}

	public void setChannelID(String channelId) {
		this.fields.put(PROP_CHANNEL_ID, channelId);
	}

	public String getChannelID2() {
		return (String) this.fields.get(PROP_CHANNEL_ID2);
	}

	public void setChannelID2(String channelId) {
		this.fields.put(PROP_CHANNEL_ID2, channelId);
	}

	public void addReading(Reading r) {
        this.readings.add(r);
    }

    public void sortReadings() {
        // Sorts by the natural ordering of Reading. toString shows the list's last element, so its
        // choice depends on whether this has run.
        Collections.sort(this.readings);
    }

    public List<Reading> getReadings() {
        // Returns the live list, so changes made by callers alter this channel's readings.
        return this.readings;
    }

    public void setReadings(List<Reading> readings) {
        this.readings = readings;
    }

    public boolean removeReading(Reading r) {
        return this.readings.remove(r);
    }

    public void clearReadings() {
        this.readings.clear();
    }

    public Reading getNewReading() {
        return this.newReading;
    }

    public void setNewReading(Reading newReading) {
        this.newReading = newReading;
    }

    public long getPeriod() {
        return this.period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    @Override
    public String toString() {
        String lastReading = AppState.getCurrentContext().getString(R.string.no_readings);
        if (this.newReading != null) {
            synchronized (sdf) {
                lastReading = AppState.getCurrentContext().getString(R.string.value_reading, this.newReading.getValue(), sdf.format(this.newReading.getOccurance()));
            }
        } else if (this.readings != null && this.readings.size() > 0) {
            synchronized (sdf) {
                Reading r = this.readings.get(this.readings.size() - 1);
                lastReading = AppState.getCurrentContext().getString(R.string.value_reading, r.getValue(), sdf.format(r.getOccurance()));
            }
        }
        return getName() + " " + lastReading;
    }
}
