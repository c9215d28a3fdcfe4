/*
 * Chooses the starting user_prefs bit field for a book. Devices that isS2Device detects get one
 * fixed preset; all others get one preset per screen orientation.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.Context;

public class BooksDbPVContentDescriptor$Util$Book
{

    public static int getUserPrefDefaults(Context context)
    {
        // 1 is the portrait orientation code and is used when resources or configuration cannot be
        // reached. Landscape is 2, and any other value, such as undefined, leaves prefs at 0.
        int orientation = 1;
        try
        {
            orientation = context.getResources().getConfiguration().orientation;
        }
        catch(NullPointerException e) { }
        // Preset "user_prefs" bit masks per device type and orientation
        int prefs = 0;
        if(BooksDbPVContentDescriptor$Util.isS2Device(context))
            prefs = 2456;
        else
        if(orientation == 1)
            prefs = 1364;
        else
        if(orientation == 2)
            prefs = 1428;
        return prefs;
    }
}
