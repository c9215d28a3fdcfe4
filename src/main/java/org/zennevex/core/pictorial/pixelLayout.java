/*
 * Pixel channel layouts as Java constants whose numbers come from pixelLayoutHelper's native
 * array; toEnum converts a number from native code back into a constant.
 */
package org.zennevex.core.pictorial;

public enum pixelLayout implements org.zennevex.base.INativeEnum {
	/**
	 * Index i of the helper array feeds the i-th constant, so the array must hold at least
	 * nineteen entries or class initialization fails with an index error.
	 */
	PL_L(pixelLayoutHelper.enumValues[0]),
	PL_RGB(pixelLayoutHelper.enumValues[1]),
	PL_BGR(pixelLayoutHelper.enumValues[2]),
	PL_RGB16(pixelLayoutHelper.enumValues[3]),
	PL_BGR16(pixelLayoutHelper.enumValues[4]),
	PL_AC(pixelLayoutHelper.enumValues[5]),
	PL_CA(pixelLayoutHelper.enumValues[6]),
	PL_XC(pixelLayoutHelper.enumValues[7]),
	PL_CX(pixelLayoutHelper.enumValues[8]),
	PL_LA(pixelLayoutHelper.enumValues[9]),
	PL_AL(pixelLayoutHelper.enumValues[10]),
	PL_RGBA(pixelLayoutHelper.enumValues[11]),
	PL_ARGB(pixelLayoutHelper.enumValues[12]),
	PL_BGRA(pixelLayoutHelper.enumValues[13]),
	PL_ABGR(pixelLayoutHelper.enumValues[14]),
	PL_RGBX(pixelLayoutHelper.enumValues[15]),
	PL_XRGB(pixelLayoutHelper.enumValues[16]),
	PL_BGRX(pixelLayoutHelper.enumValues[17]),
	PL_XBGR(pixelLayoutHelper.enumValues[18]);
	/**
	 * Tests the nineteen constants in declaration order and returns the first match, so if two
	 * native values were equal the earlier constant would win; a number matching none throws
	 * RuntimeException.
	 */
	public static final pixelLayout toEnum(int v) {
		pixelLayout ret;
		if(v==PL_L.getValue()) {
			ret = PL_L;
		}
		else if(v==PL_RGB.getValue()) {
			ret = PL_RGB;
		}
		else if(v==PL_BGR.getValue()) {
			ret = PL_BGR;
		}
		else if(v==PL_RGB16.getValue()) {
			ret = PL_RGB16;
		}
		else if(v==PL_BGR16.getValue()) {
			ret = PL_BGR16;
		}
		else if(v==PL_AC.getValue()) {
			ret = PL_AC;
		}
		else if(v==PL_CA.getValue()) {
			ret = PL_CA;
		}
		else if(v==PL_XC.getValue()) {
			ret = PL_XC;
		}
		else if(v==PL_CX.getValue()) {
			ret = PL_CX;
		}
		else if(v==PL_LA.getValue()) {
			ret = PL_LA;
		}
		else if(v==PL_AL.getValue()) {
			ret = PL_AL;
		}
		else if(v==PL_RGBA.getValue()) {
			ret = PL_RGBA;
		}
		else if(v==PL_ARGB.getValue()) {
			ret = PL_ARGB;
		}
		else if(v==PL_BGRA.getValue()) {
			ret = PL_BGRA;
		}
		else if(v==PL_ABGR.getValue()) {
			ret = PL_ABGR;
		}
		else if(v==PL_RGBX.getValue()) {
			ret = PL_RGBX;
		}
		else if(v==PL_XRGB.getValue()) {
			ret = PL_XRGB;
		}
		else if(v==PL_BGRX.getValue()) {
			ret = PL_BGRX;
		}
		else if(v==PL_XBGR.getValue()) {
			ret = PL_XBGR;
		}
		else  {
			throw new RuntimeException("wrong number in jni call for an enum");
		}
		return ret;
	}
	/**
	 * getEnum delegates to toEnum, so it throws for the same unknown numbers.
	 */
	@Override
	public final pixelLayout getEnum(int v) { return toEnum(v); }; 
	pixelLayout (int v) { this.value = v; }
	@Override
	public final int getValue() { return this.value; }
	private int value;
}
