/*
 * A highlight spanning a start and an end location, with an id, title and comment, all settable,
 * ordered against other highlights through Comparable.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IHighlightModel extends Comparable<IHighlightModel> {

    ILocationModel getLocationStart();

    void setLocationStart(ILocationModel locationStart);
    
    ILocationModel getLocationEnd();
    
    void setLocationEnd(ILocationModel locationEnd);

    String getId();
    
    void setId(String id);

    String getTitle();
    
    void setTitle(String title);

    String getComment();
    
    void setComment(String comment);
}
