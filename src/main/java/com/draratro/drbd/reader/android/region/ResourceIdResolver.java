/*
 * Maps a string resource name to its integer resource ID.
 */
package com.draratro.drbd.reader.android.region;

public interface ResourceIdResolver {
    public int getResourceStringID(String stringName);
}
