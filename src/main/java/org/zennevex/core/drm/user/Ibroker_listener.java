/*
 * Callback contract with four notifications, each taking an operation and an optional Idict;
 * report_error also carries an error value, and progress carries a double.
 */
package org.zennevex.core.drm.user;

import org.zennevex.base.INativeObject;
import org.zennevex.core.data.Idict;
import org.zennevex.core.drm.error;
import org.zennevex.core.drm.operation;

public interface Ibroker_listener extends INativeObject {
	void start(operation input,Idict params);
	void complete(operation input,Idict params);
	void report_error(operation input,error error,Idict params);
	void progress(operation input,double progress,Idict params);
}
