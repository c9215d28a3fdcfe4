/*
 * Maps native error numbers to Java constants; each constant's number comes from errorCodeHelper
 * at class initialization, and toEnum turns a number back into a constant.
 */
package org.zennevex.core.pictorial;

public enum errorCode implements org.zennevex.base.INativeEnum {
	E_NO_PLUGIN(errorCodeHelper.enumValues[0]),
	E_BAD_PARAMETER(errorCodeHelper.enumValues[1]),
	E_GRANULARITY_NOT_SUPPORTED(errorCodeHelper.enumValues[2]),
	E_NAVIGATION_NOT_SUPPORTED(errorCodeHelper.enumValues[3]);
	/**
	 * Checks constants in declaration order and returns the first whose value equals v; any other
	 * number throws.
	 */
	public static final errorCode toEnum(int v) {
		errorCode ret;
		if(v==E_NO_PLUGIN.getValue()) {
			ret = E_NO_PLUGIN;
		}
		else if(v==E_BAD_PARAMETER.getValue()) {
			ret = E_BAD_PARAMETER;
		}
		else if(v==E_GRANULARITY_NOT_SUPPORTED.getValue()) {
			ret = E_GRANULARITY_NOT_SUPPORTED;
		}
		else if(v==E_NAVIGATION_NOT_SUPPORTED.getValue()) {
			ret = E_NAVIGATION_NOT_SUPPORTED;
		}
		else  {
			throw new RuntimeException("wrong number in jni call for an enum");
		}
		return ret;
	}
	@Override
	public final errorCode getEnum(int v) { return toEnum(v); }; 
	errorCode (int v) { this.value = v; }
	@Override
	public final int getValue() { return this.value; }
	private int value;
}
