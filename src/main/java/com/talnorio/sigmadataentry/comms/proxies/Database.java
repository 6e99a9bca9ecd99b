/*
 * Holds a single database name given at construction and returns it unchanged.
 */
package com.talnorio.sigmadataentry.comms.proxies;

public class Database {
    private String database;

    public Database(String database) {
        this.database = database;
    }

    public String getDatabaseName() {
        return this.database;
    }
}
