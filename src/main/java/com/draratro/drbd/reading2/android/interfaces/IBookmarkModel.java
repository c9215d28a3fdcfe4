/*
 * A bookmark: a settable location with an id, title and comment, ordered against other bookmarks
 * through Comparable.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IBookmarkModel extends Comparable<IBookmarkModel> {

    ILocationModel getLocation();

    String getId();
    
    void setId(String id);

    String getTitle();
    
    void setTitle(String title);

    String getComment();
    
    void setComment(String comment);
    
    public void setLocation(ILocationModel location);
}
