/*
 * Channel subclass whose TEAMCLASS links it to the remote non-periodic channel class.
 */
package com.talnorio.sigmadataentry.comms.proxies;

public class NonPeriodicChannel extends Channel {
    public static final String TEAMCLASS = "com.talnorio.libraries.blend.domain.NonPeriodicHFDChannel";
    public static final long serialVersionUID = 1;
}
