/*
 * Declares registering named plugins and creating a DRM object by name.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeObject;

public interface Idrm_creator extends INativeObject {
    void add_plugin(String name,Idrm_plugin plugin);
    Idrm create_drm(String name);
}
