/*
 * ItemProxy is the base for remote items held locally: an integer id, a concurrent map of named
 * fields, a list of attached documents and two flags. When working online, refreshFully fetches
 * the item's fields through Comms, saves the proxy to the SiSQL offline cache and posts an
 * ItemChangedEvent. retrieveFully does the same only until one attempt succeeds. equals and
 * hashCode rest on the id and the exact runtime class. Child items are fetched through Comms, and
 * any failure becomes a null result.
 */
package com.talnorio.sigmadataentry.comms.proxies;

import android.content.Context;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.comms.rest.exceptions.CommandException;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.eventbus.ItemChangedEvent;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.utils.Tools;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemProxy implements Serializable {
    private static final String PROP_NAME = "Name";
    private static final long serialVersionUID = 20130724;
    /**
     * ConcurrentHashMap rejects null values, so setField, setName and the subclass setters throw
     * NullPointerException when given null.
     */
    protected final Map<String, Object> fields = new ConcurrentHashMap<>();
    /**
     * While this is set, refreshFully leaves the item untouched, so user edits are not replaced by
     * fetched data.
     */
    private boolean hasUserEditedData;
    private int id;
    private boolean isFullyRetrieved;
    private List<DocumentInformation> documents;

    public ItemProxy() {
        this.isFullyRetrieved = false;
        this.hasUserEditedData = false;
        this.documents = new ArrayList<>();
    }

    public boolean hasUserEditedData() {
        return this.hasUserEditedData;
    }

    public void setHasUserEditedData(boolean hasUserEditedData) {
        this.hasUserEditedData = hasUserEditedData;
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public void setField(String name, Object value) {
        this.fields.put(name, value);
    }

    public final String getName() {
        return (String) this.fields.get(PROP_NAME);
    }

    public final void setName(String name) {
        this.fields.put(PROP_NAME, name);
    }

    /**
     * If refreshFully throws, or skips the item because it is offline or holds user edits, the
     * flag stays false and the next call tries again.
     */
    public final void retrieveFully() throws IOException, CommandException {
        if (!this.isFullyRetrieved) {
            refreshFully();
            this.isFullyRetrieved = State.getInstance().isWorkingOnline() && !this.hasUserEditedData;
        }
    }

    public final void refreshFully() throws IOException, CommandException {
        if (State.getInstance().isWorkingOnline()) {
            if (this.hasUserEditedData) {
                Debug.d("Attempt to refresh item that contains user edited data - ignored - will be uploaded in sync first");
                return;
            }
            synchronized (this.documents) {
                // The list is emptied under its own lock before the fetch, so the refreshed item
                // does not keep documents from an earlier load.
                this.documents.clear();
                // The remote class name comes from the subclass's TEAMCLASS constant, so a proxy
                // class without one makes this throw RuntimeException.
                Comms.getInstance().getItemFields(State.getInstance().getDatabase(), getId(), ItemProxyFactory.getRemoteClassForType(getClass()), this);
            }
            storeInOfflineCache(AppState.getCurrentContext());
            AppState.getInstance(null).post(new ItemChangedEvent(this, ItemChangedEvent.CHANGE_TYPE_DATABASE_REFRESH));
        }
    }

    public List<DocumentInformation> getDocuments() {
        return this.documents;
    }

    public void addDocument(DocumentInformation document) {
        // Duplicates are judged by DocumentInformation.equals, which that class does not override,
        // so only the very same object is skipped.
        if (!this.documents.contains(document)) {
            this.documents.add(document);
        }
    }

    public final <T extends ItemProxy> List<T> getChildItems(Class<T> classType, boolean allowOnline) {
        try {
            List<T> items = Comms.getInstance().getChildItems(this, classType, State.getInstance().getDatabase(), allowOnline);
            // The result is returned as a new ArrayList, so callers can add or remove entries
            // without changing the list Comms returned.
            return new ArrayList<>(items);
        } catch (IOException e) {
            try {
                Tools.toast(AppState.getCurrentContext(), "Network connection lost: " + e.getMessage());
            } catch (Throwable ignored) {
                // the toast is best effort only
            }
            Debug.d(e);
        } catch (Throwable e) {
            Debug.d(e);
        }
        // Any failure, including a lost connection, ends here with null, so callers must check for
        // it.
        return null;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ItemProxy) {
            ItemProxy other = (ItemProxy) o;
            // Because classes are compared exactly, a PeriodicChannel and a NonPeriodicChannel
            // with the same id are unequal.
            if (other.getId() == getId() && other.getClass().equals(getClass())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // For example, a Meter with id 42 hashes the text
        // "42com.talnorio.sigmadataentry.comms.proxies.Meter", which matches equals.
        return (getId() + getClass().getName()).hashCode();
    }

    public final void storeInOfflineCache(Context c) throws IOException {
        SiSQL sql = SiSQL.getInstance(c);
        try {
            sql.storePutItemProxy(this);
        } finally {
            // The store is closed even when writing the proxy fails.
            sql.close();
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
