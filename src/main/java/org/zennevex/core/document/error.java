/*
 * Maps integer error codes from native code to enum constants. Each constant reads its number from
 * errorHelper.values at a fixed index, so the native library sets the numbers when the classes
 * load; they are not written here. toEnum and getEnum turn a number back into a constant, and
 * getValue gives the number for a constant.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeEnum;

public enum error implements INativeEnum
{
	/**
	 * errorHelper.values needs at least 14 entries; a shorter array makes class initialisation
	 * fail.
	 */
	E_NO_PLUGIN(errorHelper.values[0]),
	E_BAD_PARAMETER(errorHelper.values[1]),
	E_BAD_INDEX(errorHelper.values[2]),
	E_BAD_STREAM(errorHelper.values[3]),
	E_BOUNDS_NOT_IN_VIEW(errorHelper.values[4]),
	E_CANNOT_LOCATE(errorHelper.values[5]),
	E_DRM(errorHelper.values[6]),
	E_DRM_BUSY(errorHelper.values[7]),
	E_HEAVY_DOCUMENT(errorHelper.values[8]),
	E_INTERNAL_ERROR(errorHelper.values[9]),
	E_NOT_PERIODICAL(errorHelper.values[10]),
	E_PASSWORD_REQUIRED(errorHelper.values[11]),
	E_BAD_PASSWORD(errorHelper.values[12]),
	E_NO_METADATA(errorHelper.values[13]),
	;
	/**
	 * Checks the constants in declaration order and returns the first match, so if two codes were
	 * equal the earlier constant would win. An unknown number throws RuntimeException.
	 */
	static public final error toEnum(int key)
	{
		if(key == E_NO_PLUGIN.value)
			return E_NO_PLUGIN;
		if(key == E_BAD_PARAMETER.value)
			return E_BAD_PARAMETER;
		if(key == E_BAD_INDEX.value)
			return E_BAD_INDEX;
		if(key == E_BAD_STREAM.value)
			return E_BAD_STREAM;
		if(key == E_BOUNDS_NOT_IN_VIEW.value)
			return E_BOUNDS_NOT_IN_VIEW;
		if(key == E_CANNOT_LOCATE.value)
			return E_CANNOT_LOCATE;
		if(key == E_DRM.value)
			return E_DRM;
		if(key == E_DRM_BUSY.value)
			return E_DRM_BUSY;
		if(key == E_HEAVY_DOCUMENT.value)
			return E_HEAVY_DOCUMENT;
		if(key == E_INTERNAL_ERROR.value)
			return E_INTERNAL_ERROR;
		if(key == E_NOT_PERIODICAL.value)
			return E_NOT_PERIODICAL;
		if(key == E_PASSWORD_REQUIRED.value)
			return E_PASSWORD_REQUIRED;
		if(key == E_BAD_PASSWORD.value)
			return E_BAD_PASSWORD;
		if(key == E_NO_METADATA.value)
			return E_NO_METADATA;
		throw new RuntimeException("wrong number in jni call for an enum");
	}
	@Override
	public final error getEnum(int key)
	{
		return toEnum(key);
	}
	@Override
	public final int getValue()
	{
		return value;
	}
	private int value;
	error(int value)
	{
		this.value = value;
	}
}
