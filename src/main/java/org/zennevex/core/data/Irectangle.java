/*
 * Contract for a native rectangle that reports left, top, right, bottom, width and height, all as
 * long. getlr and getul return nothing and write into a caller-supplied Ipoint, while setlr and
 * setul take a point.
 */
package org.zennevex.core.data;

import org.zennevex.base.INativeObject;

public interface Irectangle extends INativeObject
{

    public long bottom();

    public void getlr(org.zennevex.core.data.Ipoint value);

    public void getul(org.zennevex.core.data.Ipoint value);

    public long height();

    public long left();

    public boolean operatorEqual(org.zennevex.core.data.Irectangle rhs);

    public boolean operatorNotEqual(org.zennevex.core.data.Irectangle rhs);

    public long right();

    public void setlr(org.zennevex.core.data.Ipoint value);

    public void setul(org.zennevex.core.data.Ipoint value);

    public long top();

    public long width();
}
