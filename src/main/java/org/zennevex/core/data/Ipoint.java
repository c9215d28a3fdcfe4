/*
 * Contract for a native point with long x and y coordinates, their setters, and native equality
 * and inequality tests against another point.
 */
package org.zennevex.core.data;

import org.zennevex.base.INativeObject;

public interface Ipoint extends INativeObject
{

    public long getx();

    public long gety();

    public boolean operatorEqual(org.zennevex.core.data.Ipoint rhs);

    public boolean operatorNotEqual(org.zennevex.core.data.Ipoint rhs);

    public void setx(long value);

    public void sety(long value);
}
