/*
 * Declares querying and consuming named constraints on a native permission, plus release.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeObject;

public interface Ipermission extends INativeObject {
    void consume(String name);
    String get_constraint(String name);
    boolean has_constraint(String name);
    boolean is_consumable(String name);
    void release();
}
