package org.restlet.engine.util;

/**
 * Stand-in for Restlet's Base64 helper, which Restlet 2.5 no longer ships: the two members that
 * Comms calls, handed on to java.util.Base64.
 */
public class Base64 {

    public static String encode(byte[] data, boolean newlines) {
        return newlines ? java.util.Base64.getMimeEncoder().encodeToString(data)
                : java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String encoded) {
        return java.util.Base64.getMimeDecoder().decode(encoded);
    }
}
