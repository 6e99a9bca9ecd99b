/*
 * Carries one snapshot of synchronisation status: a state, a message and a progress value, all
 * fixed by the constructor and only read afterwards.
 */
package com.talnorio.sigmadataentry.eventbus;

public class SynchronizeStateEvent {

	public static final int STATE_IDLE = 0;
	public static final int STATE_SYNCRHONISING = 1;
	public static final int STATE_SYNC_COMPLETE_OK = 2;
	public static final int STATE_SYNC_COMPLETE_ERROR = 3;
	
	private int state = 0;
	private int progress = 0;
	private String message = "";
	
	/**
	 * Arguments come in the order state, message, progress, and the state is not checked against
	 * the STATE_* constants.
	 */
	public SynchronizeStateEvent(int state, String message, int progress){
		this.state = state;
		this.message = message;
		this.progress = progress;
	}
	
	public int getState(){
		return state;
	}
	
	public int getProgress(){
		return progress;
	}

	public String getMessage() {
		return message;
	}
	
	
	
	
	
}
