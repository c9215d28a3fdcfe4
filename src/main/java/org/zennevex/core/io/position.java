/*
 * Maps native seek origins to P_BEG, P_CUR and P_END, using indexes 0 to 2 of positionHelper's
 * array. seek sends getValue, and toEnum reverses the mapping, throwing on any other int.
 */
package org.zennevex.core.io;

import org.zennevex.base.INativeEnum;

public enum position implements INativeEnum {
P_BEG(positionHelper.values[0]),
P_CUR(positionHelper.values[1]),
P_END(positionHelper.values[2]);

   private int v;
   position(int v) {
        this.v = v;
   }

    public static final position toEnum(int _x) {
	position s;
	if (_x==P_BEG.v) s= P_BEG;		
	else if (_x==P_CUR.v) s= P_CUR;		
	else if (_x==P_END.v) s= P_END;		
	else throw new RuntimeException("wrong number in jni call for an enum");
	return s;	
}
	public final position getEnum(int t) {return toEnum(t);} 
	public final int getValue() {return v;} 
}
