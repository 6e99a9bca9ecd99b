/*
 * Marker subtype of CommandException; it only forwards its message to the parent constructor.
 */
package com.talnorio.sigmadataentry.comms.rest.exceptions;

public class CommandFailedException extends CommandException {
    public static final long serialVersionUID = 1L;

    public CommandFailedException(String message) {
        super(message);
    }
}
