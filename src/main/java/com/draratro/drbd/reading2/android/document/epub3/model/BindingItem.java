/*
 * Immutable pair of an id and a media type, fixed by the constructor and read through getters;
 * toString prints both.
 */
package com.draratro.drbd.reading2.android.document.epub3.model;

public class BindingItem {

    private String id;
    private String mediaType;

    public BindingItem(String handler, String mediaType) {
        // The handler argument becomes the id that getId returns.
        this.id = handler;
        this.mediaType = mediaType;
    }

    public String getId() {
        return id;
    }

    public String getMediaType() {
        return mediaType;
    }

    @Override
    public String toString() {
        return "BindingItem - handler:" + id + " mediaType:" + mediaType;
    }
}
