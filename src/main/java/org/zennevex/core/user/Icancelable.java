/*
 * Declares cancellation for a native-backed object: a cancel request and a canceled-state query.
 */
package org.zennevex.core.user;

import org.zennevex.base.INativeObject;

public interface Icancelable extends INativeObject
{
	public void cancel();

	public boolean is_canceled();

}
