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

/**
 * Exposes the reader settings as a single-row cursor built from ConfigPreferences,
 * NetworkPreferences and ReaderServiceBridge, and writes updates back to ConfigPreferences.
 */
public class SettingsContentProvider extends SonyBaseContentProvider
{

    public SettingsContentProvider()
    {
    }

    @Override
    public int delete(Uri uri, String s, String as[])
    {
        // No rows are ever deleted here; the result is always 0.
        super.delete(uri, s, as);
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues)
    {
        // Nothing is stored by insert; the result is always null.
        super.insert(uri, contentvalues);
        return null;
    }

    @Override
    public boolean onCreate()
    {
        LogAdapter.verbose("SettingsContentProvider", "onCreate()");
        return true;
    }

    @Override
    public void shutdown()
    {
    }

    /**
     * The uri, selection, arguments and sort order go only to super and do not change the result,
     * which is always exactly one row.
     */
    @Override
    public Cursor query(Uri uri, String ps[], String s, String args[], String s1)
    {
        super.query(uri, ps, s, args, s1);
        String maycolumns[] = null;
        // A null or empty projection selects every column in COLUMN_NAMES.
        if(ps != null && ps.length > 0)
        {
            maycolumns = ps;
        } else
        {
            maycolumns = SettingsContentDescriptor$Columns.COLUMN_NAMES;
        }
        MatrixCursor matrixcursor = new MatrixCursor(maycolumns);
        ArrayList arraylist = new ArrayList();
        // Each column should add exactly one value so the row stays aligned with maycolumns when
        // passed to addRow.
        for(int i = 0; i < maycolumns.length; i++)
        {
            Enum type = SettingsContentDescriptor$Util.getType(maycolumns[i]);
            if(SettingsContentDescriptor$Columns$TYPE.TEXT.equals(type))
            {
                String s2;
                // The second argument is the value returned while the preference has never been
                // set.
                if("PageStyle".equals(maycolumns[i]))
                    s2 = ConfigPreferences.getInstance().getStringValue(maycolumns[i], "Day");
                else if("PageTransition".equals(maycolumns[i]))
                    s2 = ConfigPreferences.getInstance().getStringValue(maycolumns[i], "PagePeel");
                else if("ReadingScreenOrientation".equals(maycolumns[i]))
                    s2 = ConfigPreferences.getInstance().getStringValue(maycolumns[i], "Auto");
                else if("isFirstPictorialLaunch".equals(maycolumns[i]))
                    s2 = ConfigPreferences.getInstance().getStringValue(maycolumns[i], "true");
                else if("justification".equals(maycolumns[i]))
                    s2 = ConfigPreferences.getInstance().getStringValue(maycolumns[i], "Default");
                else if("extraval".equals(maycolumns[i]))
                    s2 = NetworkPreferences.getInstance().getExtraValue();
                else if("auto_brightness".equals(maycolumns[i]))
                    s2 = ConfigPreferences.getInstance().getStringValue(maycolumns[i], "true");
                else if("PageTurnup".equals(maycolumns[i]))
                    s2 = ConfigPreferences.getInstance().getStringValue(maycolumns[i], "automatic");
                else if("userid".equals(maycolumns[i]))
                {
                    // userid and username come from the native side, not from preferences, and
                    // cannot be changed through update.
                    s2 = String.valueOf(ReaderServiceBridge.nativeGetUid());
                    Log.i("SettingsContentProvider", (new StringBuilder()).append("query returning: ").append(maycolumns[i]).append("=\"").append(s2).append("\"").toString());
                } else
                if("username".equals(maycolumns[i]))
                {
                    // substring(10) drops exactly the 10 characters of "pwuidname:".
                    s2 = ReaderServiceBridge.nativeGetPwName(ReaderServiceBridge.nativeGetUid());
                    // strip the "pwuidname:" prefix returned by the native side
                    if(s2.startsWith("pwuidname:"))
                        s2 = s2.substring(10);
                    Log.i("SettingsContentProvider", (new StringBuilder()).append("query returning: ").append(maycolumns[i]).append("=\"").append(s2).append("\"").toString());
                } else
                {
                    // Columns without a fixed default use the getter without a fallback and log
                    // this warning on every query.
                    Log.w("SettingsContentProvider", (new StringBuilder()).append(maycolumns[i]).append(": default value is not ready").toString());
                    s2 = ConfigPreferences.getInstance().getStringValue(maycolumns[i]);
                }
                arraylist.add(s2);
            } else
            if(SettingsContentDescriptor$Columns$TYPE.INTEGER.equals(type))
                arraylist.add(Integer.valueOf(ConfigPreferences.getInstance().getIntValue(maycolumns[i])));
            else
                Log.e("SettingsContentProvider", (new StringBuilder()).append("recv unknown data:").append(maycolumns[i]).toString());
        }

        // The single row holds the values in the same order as maycolumns.
        matrixcursor.addRow(arraylist.toArray());
        return matrixcursor;
    }

    /**
     * Only keys listed in COLUMN_NAMES are read; other keys, the uri and the selection do not
     * affect what is stored. Returns 1 if at least one value was stored and 0 otherwise, not a
     * count of columns.
     */
    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String as[])
    {
        super.update(uri, contentvalues, s, as);
        int flag = 0;
        if(contentvalues != null)
        {
            for(int i = 0; i < SettingsContentDescriptor$Columns.COLUMN_NAMES.length; i++)
            {
                Enum type = SettingsContentDescriptor$Util.getType(SettingsContentDescriptor$Columns.COLUMN_NAMES[i]);
                if(SettingsContentDescriptor$Columns$TYPE.TEXT.equals(type))
                {
                    String s2 = contentvalues.getAsString(SettingsContentDescriptor$Columns.COLUMN_NAMES[i]);
                    // A null here means the key is absent or has a null value, so that preference
                    // is left unchanged.
                    if(s2 != null)
                    {
                        String s3 = SettingsContentDescriptor$Columns.COLUMN_NAMES[i];
                        ConfigPreferences.getInstance().setStringValue(s3, s2);
                        flag = 1;
                    }
                } else
                if(SettingsContentDescriptor$Columns$TYPE.INTEGER.equals(type))
                {
                    Integer integer = contentvalues.getAsInteger(SettingsContentDescriptor$Columns.COLUMN_NAMES[i]);
                    if(integer != null)
                    {
                        String s1 = SettingsContentDescriptor$Columns.COLUMN_NAMES[i];
                        ConfigPreferences.getInstance().setIntValue(s1, integer.intValue());
                        flag = 1;
                    }
                }
            }

        }
        return flag;
    }
}
