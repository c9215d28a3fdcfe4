/*
 * Names each settings column and maps every name to a storage type in TYPE_MAP, which
 * SettingsContentDescriptor$Util.getType reads. The static block fills the map once when the class
 * loads, and nothing else in the shown code writes to it. COLUMN_NAMES and TYPE_MAP both cover the
 * same thirteen names.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import java.util.HashMap;
import java.util.Map;

public class SettingsContentDescriptor$Columns
{

    /**
     * The names mix cases, for example "PageStyle" and "fontsize", and map lookups are
     * case-sensitive, so "pagestyle" finds no type.
     */
    public static final String BRIGHTNESS = "brightness";
    public static final String AUTOBRIGHTNESS = "auto_brightness";
    public static final String FONTSIZE = "fontsize";
    public static final String FONTSIZE_XMDFORDOTBOOK = "fontsize_xmdfordotbook";
    public static final String PAGESTYLE = "PageStyle";
    public static final String PAGETRANSITION = "PageTransition";
    public static final String READINGSCREENORIENTATION = "ReadingScreenOrientation";
    public static final String ISFIRSTPICTORIALLAUNCH = "isFirstPictorialLaunch";
    public static final String JUSTIFICATION = "justification";
    public static final String EXTRAVAL = "extraval";
    public static final String PAGETURNUP = "PageTurnup";
    public static final String USERID = "userid";
    public static final String USERNAME = "username";

    /**
     * The array order differs from the declaration order: AUTOBRIGHTNESS comes after EXTRAVAL
     * here.
     */
    public static final String COLUMN_NAMES[] = {
        BRIGHTNESS, FONTSIZE, FONTSIZE_XMDFORDOTBOOK, PAGESTYLE, PAGETRANSITION, READINGSCREENORIENTATION, ISFIRSTPICTORIALLAUNCH, JUSTIFICATION, EXTRAVAL, AUTOBRIGHTNESS, 
        PAGETURNUP, USERID, USERNAME
    };
    /**
     * A raw Map holding TYPE constants as values; getType casts them back to Enum.
     */
    static final Map TYPE_MAP = new HashMap();

    static 
    {
        // Only BRIGHTNESS, FONTSIZE and FONTSIZE_XMDFORDOTBOOK are INTEGER, every other column is
        // TEXT, and no column uses BLOB.
        TYPE_MAP.put(BRIGHTNESS, SettingsContentDescriptor$Columns$TYPE.INTEGER);
        TYPE_MAP.put(AUTOBRIGHTNESS, SettingsContentDescriptor$Columns$TYPE.TEXT);
        TYPE_MAP.put(FONTSIZE, SettingsContentDescriptor$Columns$TYPE.INTEGER);
        TYPE_MAP.put(FONTSIZE_XMDFORDOTBOOK, SettingsContentDescriptor$Columns$TYPE.INTEGER);
        TYPE_MAP.put(PAGESTYLE, SettingsContentDescriptor$Columns$TYPE.TEXT);
        TYPE_MAP.put(PAGETRANSITION, SettingsContentDescriptor$Columns$TYPE.TEXT);
        TYPE_MAP.put(READINGSCREENORIENTATION, SettingsContentDescriptor$Columns$TYPE.TEXT);
        TYPE_MAP.put(ISFIRSTPICTORIALLAUNCH, SettingsContentDescriptor$Columns$TYPE.TEXT);
        TYPE_MAP.put(JUSTIFICATION, SettingsContentDescriptor$Columns$TYPE.TEXT);
        TYPE_MAP.put(EXTRAVAL, SettingsContentDescriptor$Columns$TYPE.TEXT);
        TYPE_MAP.put(PAGETURNUP, SettingsContentDescriptor$Columns$TYPE.TEXT);
        TYPE_MAP.put(USERID, SettingsContentDescriptor$Columns$TYPE.TEXT);
        TYPE_MAP.put(USERNAME, SettingsContentDescriptor$Columns$TYPE.TEXT);
    }
}
