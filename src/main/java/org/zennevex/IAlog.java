/*
 * Empty interface extending INativeObject, implemented by Alog.
 */
package org.zennevex;

import org.zennevex.base.INativeObject;

public interface IAlog extends INativeObject {
}
