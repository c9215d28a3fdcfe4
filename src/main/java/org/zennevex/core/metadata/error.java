/*
 * Maps native metadata error codes to Java enum constants. Each constant takes its code by
 * position from errorHelper.enumValues when the class initializes, so that array must hold at
 * least seven entries or initialization fails.
 */
package org.zennevex.core.metadata;

public enum error
implements org.zennevex.base.INativeEnum
{
	E_NO_PLUGIN(
		errorHelper.enumValues[0]
	),
	E_BAD_PARAMETER(
		errorHelper.enumValues[1]
	),
	E_BAD_INDEX(
		errorHelper.enumValues[2]
	),
	E_NO_METADATA(
		errorHelper.enumValues[3]
	),
	E_BAD_STREAM(
		errorHelper.enumValues[4]
	),
	E_INTERNAL_ERROR(
		errorHelper.enumValues[5]
	),
	E_FILESIZE_EXCEEDED(
		errorHelper.enumValues[6]
	);

	/**
	 * Compares the code against the constants in declaration order, so if two native codes were
	 * equal the earlier constant would be returned. For example, a value equal to enumValues[2]
	 * returns E_BAD_INDEX. A code matching none throws a RuntimeException.
	 */
	public static final error toEnum(int v)
	{
		if (v == error.E_NO_PLUGIN.code)
			return error.E_NO_PLUGIN;
		else
			if (v == error.E_BAD_PARAMETER.code)
				return error.E_BAD_PARAMETER;
			else
				if (v == error.E_BAD_INDEX.code)
					return error.E_BAD_INDEX;
				else
					if (v == error.E_NO_METADATA.code)
						return error.E_NO_METADATA;
					else
						if (v == error.E_BAD_STREAM.code)
							return error.E_BAD_STREAM;
						else
							if (v == error.E_INTERNAL_ERROR.code)
								return error.E_INTERNAL_ERROR;
							else
								if (v == error.E_FILESIZE_EXCEEDED.code)
									return error.E_FILESIZE_EXCEEDED;
								else throw new RuntimeException("wrong number in jni call for an enum");
	}

	public final int getValue()
	{
		return code;
	}
	public final error getEnum(int v)
	{
		return toEnum(v);
	}
	private error(int code)
	{
		this.code = code;
	}

	private int code;
}
