/*
 * Message-only CommandException subtype, adding nothing beyond its type and serial version id.
 */
package com.talnorio.sigmadataentry.comms.rest.exceptions;

public class CommandSecurityException extends CommandException {
    public static final long serialVersionUID = 1L;

    public CommandSecurityException(String e) {
        super(e);
    }
}
