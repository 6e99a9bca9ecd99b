/*
 * Channel subclass whose TEAMCLASS names the remote periodic channel class.
 */
package com.talnorio.sigmadataentry.comms.proxies;

public class PeriodicChannel extends Channel {
    public static final String TEAMCLASS = "com.talnorio.libraries.blend.domain.PeriodicHFDChannel";
    public static final long serialVersionUID = 1;
}
