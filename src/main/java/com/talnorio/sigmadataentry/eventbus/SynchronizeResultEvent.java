package com.talnorio.sigmadataentry.eventbus;

/**
 * Carries the outcome of a finished sync, either RESULT_HAS_ERRORS or RESULT_COMPLETED_OK.
 */
public class SynchronizeResultEvent {

	/** Indicates the sync finished with errors */
	public static final int RESULT_HAS_ERRORS = 1;
	/** Indicates the sync finished ok */
	public static final int RESULT_COMPLETED_OK = 2;

	/** The state of this sync */
	private int state = 0;

	/** Create new event */
	public SynchronizeResultEvent(int state){
		this.state = state;
	}

	/** Get the state of this sync */
	public int getState(){
		return state;
	}

}
