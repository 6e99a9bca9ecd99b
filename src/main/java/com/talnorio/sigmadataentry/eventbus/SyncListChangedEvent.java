package com.talnorio.sigmadataentry.eventbus;

import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;

/**
 * Event class that represents an item that was added, removed or changed in the current synclist
 */
public class SyncListChangedEvent {

	/**
	 * Values for the action field. The constructor accepts any int, so getAction is not limited to
	 * these.
	 */
	public static final int ADDED = 0; 
	public static final int REMOVED = 1; 
	public static final int CHANGED = 2; 
	
	/** The item that has been added */
	private ItemProxy item = null;

	/** The action that was taken on the list */
	private int action = 0;
	
	/** Create a new SyncListChanged event */
	public SyncListChangedEvent(ItemProxy item, int action){
		this.item = item;
		this.action = action;
	}
	
	/** Get the item that has been added */
	public ItemProxy getAddedItem(){
		// Returns the item for every action, not only ADDED.
		return item;
	}
	
	/** Get the change type of the event (search for ADDED, REMOVED, CHANGED) static vars */
	public int getAction(){
		return action;
	}
}
