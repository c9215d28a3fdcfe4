/*
 * Plain holder for a named group: a name, a display name, an icon resource id and a size that
 * starts at zero, with getters, setters and a one-line log form.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public class Group {

    private String displayName;
    private String groupName;
    private int groupSize = 0;
    private int groupIconId;

    public String getDisplayName() {
        return displayName;
    }

    public int getGroupIconId() {
        return groupIconId;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupSize() {
        return groupSize;
    }

    /**
     * The log form leaves out displayName.
     */
    public String getLogString() {
        return "(Group: Icon ID = " + getGroupIconId() + ", Name = " + getGroupName() + ", Size = " + getGroupSize() + ")";
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGroupIconId(int groupIconId) {
        this.groupIconId = groupIconId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }
}
