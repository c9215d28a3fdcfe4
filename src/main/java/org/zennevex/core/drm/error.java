/*
 * Maps native DRM error codes to Java constants whose numeric values are read at class
 * initialization from errorHelper.enumValues, so the Java enum holds no codes of its own. toEnum
 * turns a native int back into a constant by testing each one in declaration order, and getEnum
 * and getValue serve the INativeEnum contract.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeEnum;

public enum error implements INativeEnum {
    /**
     * Each constant reads the array by its position, so enumValues must hold at least 20 entries
     * or initialization fails with an index error.
     */
    E_BAD_INDEX(errorHelper.enumValues[0]),
    E_INCOMPATIBLE_ACTIVATION(errorHelper.enumValues[1]),
    E_BAD_PARAMETER(errorHelper.enumValues[2]),
    E_INCOMPATIBLE_DEVICE(errorHelper.enumValues[3]),
    E_DEVICE_ACTIVATIONS_EXHAUSTED(errorHelper.enumValues[4]),
    E_SERVER_RESPONSE(errorHelper.enumValues[5]),
    E_INVALID_REQUEST(errorHelper.enumValues[6]),
    E_DOCUMENT(errorHelper.enumValues[7]),
    E_FILE_IO(errorHelper.enumValues[8]),
    E_INTERNAL_ERROR(errorHelper.enumValues[9]),
    E_NO_PLUGIN(errorHelper.enumValues[10]),
    E_BAD_STREAM(errorHelper.enumValues[11]),
    E_NOT_ALLOWED(errorHelper.enumValues[12]),
    E_DECRYPTOR_ERROR(errorHelper.enumValues[13]),
    E_BUSY(errorHelper.enumValues[14]),
    E_FILESIZE_EXCEEDED(errorHelper.enumValues[15]),
    E_TOO_MANY_ACTIVATIONS(errorHelper.enumValues[16]),
    E_INVALID_DEVICE_ID(errorHelper.enumValues[17]),
    E_CANCELED(errorHelper.enumValues[18]),
    E_IO_OUT_OF_DISK_SPACE(errorHelper.enumValues[19]);
    private int value;
    error(int value)
    {
        this.value = value;
    }
    static public final error toEnum(int i)
    {
        // Tests run in declaration order, so if two constants shared a value the earlier one would
        // win; E_CANCELED's value, for example, is matched at the nineteenth test.
        if(i == E_BAD_INDEX.getValue()) return E_BAD_INDEX;
        if(i == E_INCOMPATIBLE_ACTIVATION.getValue()) return E_INCOMPATIBLE_ACTIVATION;
        if(i == E_BAD_PARAMETER.getValue()) return E_BAD_PARAMETER;
        if(i == E_INCOMPATIBLE_DEVICE.getValue()) return E_INCOMPATIBLE_DEVICE;
        if(i == E_DEVICE_ACTIVATIONS_EXHAUSTED.getValue()) return E_DEVICE_ACTIVATIONS_EXHAUSTED;
        if(i == E_SERVER_RESPONSE.getValue()) return E_SERVER_RESPONSE;
        if(i == E_INVALID_REQUEST.getValue()) return E_INVALID_REQUEST;
        if(i == E_DOCUMENT.getValue()) return E_DOCUMENT;
        if(i == E_FILE_IO.getValue()) return E_FILE_IO;
        if(i == E_INTERNAL_ERROR.getValue()) return E_INTERNAL_ERROR;
        if(i == E_NO_PLUGIN.getValue()) return E_NO_PLUGIN;
        if(i == E_BAD_STREAM.getValue()) return E_BAD_STREAM;
        if(i == E_NOT_ALLOWED.getValue()) return E_NOT_ALLOWED;
        if(i == E_DECRYPTOR_ERROR.getValue()) return E_DECRYPTOR_ERROR;
        if(i == E_BUSY.getValue()) return E_BUSY;
        if(i == E_FILESIZE_EXCEEDED.getValue()) return E_FILESIZE_EXCEEDED;
        if(i == E_TOO_MANY_ACTIVATIONS.getValue()) return E_TOO_MANY_ACTIVATIONS;
        if(i == E_INVALID_DEVICE_ID.getValue()) return E_INVALID_DEVICE_ID;
        if(i == E_CANCELED.getValue()) return E_CANCELED;
        if(i == E_IO_OUT_OF_DISK_SPACE.getValue()) return E_IO_OUT_OF_DISK_SPACE;
        // Any int that matches none of the 20 values ends here as a RuntimeException rather than
        // null.
        throw new RuntimeException("wrong number in jni call for an enum");
    }
    /**
     * getEnum ignores the receiver and just delegates to the static toEnum.
     */
    @Override
    public final error getEnum(int i) { return toEnum(i); }
    @Override
    public final int getValue() { return value; }
}
