/*
 * Native operation kinds as Java constants; values are read by index from operationHelper's
 * natively filled array when the enum initializes, so that array needs at least seven entries.
 */
package org.zennevex.core.pictorial;

public enum operation implements org.zennevex.base.INativeEnum {
	OP_NONE(operationHelper.enumValues[0]),
	OP_INITIALIZE(operationHelper.enumValues[1]),
	OP_NAVIGATE(operationHelper.enumValues[2]),
	OP_SURFACE_UPDATE(operationHelper.enumValues[3]),
	OP_VIEWPORT_MOVE(operationHelper.enumValues[4]),
	OP_CONTENT_RESIZE(operationHelper.enumValues[5]),
	OP_MEDIA_PLAY(operationHelper.enumValues[6]);
	/**
	 * Linear search in declaration order: e.g. v equal to OP_NAVIGATE's value fails the first two
	 * checks and matches the third; unmatched numbers throw.
	 */
	public static final operation toEnum(int v) {
		operation ret;
		if(v==OP_NONE.getValue()) {
			ret = OP_NONE;
		}
		else if(v==OP_INITIALIZE.getValue()) {
			ret = OP_INITIALIZE;
		}
		else if(v==OP_NAVIGATE.getValue()) {
			ret = OP_NAVIGATE;
		}
		else if(v==OP_SURFACE_UPDATE.getValue()) {
			ret = OP_SURFACE_UPDATE;
		}
		else if(v==OP_VIEWPORT_MOVE.getValue()) {
			ret = OP_VIEWPORT_MOVE;
		}
		else if(v==OP_CONTENT_RESIZE.getValue()) {
			ret = OP_CONTENT_RESIZE;
		}
		else if(v==OP_MEDIA_PLAY.getValue()) {
			ret = OP_MEDIA_PLAY;
		}
		else  {
			throw new RuntimeException("wrong number in jni call for an enum");
		}
		return ret;
	}
	@Override
	public final operation getEnum(int v) { return toEnum(v); }; 
	operation (int v) { this.value = v; }
	@Override
	public final int getValue() { return this.value; }
	private int value;
}
