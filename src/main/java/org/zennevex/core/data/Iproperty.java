/*
 * Contract for a native property that pairs a propertyKind with a String value and can be compared
 * with another property. It also offers data_size and a data method that takes a BytePointer and a
 * size and returns a long.
 */
package org.zennevex.core.data;

import org.zennevex.base.INativeObject;

public interface Iproperty extends INativeObject
{

    public long data(org.zennevex.base.BytePointer data, long size);

    public long data_size();

    public org.zennevex.core.data.propertyKind getkind();

    public String getvalue();

    public boolean operatorEqual(org.zennevex.core.data.Iproperty rhs);

    public boolean operatorNotEqual(org.zennevex.core.data.Iproperty rhs);

    public void setkind(org.zennevex.core.data.propertyKind value);

    public void setvalue(String value);
}
