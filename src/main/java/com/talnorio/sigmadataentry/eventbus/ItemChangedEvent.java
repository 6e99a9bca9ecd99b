package com.talnorio.sigmadataentry.eventbus;

import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;

/**
 * Event class that represents an item of interest that was changed
 */
public class ItemChangedEvent {

	/** Constant indicating the item was refreshed by an operation to retrieve the data again */
	public static final int CHANGE_TYPE_DATABASE_REFRESH = 1;
	
	/** Constant indicating the item was refreshed by the user editing the data on the device */
	public static final int CHANGE_TYPE_ITEM_EDITED = 2;
	
	/** The item that was changed */
	private ItemProxy item = null;
	
	/** The type of change that was made */
	private int changeType = 0;
	
	/** Create a new ItemChanged event */
	public ItemChangedEvent(ItemProxy item, int changeType){
		// The flag is set on the shared ItemProxy as soon as an edit event is built, before anyone
		// receives it. For CHANGE_TYPE_ITEM_EDITED the item must not be null.
		if(changeType == ItemChangedEvent.CHANGE_TYPE_ITEM_EDITED) item.setHasUserEditedData(true);
		this.item = item;
		this.changeType = changeType;
	}
	
	/** Get the item that has been changed */
	public ItemProxy getChangedItem(){
		return item;
	}
	
	/** Get the change type of the event (search for CHANGE_TYPE_*) static vars */
	public int getChangeType(){
		return changeType;
	}
}
