/*
 * Message-only CommandException subtype; callers tell it apart from its siblings only by catching
 * its type.
 */
package com.talnorio.sigmadataentry.comms.rest.exceptions;

public class ItemNotFoundException extends CommandException {
    public static final long serialVersionUID = 1L;


    public ItemNotFoundException(String message) {
        super(message);
    }
}
