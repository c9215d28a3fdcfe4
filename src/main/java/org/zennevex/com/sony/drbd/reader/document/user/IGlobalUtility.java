/*
 * Marker interface for GlobalUtility that declares nothing beyond INativeObject.
 */
package org.zennevex.com.sony.drbd.reader.document.user;

import org.zennevex.base.INativeObject;

public interface IGlobalUtility extends INativeObject
{
}
