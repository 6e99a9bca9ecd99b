/*
 * Describes a document attached to an item. The filename, MIME type, id and owning proxy are kept
 * in memory, while the bytes go to the SiSQL store under a key built from the parent's id and the
 * filename.
 */
package com.talnorio.sigmadataentry.comms.proxies;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.tools.AppState;

import java.io.IOException;
import java.io.Serializable;

public class DocumentInformation implements Serializable {
    public static final long serialVersionUID = 1;
    private String filename;
    private int id;
    private String mimeType;
    private ItemProxy parentItem;

    public DocumentInformation(String mimeType, byte[] data, String filename, ItemProxy parentItem, int documentId) {
        this.mimeType = mimeType;
        this.filename = filename;
        this.parentItem = parentItem;
        this.id = documentId;
        // The bytes are written at once, so parentItem must be non-null, and the store key is
        // fixed by its id and the filename.
        saveData(data);
    }

    public String getFilename() {
        return this.filename;
    }

    public byte[] getData() {
        try {
            // For parent id 7 and file a.pdf the key is "7 a.pdf". An IOException is logged and
            // yields null.
            return (byte[]) SiSQL.getInstance(AppState.getCurrentContext()).storeGetData(this.parentItem.getId() + " " + this.filename, byte[].class);
        } catch (IOException e) {
            Debug.d(e);
            return null;
        }
    }

    public void saveData(byte[] data) {
        try {
            SiSQL.getInstance(AppState.getCurrentContext()).storePutData(this.parentItem.getId() + " " + this.filename, data);
        } catch (IOException e) {
            Debug.d(e);
        }
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public int getId() {
        return this.id;
    }
}
