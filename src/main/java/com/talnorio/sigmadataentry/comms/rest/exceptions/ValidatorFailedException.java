/*
 * Message-only CommandException subtype; EditReadDialog.SetData catches it to offer an override
 * and resend.
 */
package com.talnorio.sigmadataentry.comms.rest.exceptions;

public class ValidatorFailedException extends CommandException {
        public static final long serialVersionUID = 1L;
        public ValidatorFailedException(String e) {
            super(e);
        }
}
