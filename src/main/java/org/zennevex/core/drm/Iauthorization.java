/*
 * Declares property lookup by name and index on a native authorization, plus release.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeObject;

public interface Iauthorization extends INativeObject {
    int count_property(String name);
    String get_property(String key,int id);
    void release();
}
