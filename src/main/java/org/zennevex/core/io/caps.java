/*
 * Maps native capability values to constants, taking both values from capsHelper's array. toEnum
 * turns an int back into a constant and throws on any unknown int; if the array held {1, 2},
 * toEnum(2) would give C_WRITE and toEnum(3) would throw.
 */
package org.zennevex.core.io;

import org.zennevex.base.INativeEnum;

public enum caps implements INativeEnum {
C_READ(capsHelper.values[0]),
C_WRITE(capsHelper.values[1]);

   private int v;
   caps(int v) {
        this.v = v;
   }

    public static final caps toEnum(int _x) {
	caps s;
	if (_x==C_READ.v) s= C_READ;		
	else if (_x==C_WRITE.v) s= C_WRITE;		
	else throw new RuntimeException("wrong number in jni call for an enum");
	return s;	
}
	public final caps getEnum(int t) {return toEnum(t);} 
	public final int getValue() {return v;} 
}
