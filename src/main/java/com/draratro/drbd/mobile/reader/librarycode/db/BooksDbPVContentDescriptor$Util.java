/*
 * Reads and merges the user_prefs bit field of a book row and decodes stored position bytes. The
 * four getters read user_prefs from the cursor's current row, test one pair of bits, and map the
 * first set bit to a value. They fall back to null or 0 when neither bit is set, the cursor is
 * null, or reading fails. addNewUserPrefs merges a stored field into a new one pair by pair, and
 * getType and isS2Device answer lookups on the column-type table and the system shared libraries.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.Context;
import android.database.Cursor;

import java.io.UnsupportedEncodingException;

/**
 * Helpers for the "user_prefs" bit field: 0x10/0x20 page flow (ltor/rtol),
 * 0x40/0x80 landscape page view, 0x100/0x200 page shift (true/false),
 * 0x400/0x800 portrait page view.
 */
public class BooksDbPVContentDescriptor$Util
{

    /**
     * The cursor must already be on a row. If both 0x10 and 0x20 are set, "ltor" wins because it
     * is tested first, and any exception while reading the column is swallowed and gives null.
     */
    public static String getPageFlow(Cursor cursor)
    {
        String str;
        try
        {
            if(cursor != null)
            {
                int prefs = cursor.getInt(cursor.getColumnIndex("user_prefs"));
                if((prefs & 0x10) != 0)
                    return "ltor";
                if((prefs & 0x20) != 0)
                    return "rtol";
            }
        }
        catch(Exception e)
        {}
        str = null;
        return str;
    }

    /**
     * Returns the text "true" or "false" rather than a boolean, so null can mean that neither bit
     * is set; 0x100 is tested first.
     */
    public static String getPageShift(Cursor cursor)
    {
        String str;
        try
        {
            if(cursor != null)
            {
                int prefs = cursor.getInt(cursor.getColumnIndex("user_prefs"));
                if((prefs & 0x100) != 0)
                    return "true";
                if((prefs & 0x200) != 0)
                    return "false";
            }
        }
        catch(Exception e)
        {}
        str = null;
        return str;
    }

    /**
     * Returns 1 for 0x40, 2 for 0x80, and 0 when neither is set or reading fails;
     * getPageViewPortrait follows the same scheme on 0x400 and 0x800.
     */
    public static int getPageViewLandscape(Cursor cursor)
    {
        if(cursor != null)
            try
            {
                int prefs = cursor.getInt(cursor.getColumnIndex("user_prefs"));
                if((prefs & 0x40) != 0)
                    return 1;
                if((prefs & 0x80) != 0)
                    return 2;
            }
            catch(Exception e) { }
        return 0;
    }

    public static int getPageViewPortrait(Cursor cursor)
    {
        if(cursor != null)
            try
            {
                int prefs = cursor.getInt(cursor.getColumnIndex("user_prefs"));
                if((prefs & 0x400) != 0)
                    return 1;
                if((prefs & 0x800) != 0)
                    return 2;
            }
            catch(Exception e) { }
        return 0;
    }

    /**
     * Decodes the bytes up to the last zero byte (or all bytes if there is
     * none) as UTF-8; returns "" for no bytes or a decoding failure.
     */
    public static String getPositionString(byte[] bytes)
    {
        String positionString = null;
        if(bytes != null && bytes.length > 0)
        {
            // Scans backward from the end, so the first zero found is the last one. For example,
            // {0x41, 0x42, 0, 0x43} stops at index 2 and decodes "AB", dropping the byte after the
            // zero.
            int last = -1;
            int i = bytes.length - 1;
            do
            {
                if(i < 0)
                    break;
                if(bytes[i] == 0)
                {
                    last = i;
                    break;
                }
                i--;
            } while(true);
            // With no zero byte the whole array is decoded, while a zero at index 0 gives a
            // zero-length string.
            if(last < 0)
                last = bytes.length;
            try
            {
                positionString = new String(bytes, 0, last, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                positionString = null;
            }
        }
        if(positionString == null)
            positionString = "";
        return positionString;
    }

    /**
     * Returns the TYPE constant for a listed column, or null for a null or unlisted name.
     */
    public static Enum getType(String columnName)
    {
        if(columnName != null && BooksDbPVContentDescriptor$Columns.columnTypes.containsKey(columnName))
            return (Enum)BooksDbPVContentDescriptor$Columns.columnTypes.get(columnName);
        else
            return null;
    }

    /**
     * True only when the exact name com.draratro.tablet.dual appears among the system shared
     * libraries. A null list, a null context or a null entry ends the check with false.
     */
    public static boolean isS2Device(Context context)
    {
        boolean flag = false;
        try
        {
            String libs[] = context.getPackageManager().getSystemSharedLibraryNames();
            if(libs == null)
                return flag;
            for(String lib : libs)
            {
                if(lib.equals("com.draratro.tablet.dual"))
                {
                    flag = true;
                    break;
                }
            }

        }
        catch(NullPointerException e) { }
        return flag;
    }

    /**
     * Defaults apply unless the row's modified column holds a positive value; a zero, negative or
     * unreadable value, or a null cursor, keeps the default.
     */
    public static boolean useDefaultPageSettings(Cursor cursor)
    {
        boolean useDefault = true;
        if(cursor != null)
            try
            {
                long lastModified = cursor.getLong(cursor.getColumnIndex("modified"));
                if(0L < lastModified)
                    useDefault = false;
            }
            catch(Exception e) { }
        return useDefault;
    }

    /**
     * For each bit pair, the setting already in oldPrefs replaces the one in newPrefs, and
     * newPrefs keeps its own bits for a pair only when oldPrefs has neither; bits outside the four
     * pairs always come from newPrefs. For example, old 0x40 with new 0x90 gives 0x50: 0x80 is
     * cleared, 0x40 is set and 0x10 is kept.
     */
    public static int addNewUserPrefs(int oldPrefs, int newPrefs)
    {
        if((oldPrefs & 0x40) != 0)
        {
            newPrefs &= ~0x80;
            newPrefs |= 0x40;
        } else
        if((oldPrefs & 0x80) != 0)
        {
            newPrefs &= ~0x40;
            newPrefs |= 0x80;
        }
        if((oldPrefs & 0x400) != 0)
        {
            newPrefs &= ~0x800;
            newPrefs |= 0x400;
        } else
        if((oldPrefs & 0x800) != 0)
        {
            newPrefs &= ~0x400;
            newPrefs |= 0x800;
        }
        if((oldPrefs & 0x10) != 0)
        {
            newPrefs &= ~0x20;
            newPrefs |= 0x10;
        } else
        if((oldPrefs & 0x20) != 0)
        {
            newPrefs &= ~0x10;
            newPrefs |= 0x20;
        }
        // Unlike the other pairs, 0x200 is checked before 0x100, so an old value with both
        // page-shift bits set yields 0x200 in the result.
        if((oldPrefs & 0x200) != 0)
        {
            newPrefs &= ~0x100;
            newPrefs |= 0x200;
        } else
        if((oldPrefs & 0x100) != 0)
        {
            newPrefs &= ~0x200;
            newPrefs |= 0x100;
        }
        return newPrefs;
    }
}
