package com.talnorio.sigmadataentry.comms.offline;

import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.tools.SyncList;

/**
 * Contains all the details of a particular sync error. Packaged up so that we can pass this back to the calling user to pick up on particular errors.
 */
public class SyncError {

	/**
	 * Meter errors have the meter as child and no parent. Channel errors have the meter as parent
	 * and the channel as child. List-wide errors have neither.
	 */
	private ItemProxy parent;
	private ItemProxy child;
	private String message;
	private Throwable exception;
	/**
	 * The sync list being processed when the error was raised.
	 */
	private SyncList list;

	/**
	 * Return the exception.
	 * 
	 * @return the exception
	 */
	public Throwable getException() {
		return exception;
	}

	/**
	 * Return the child item. May be null if the error is not tied to an item.
	 * 
	 * @return the child
	 */
	public ItemProxy getChild() {
		return child;
	}

	/**
	 * Return the parent. May be null if error is on the first item.
	 * 
	 * @return the parent
	 */
	public ItemProxy getParent() {
		return parent;
	}

	/**
	 * Return the message.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Constructor.
	 * 
	 * @param exception
	 * @param parent
	 * @param child
	 * @param message
	 * @param list
	 */
	public SyncError(Throwable exception, ItemProxy parent, ItemProxy child, String message, SyncList list) {
		this.exception = exception;
		this.parent = parent;
		this.child = child;
		this.message = message;
		this.list = list;
	}

	public SyncList getSyncList() {
		return list;
	}

}
