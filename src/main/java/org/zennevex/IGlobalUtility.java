/*
 * Empty interface extending INativeObject, implemented by GlobalUtility.
 */
package org.zennevex;

import org.zennevex.base.INativeObject;

public interface IGlobalUtility extends INativeObject {
}
