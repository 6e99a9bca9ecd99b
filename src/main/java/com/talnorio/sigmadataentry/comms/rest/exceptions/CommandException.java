/*
 * Throwable whose getMessage returns the message kept in its own field; subclasses only pass their
 * messages up.
 */
package com.talnorio.sigmadataentry.comms.rest.exceptions;

public class  CommandException extends Throwable {
    private String message = "";

    public CommandException(String m ){
        super(m);
        this.message = m;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
