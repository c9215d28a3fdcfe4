/*
 * Declares three constants, ALL, PURCHASED and DEVICE, with ordinals 0 to 2.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.constants;

public enum ActionBarConstants$ContentSourceEnum {
    ALL,
    PURCHASED,
    DEVICE
}
