/*
 * Contract for a native string dictionary read by key, by key plus an int mapType, or by long
 * index through get_key.
 */
package org.zennevex.core.data;

import org.zennevex.base.INativeObject;

public interface Idict extends INativeObject
{

    public void clear();

    public long count();

    public String get(String key);

    public String get(String key, int mapType);

    public String get_key(long index);

    public void insert(String key, String value);
}
