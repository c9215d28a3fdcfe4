/*
 * Empty marker for the errors wrapper, whose push, pop, clear and exist operations are static and
 * so cannot appear here.
 */
package org.zennevex.core;

import org.zennevex.base.INativeObject;

public interface Ierrors extends INativeObject
{



}
