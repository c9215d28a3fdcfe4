/*
 * Maps native values for OP_NONE, OP_HTTP_HEADERS and OP_HTTP_PROGRESS to constants, reading
 * indexes 0 to 2 of operationHelper's array. toEnum checks the constants in that order, so the
 * first match wins if two values are equal. Any other int throws.
 */
package org.zennevex.core.io;

import org.zennevex.base.INativeEnum;

public enum operation implements INativeEnum {
OP_NONE(operationHelper.values[0]),
OP_HTTP_HEADERS(operationHelper.values[1]),
OP_HTTP_PROGRESS(operationHelper.values[2]);

   private int v;
   operation(int v) {
        this.v = v;
   }

    public static final operation toEnum(int _x) {
	operation s;
	if (_x==OP_NONE.v) s= OP_NONE;		
	else if (_x==OP_HTTP_HEADERS.v) s= OP_HTTP_HEADERS;		
	else if (_x==OP_HTTP_PROGRESS.v) s= OP_HTTP_PROGRESS;		
	else throw new RuntimeException("wrong number in jni call for an enum");
	return s;	
}
	public final operation getEnum(int t) {return toEnum(t);} 
	public final int getValue() {return v;} 
}
