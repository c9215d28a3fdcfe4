/*
 * Maps six kinds to int codes fetched from native code through propertyKindHelper.kindValues, so
 * no code is fixed in Java. toEnum turns a code back into a constant by testing each constant's
 * value in declaration order.
 */
package org.zennevex.core.data;

import org.zennevex.base.INativeEnum;

public enum propertyKind implements INativeEnum {
    /**
     * kindValues must have at least six entries; entry i becomes the code of the i-th constant
     * here.
     */
    PK_UNKNOWN(propertyKindHelper.kindValues[0]),
    PK_BOOLEAN(propertyKindHelper.kindValues[1]),
    PK_STRING(propertyKindHelper.kindValues[2]),
    PK_FIXED_POINT(propertyKindHelper.kindValues[3]),
    PK_FLOATING_POINT(propertyKindHelper.kindValues[4]),
    PK_IMAGE(propertyKindHelper.kindValues[5]);

    private int value;

    private propertyKind(int value) {
        this.value = value;
    }

    static public final propertyKind toEnum(int value) {
        propertyKind fires;
        // If two constants shared a code, the earlier one in this chain would be returned; a code
        // matching none throws.
        if (value == PK_UNKNOWN.value)
            fires = PK_UNKNOWN;
        else
        if (value == PK_BOOLEAN.value)
            fires = PK_BOOLEAN;
        else
        if (value == PK_STRING.value)
            fires = PK_STRING;
        else
        if (value == PK_FIXED_POINT.value)
            fires = PK_FIXED_POINT;
        else
        if (value == PK_FLOATING_POINT.value)
            fires = PK_FLOATING_POINT;
        else
        if (value == PK_IMAGE.value)
            fires = PK_IMAGE;
        else
            throw new RuntimeException("wrong number in jni call for an enum");
        return fires;
    }

    @Override
    public final propertyKind getEnum(int value) {
      // The receiver is ignored; any constant can convert an int through INativeEnum.
      return toEnum(value);
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
