/*
 * Contract for an error record with an int code and a String message, each readable and writable.
 */
package org.zennevex.core;

import org.zennevex.base.INativeObject;

public interface Ierrors$Ierror extends INativeObject
{

    public int getcode();

    public String getmessage();

    public void setcode(int value);

    public void setmessage(String value);
}
