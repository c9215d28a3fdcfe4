/*
 * Memberless interface over INativeObject; env implements it and keeps its get and set lookups
 * static.
 */
package org.zennevex.core.utility;

import org.zennevex.base.INativeObject;

public interface Ienv extends INativeObject 
{
}
