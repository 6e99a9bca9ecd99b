package com.talnorio.sigmadataentry.comms;

import com.talnorio.sigmadataentry.comms.proxies.Database;

/**
 * This class is singleton that represents the current connection status, along with the current database.
 */
public final class State {

	private static State instance = null;

	private Database database;

	private boolean isWorkingOnline = false;

	/**
	 * Returns the instance of State, shared throughout the application
	 * 
	 * @return
	 */
	public final static synchronized State getInstance() {
		// Created lazily under the class lock, so every caller shares one instance.
		if (instance == null)
			instance = new State();
		return instance;
	}

	private State() {
	}

	/**
	 * Clear down the selected database.
	 */
	public void clearDown() {
		// With no database the sync thread skips every pass, even while working online.
		database = null;
	}

	/**
	 * Return the database.
	 * 
	 * @return the database
	 */
	public Database getDatabase() {
		return database;
	}

	/**
	 * Set the database.
	 * 
	 * @param database
	 *            the database to set
	 */
	public void setDatabase(Database database) {
		this.database = database;
	}

	public boolean isWorkingOnline() {
		return isWorkingOnline;
	}

	public void setWorkingOnline(boolean isWorkingOnline) {
		this.isWorkingOnline = isWorkingOnline;
	}

}
