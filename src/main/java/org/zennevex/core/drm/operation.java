/*
 * Maps native DRM operation codes to constants whose values come from operationHelper.enumValues
 * at class initialization. toEnum reverses the mapping by linear search, and getValue yields the
 * native code, which is what broker.add sends.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeEnum;

public enum operation implements INativeEnum {
    /**
     * Positions 0 to 8 are read, so the array needs at least 9 entries.
     */
    OP_NONE(operationHelper.enumValues[0]),
    OP_AUTHORIZE(operationHelper.enumValues[1]),
    OP_DEAUTHORIZE(operationHelper.enumValues[2]),
    OP_FULFILL(operationHelper.enumValues[3]),
    OP_ACQUIRE_LICENSE(operationHelper.enumValues[4]),
    OP_ACQUIRE_CONTENT(operationHelper.enumValues[5]),
    OP_RETURN(operationHelper.enumValues[6]),
    OP_MERGE(operationHelper.enumValues[7]),
    OP_UPDATE(operationHelper.enumValues[8]);
    private int value;
    operation(int value)
    {
        this.value = value;
    }
    static public final operation toEnum(int i)
    {
        // The first match in declaration order wins.
        if(i == OP_NONE.getValue()) return OP_NONE;
        if(i == OP_AUTHORIZE.getValue()) return OP_AUTHORIZE;
        if(i == OP_DEAUTHORIZE.getValue()) return OP_DEAUTHORIZE;
        if(i == OP_FULFILL.getValue()) return OP_FULFILL;
        if(i == OP_ACQUIRE_LICENSE.getValue()) return OP_ACQUIRE_LICENSE;
        if(i == OP_ACQUIRE_CONTENT.getValue()) return OP_ACQUIRE_CONTENT;
        if(i == OP_RETURN.getValue()) return OP_RETURN;
        if(i == OP_MERGE.getValue()) return OP_MERGE;
        if(i == OP_UPDATE.getValue()) return OP_UPDATE;
        // Unknown ints throw instead of falling back to OP_NONE.
        throw new RuntimeException("wrong number in jni call for an enum");
    }
    @Override
    public final operation getEnum(int i) { return toEnum(i); }
    @Override
    public final int getValue() { return value; }
}
