/*
 * Finds a settings column's storage type by name, for example "fontsize" gives INTEGER, while null
 * or unknown names such as "FontSize" give null.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public class SettingsContentDescriptor$Util
{

    public static Enum getType(String s)
    {
        return s != null && SettingsContentDescriptor$Columns.TYPE_MAP.containsKey(s)
                ? (Enum) SettingsContentDescriptor$Columns.TYPE_MAP.get(s) : null;
    }
}
