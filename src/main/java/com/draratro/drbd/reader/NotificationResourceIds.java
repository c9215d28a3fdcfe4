/*
 * Re-exports six view ids of the library's R class under the reader package, one constant per id,
 * each with the same name as its R field.
 */
package com.draratro.drbd.reader;

import com.draratro.drbd.mobile.reader.librarycode.R;

/**
 * View ids of the download notification layouts; each constant is the R id of the same name.
 */
public final class NotificationResourceIds {
    public static final int actionButton = R.id.actionButton;
    public static final int hint = R.id.hint;
    public static final int icon = R.id.icon;
    public static final int message = R.id.message;
    public static final int progressBar = R.id.progressBar;
    public static final int title = R.id.title;
}
