/*
 * Declares a plugin that creates a DRM object for a given name.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeObject;

public interface Idrm_plugin extends INativeObject {
    Idrm create_drm(String name);
}
