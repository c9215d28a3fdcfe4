/*
 * Extends the Istream contract with status, error and cancel for network streams.
 */
package org.zennevex.core.io;

import org.zennevex.base.INativeObject;

public interface Inetwork_stream extends INativeObject, Istream {
	int status();
	int error();
	void cancel();
}
