/*
 * Holds metadata for one file (name, size, MD5 text, modification date, change count and an active
 * value), with a getter and setter for each. Fields that are never set keep Java defaults: null
 * for strings and 0 for numbers.
 */
package com.garrobex.nfcleadcapture.cih;

//File metadata: name, size, MD5, modification date, changes and active flag
public class ISLFile {
    private String MD5;
    private String modificationDate;
    private String filename;
    private long filesize;
    private int changes;
    private int active;

    public void setFilename(String filename) {
        // Stores a new String copy, so a null argument throws NullPointerException here, while the
        // other setters store their value as given.
        this.filename = new String(filename);
    }

    public String getFilename() {
        return filename;
    }

    public void setMD5(String md5) {
        MD5 = md5;
    }

    public String getMD5() {
        return MD5;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setChanges(int changes) {
        this.changes = changes;
    }

    public int getChanges() {
        return changes;
    }

    public int getActive() {
        return active;
    }

    /**
     * Any int is stored; no range is checked.
     */
    public void setActive(int active) {
        this.active = active;
    }

}
