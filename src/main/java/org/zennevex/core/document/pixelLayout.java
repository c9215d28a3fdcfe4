/*
 * Maps pixel layout constants to integers supplied by native code rather than fixed in Java. Each
 * constant reads its number from pixelLayoutHelper.values by position, so the native array must
 * hold at least nineteen entries in declaration order. toEnum reverses the mapping by testing
 * every constant in turn.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeEnum;

public enum pixelLayout implements INativeEnum
{
	/**
	 * Indexes 0 through 18 follow declaration order; a shorter native array makes enum
	 * initialization fail with ArrayIndexOutOfBoundsException.
	 */
	PL_L( pixelLayoutHelper.values[0]),
	PL_RGB( pixelLayoutHelper.values[1]),
	PL_BGR( pixelLayoutHelper.values[2]),
	PL_RGB16( pixelLayoutHelper.values[3]),
	PL_BGR16( pixelLayoutHelper.values[4]),
	PL_AC( pixelLayoutHelper.values[5]),
	PL_CA( pixelLayoutHelper.values[6]),
	PL_XC( pixelLayoutHelper.values[7]),
	PL_CX( pixelLayoutHelper.values[8]),
	PL_LA( pixelLayoutHelper.values[9]),
	PL_AL( pixelLayoutHelper.values[10]),
	PL_RGBA( pixelLayoutHelper.values[11]),
	PL_ARGB( pixelLayoutHelper.values[12]),
	PL_BGRA( pixelLayoutHelper.values[13]),
	PL_ABGR( pixelLayoutHelper.values[14]),
	PL_RGBX( pixelLayoutHelper.values[15]),
	PL_XRGB( pixelLayoutHelper.values[16]),
	PL_BGRX( pixelLayoutHelper.values[17]),
	PL_XBGR( pixelLayoutHelper.values[18]);
	private  pixelLayout( int i)
	{
		value=i;
	}
	public  final int getValue()
	{
		return value;
	}
	/**
	 * Instance convenience that ignores the receiver and delegates to toEnum.
	 */
	public final pixelLayout getEnum( int value)
	{
		return toEnum(value);
	}
	/**
	 * Linear search in declaration order in which the first constant whose value equals the
	 * argument wins, so if native code gave two layouts the same number the later one could never
	 * be returned; any number matching none throws RuntimeException.
	 */
	public static final pixelLayout toEnum( int value)
	{
		if (value==PL_L.getValue())
		{
			return PL_L;
		}
		else if (value==PL_RGB.getValue())
		{
			return PL_RGB;
		}
		else if (value==PL_BGR.getValue())
		{
			return PL_BGR;
		}
		else if (value==PL_RGB16.getValue())
		{
			return PL_RGB16;
		}
		else if (value==PL_BGR16.getValue())
		{
			return PL_BGR16;
		}
		else if (value==PL_AC.getValue())
		{
			return PL_AC;
		}
		else if (value==PL_CA.getValue())
		{
			return PL_CA;
		}
		else if (value==PL_XC.getValue())
		{
			return PL_XC;
		}
		else if (value==PL_CX.getValue())
		{
			return PL_CX;
		}
		else if (value==PL_LA.getValue())
		{
			return PL_LA;
		}
		else if (value==PL_AL.getValue())
		{
			return PL_AL;
		}
		else if (value==PL_RGBA.getValue())
		{
			return PL_RGBA;
		}
		else if (value==PL_ARGB.getValue())
		{
			return PL_ARGB;
		}
		else if (value==PL_BGRA.getValue())
		{
			return PL_BGRA;
		}
		else if (value==PL_ABGR.getValue())
		{
			return PL_ABGR;
		}
		else if (value==PL_RGBX.getValue())
		{
			return PL_RGBX;
		}
		else if (value==PL_XRGB.getValue())
		{
			return PL_XRGB;
		}
		else if (value==PL_BGRX.getValue())
		{
			return PL_BGRX;
		}
		else if (value==PL_XBGR.getValue())
		{
			return PL_XBGR;
		}
		else
			throw new RuntimeException("wrong number in jni call for an enum");
	}
	private int value;
}
