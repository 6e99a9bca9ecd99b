/*
 * Turns the numeric type of a server failure element into an exception object. Comms.doRequest
 * reads the type and message attributes and passes them to create, which looks up the matching
 * constant with getClassForId and builds its exception class through reflection. The caller then
 * throws whatever create returns.
 */
package com.talnorio.sigmadataentry.comms.rest;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.comms.rest.exceptions.CommandException;
import com.talnorio.sigmadataentry.comms.rest.exceptions.CommandFailedException;
import com.talnorio.sigmadataentry.comms.rest.exceptions.CommandSecurityException;
import com.talnorio.sigmadataentry.comms.rest.exceptions.ItemNotFoundException;
import com.talnorio.sigmadataentry.comms.rest.exceptions.ValidatorFailedException;

import java.lang.reflect.Constructor;

public enum FailureType {
    COMMAND_EXCEPTION(1,CommandException.class),
    COMMAND_FAILED_EXCEPTION(2,CommandFailedException.class),
    ITEM_DELETED_EXCEPTION(3,ItemNotFoundException.class),
    VALIDATOR_FAILED(4,ValidatorFailedException.class),
    COMMAND_SECURITY_EXCEPTION(5,CommandSecurityException.class);

    private final int id;
    private final Class classType;

    FailureType(int id, Class classType) {
        this.id = id;
        this.classType = classType;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().toString();
    }

    public Class getClassType() {
        return classType;
    }

    /**
     * Scans all five constants in order. An id with no match, such as 0 or 7, falls back to
     * COMMAND_EXCEPTION, so the server failure still surfaces as a plain CommandException.
     */
    public static final FailureType getClassForId(int id) {
        for(FailureType type : values()) {
            if(type.getId()==id) {
                return type;
            }
        }

        return COMMAND_EXCEPTION;
    }

    /**
     * Each mapped class needs a public constructor taking a single String. If the lookup or
     * construction throws, the error is only logged and null is returned instead of an exception.
     */
    public static final CommandException create(int id, String message) {
        CommandException e = null;


        try {
            Class c = FailureType.getClassForId(id).getClassType();

            Constructor<CommandException> con = c.getConstructor(String.class);

            e = con.newInstance(message);

        } catch(Throwable t) {
            Debug.d(t);
        }

        return e;
    }
}
