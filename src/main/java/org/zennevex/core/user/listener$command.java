/*
 * Three command constants whose integers are supplied by native code through the helper array,
 * read at indices 0 to 2.
 */
package org.zennevex.core.user;

import org.zennevex.base.INativeEnum;

public enum listener$command implements INativeEnum
{
	C_CONTINUE(listener$commandHelper.enumValues[0]),
	C_PAUSE(listener$commandHelper.enumValues[1]),
	C_CANCEL(listener$commandHelper.enumValues[2]);

	private int value;

	private listener$command(int value1)
	{
		value = value1;
	}

	/**
	 * Compares in declaration order, so if native values repeat, the earlier constant wins; any
	 * unmatched integer throws RuntimeException.
	 */
	public final static listener$command toEnum(int val)
	{
		if (val == C_CONTINUE.value)
			return C_CONTINUE;
		else if (val == C_PAUSE.value)
			return C_PAUSE;
		else if (val == C_CANCEL.value)
			return C_CANCEL;
		else
			throw new RuntimeException("wrong number in jni call for an enum");
	}

	public final listener$command getEnum(int value)
	{
		return toEnum(value);
	}

	public final int getValue()
	{
		return value;
	}

}
