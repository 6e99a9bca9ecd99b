/*
 * Meter exposes a meter's commodity, identifier, number, register format and GPS position. All of
 * these are read from and written to the inherited fields map, with the coordinates stored as text
 * and parsed back to doubles.
 */
package com.talnorio.sigmadataentry.comms.proxies;

import java.io.Serializable;

public class Meter extends ItemProxy implements Serializable {
    private static final String PROP_COMMODITY = "Commodity";
    private static final String PROP_GPSLAT = "GpsLatitude";
    private static final String PROP_GPSLON = "GpsLongitude";
    private static final String PROP_IDENTIFIER = "MeterIdentifier";
    private static final String PROP_NUMBER = "MeterNumber";
    private static final String PROP_REGISTER_FORMAT = "RegisterFormat";
    /**
     * Read by reflection in ItemProxyFactory.getRemoteClassForType to name this class to the
     * remote side.
     */
    public static final String TEAMCLASS = "com.talnorio.libraries.blend.domain.Meter";
    public static final long serialVersionUID = 1;

    public double getGpsLat() {
        String latStr = (String) this.fields.get(PROP_GPSLAT);
        // A missing or blank value, such as "  ", gives 0.0. Non-numeric text makes parseDouble
        // throw NumberFormatException.
        if (latStr == null || latStr.trim().length() <= 0) {
            return 0.0d;
        }
        return Double.parseDouble(latStr);
    }

    public void setGpsLat(double lat) {
        // setGpsLat(51.5) stores "51.5", which getGpsLat parses back to 51.5.
        this.fields.put(PROP_GPSLAT, Double.toString(lat));
    }

    public double getGpsLon() {
        String lonStr = (String) this.fields.get(PROP_GPSLON);
        if (lonStr == null || lonStr.trim().length() <= 0) {
            return 0.0d;
        }
        return Double.parseDouble(lonStr);
    }

    public void setGpsLon(double lon) {
        this.fields.put(PROP_GPSLON, Double.toString(lon));
    }

    public String getIdentifier() {
        return (String) this.fields.get(PROP_IDENTIFIER);
    }

    public void setIdentifier(String identifier) {
        this.fields.put(PROP_IDENTIFIER, identifier);
    }

    public String getCommodity() {
        return (String) this.fields.get(PROP_COMMODITY);
    }

    public void setCommodity(String commodity) {
        this.fields.put(PROP_COMMODITY, commodity);
    }

    public String getMeterNumber() {
        return (String) this.fields.get(PROP_NUMBER);
    }

    public String getRegisterFormat() {
        // Like the other getters, this casts the stored value, so a non-String value put through
        // setField throws ClassCastException.
        return (String) this.fields.get(PROP_REGISTER_FORMAT);
    }
}
