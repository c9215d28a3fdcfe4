/*
 * Job lifecycle callbacks, keyed by a job id with an info dict; start, progress and error each
 * return a command, while complete returns nothing.
 */
package org.zennevex.core.user;

import org.zennevex.base.INativeObject;
import org.zennevex.core.data.Idict;

public interface Ilistener extends INativeObject
{
	public void complete(long job_id_arg, Idict info_arg, boolean succeeded);

	public listener$command error(long job_id_arg, Idict info_arg, long error_code);

	public listener$command progress(long job_id_arg, Idict info_arg, double progress_ratio);

	public listener$command start(long job_id_arg, Idict info_arg);

}
