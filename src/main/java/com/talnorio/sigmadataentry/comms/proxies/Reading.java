package com.talnorio.sigmadataentry.comms.proxies;

import java.io.Serializable;

/**
 * One channel reading: its time in epoch milliseconds, its status code (see HFDReading) and its
 * value. Readings sort by time, oldest first.
 */
public class Reading implements Serializable, Comparable<Reading> {
    public static final long serialVersionUID = 1L;
    private long occurance;
    private int status;
    private double value;

    public long getOccurance() {
        return this.occurance;
    }

    public void setOccurance(long occurance) {
        this.occurance = occurance;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getValue() {
        return this.value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public int compareTo(Reading other) {
        return Long.compare(this.occurance, other.occurance);
    }
}
