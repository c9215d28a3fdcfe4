/*
 * Callback told which operation failed, the error's name and its message.
 */
package com.draratro.drbd.reading2.android;

public abstract interface ThumbMeta$IInvalidCB
{
  public abstract void invalidCB(String method, String errorName, String errorMsg);
}
