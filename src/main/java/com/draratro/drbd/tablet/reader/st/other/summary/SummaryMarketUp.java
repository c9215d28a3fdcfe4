/*
 * Plain holder for an id, a markup title and a storage path, with getters and setters that store
 * values unchecked.
 */
package com.draratro.drbd.tablet.reader.st.other.summary;

public class SummaryMarketUp {
    private int id;
    private String markUpTitle;
    private String storagePath;

    public int getId() {
        return this.id;
    }

    public String getMarkUpTitle() {
        return this.markUpTitle;
    }

    /**
     * The storage_path accessor pair reads and writes the storagePath field.
     */
    public String getStorage_path() {
        return this.storagePath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMarkUpTitle(String markUpTitle) {
        this.markUpTitle = markUpTitle;
    }

    public void setStorage_path(String storagePath) {
        this.storagePath = storagePath;
    }
}
