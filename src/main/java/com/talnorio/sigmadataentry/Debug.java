/*
 * Logging helpers: the string overloads do nothing, while the Throwable overload prints its stack
 * trace.
 */
package com.talnorio.sigmadataentry;

public class Debug {
	
	private static final boolean DEBUG = false;

	public static final void d(String msg) {
	}

	public static final void d(Throwable e) {
		e.printStackTrace();
	}
	
	public static final void s(String msg) {
	}

}
