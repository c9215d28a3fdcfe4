/*
 * Declares counting and fetching permissions by name and index, plus raw data access.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeObject;

public interface Irights extends INativeObject {
    long count_permission(String name);
    String get_data();
    Ipermission get_permission(String key,long id);
    void release();
}
