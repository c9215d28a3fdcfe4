/*
 * Action numbers that SettingsContentDescriptor.getAction turns into intent action strings.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public class SettingsContentDescriptor$Action
{

    public static final int STORE = 1;
    public static final int TUTORIAL = 2;
    public static final int FACEBOOK = 3;
    public static final int BOOKINFO = 4;
}
