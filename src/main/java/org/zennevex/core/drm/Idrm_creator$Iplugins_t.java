/*
 * Declares a string-keyed map of Idrm_plugin values with count, erase, insert, get and size
 * queries.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeObject;
import org.zennevex.std.Imap;

public interface Idrm_creator$Iplugins_t extends INativeObject, Imap {
    void clear();
    int count(String x);
    boolean empty();
    int erase(String x);
    Idrm_plugin get(String x);
    void insert(String x,Idrm_plugin y);
    int max_size();
    int size();
}
