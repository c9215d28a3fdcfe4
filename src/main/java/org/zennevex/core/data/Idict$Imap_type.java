/*
 * Contract for a native map from String keys to StringPointer values, with lookup through get and
 * count, insertion, erase returning an int, and size queries.
 */
package org.zennevex.core.data;

import org.zennevex.base.INativeObject;
import org.zennevex.std.Imap;

public interface Idict$Imap_type extends INativeObject, Imap
{

    public void clear();

    public int count(String key);

    public boolean empty();

    public int erase(String key);

    public org.zennevex.base.StringPointer get(String key);

    public void insert(String key, org.zennevex.base.StringPointer value);

    public int max_size();

    public int size();
}
