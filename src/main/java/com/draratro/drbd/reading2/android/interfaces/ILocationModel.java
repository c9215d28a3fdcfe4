/*
 * A location read as an intrinsic page, a page position or serialized bytes, and able to copy
 * itself.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface ILocationModel {

    int getIntrinsicPage();

    double getPagePosition();

    byte[] getSerialized();

    ILocationModel createCopy();
}
