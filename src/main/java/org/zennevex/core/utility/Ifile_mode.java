/*
 * Memberless interface over INativeObject; file_mode implements it and offers static get and set
 * on mode strings.
 */
package org.zennevex.core.utility;

import org.zennevex.base.INativeObject;

public interface Ifile_mode extends INativeObject 
{
}
