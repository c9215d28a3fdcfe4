/*
 * Exposes reader settings through a content provider. Its query builds a single row on demand from
 * ConfigPreferences, NetworkPreferences and native user calls. Its update writes supplied values
 * back to ConfigPreferences. Both walk column names and type each one with
 * SettingsContentDescriptor$Util.getType, handling TEXT and INTEGER columns differently. Insert
 * and delete do nothing beyond the base-class call, and getType gives no MIME type. Nothing is
 * cached: the preference singletons are fetched on every call.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.draratro.drbd.mobile.reader.librarycode.common.SonyBaseContentProvider;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;

import java.util.ArrayList;

public class SettingsContentProvider extends SonyBaseContentProvider
{

    public SettingsContentProvider()
    {
    }

    @Override
    public int delete(Uri uri, String selection, String selectionArgs[])
    {
        // The base call's result is ignored, and this provider always reports 0 rows deleted.
        super.delete(uri, selection, selectionArgs);
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        super.insert(uri, values);
        return null;
    }

    @Override
    public boolean onCreate()
    {
        LogAdapter.verbose("SettingsContentProvider", "onCreate()");
        // Nothing is loaded here, so creation always succeeds; preferences and native values are
        // read on each query instead.
        return true;
    }

    @Override
    public void shutdown()
    {
    }

    @Override
    public Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder)
    {
        // The base class's cursor is discarded, and the result is built below.
        super.query(uri, projection, selection, selectionArgs, sortOrder);
        String columns[] = null;
        // A null or empty projection selects every column in
        // SettingsContentDescriptor$Columns.COLUMN_NAMES, so a caller that names no columns gets
        // the full settings row.
        if(projection != null && projection.length > 0)
        {
            columns = projection;
        } else
        {
            columns = SettingsContentDescriptor$Columns.COLUMN_NAMES;
        }
        // Built over the chosen column names; it receives its only row after the loop.
        MatrixCursor cursor = new MatrixCursor(columns);
        ArrayList row = new ArrayList();
        // Each column should add exactly one value so the row stays aligned with columns when
        // passed to addRow.
        for(int i = 0; i < columns.length; i++)
        {
            // getType decides how each value is read: TEXT columns become strings, INTEGER columns
            // come from getIntValue, and any other type only logs an error.
            Enum type = SettingsContentDescriptor$Util.getType(columns[i]);
            if(SettingsContentDescriptor$Columns$TYPE.TEXT.equals(type))
            {
                String value;
                // These named TEXT columns pass a column-specific second argument to
                // getStringValue, for example "Day" for PageStyle and "PagePeel" for
                // PageTransition. The extraval, userid and username columns are not read from
                // ConfigPreferences at all.
                if("PageStyle".equals(columns[i]))
                    value = ConfigPreferences.getInstance().getStringValue(columns[i], "Day");
                else if("PageTransition".equals(columns[i]))
                    value = ConfigPreferences.getInstance().getStringValue(columns[i], "PagePeel");
                else if("ReadingScreenOrientation".equals(columns[i]))
                    value = ConfigPreferences.getInstance().getStringValue(columns[i], "Auto");
                else if("isFirstPictorialLaunch".equals(columns[i]))
                    value = ConfigPreferences.getInstance().getStringValue(columns[i], "true");
                else if("justification".equals(columns[i]))
                    value = ConfigPreferences.getInstance().getStringValue(columns[i], "Default");
                else if("extraval".equals(columns[i]))
                    value = NetworkPreferences.getInstance().getExtraValue();
                else if("auto_brightness".equals(columns[i]))
                    value = ConfigPreferences.getInstance().getStringValue(columns[i], "true");
                else if("PageTurnup".equals(columns[i]))
                    value = ConfigPreferences.getInstance().getStringValue(columns[i], "automatic");
                else if("userid".equals(columns[i]))
                {
                    // The uid comes from the native bridge and is turned into its decimal string,
                    // so 1000 becomes "1000".
                    value = String.valueOf(ReaderServiceBridge.nativeGetUid());
                    Log.i("SettingsContentProvider", (new StringBuilder()).append("query returning: ").append(columns[i]).append("=\"").append(value).append("\"").toString());
                } else
                if("username".equals(columns[i]))
                {
                    // The name is looked up for the same native uid; with the 10-character prefix
                    // removed below, "pwuidname:reader" becomes "reader".
                    value = ReaderServiceBridge.nativeGetPwName(ReaderServiceBridge.nativeGetUid());
                    // strip the "pwuidname:" prefix returned by the native side
                    if(value.startsWith("pwuidname:"))
                        value = value.substring(10);
                    Log.i("SettingsContentProvider", (new StringBuilder()).append("query returning: ").append(columns[i]).append("=\"").append(value).append("\"").toString());
                } else
                {
                    Log.w("SettingsContentProvider", (new StringBuilder()).append(columns[i]).append(": default value is not ready").toString());
                    // Any other TEXT column uses the one-argument getStringValue, after a warning
                    // that no default is defined for it.
                    value = ConfigPreferences.getInstance().getStringValue(columns[i]);
                }
                row.add(value);
            } else
            if(SettingsContentDescriptor$Columns$TYPE.INTEGER.equals(type))
                row.add(Integer.valueOf(ConfigPreferences.getInstance().getIntValue(columns[i])));
            else
                Log.e("SettingsContentProvider", (new StringBuilder()).append("recv unknown data:").append(columns[i]).toString());
        }

        // The single row holds the values in the same order as columns.
        cursor.addRow(row.toArray());
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String selectionArgs[])
    {
        super.update(uri, values, selection, selectionArgs);
        int stored = 0;
        if(values != null)
        {
            // Iterates the descriptor's column list rather than the keys in values, so keys not in
            // COLUMN_NAMES are ignored and each known column is written at most once.
            for(int i = 0; i < SettingsContentDescriptor$Columns.COLUMN_NAMES.length; i++)
            {
                Enum type = SettingsContentDescriptor$Util.getType(SettingsContentDescriptor$Columns.COLUMN_NAMES[i]);
                if(SettingsContentDescriptor$Columns$TYPE.TEXT.equals(type))
                {
                    // ContentValues.getAsString yields null when the key is absent, so only
                    // columns present in values are stored.
                    String value = values.getAsString(SettingsContentDescriptor$Columns.COLUMN_NAMES[i]);
                    if(value != null)
                    {
                        String key = SettingsContentDescriptor$Columns.COLUMN_NAMES[i];
                        ConfigPreferences.getInstance().setStringValue(key, value);
                        stored = 1;
                    }
                } else
                if(SettingsContentDescriptor$Columns$TYPE.INTEGER.equals(type))
                {
                    // getAsInteger yields null when the key is absent or its value cannot be
                    // converted to an integer, and such columns are skipped.
                    Integer value = values.getAsInteger(SettingsContentDescriptor$Columns.COLUMN_NAMES[i]);
                    if(value != null)
                    {
                        String key = SettingsContentDescriptor$Columns.COLUMN_NAMES[i];
                        ConfigPreferences.getInstance().setIntValue(key, value.intValue());
                        stored = 1;
                    }
                }
            }

        }
        // Returns 1 if at least one column was written and 0 otherwise, not a count: updating
        // three columns still returns 1, and null values gives 0.
        return stored;
    }
}
