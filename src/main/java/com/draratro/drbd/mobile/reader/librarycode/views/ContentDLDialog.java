/*
 * Alert dialog asking whether to continue a content download, cancel it or open settings. The
 * constructor inflates the layout and sets it as the dialog content. Then initialize must be
 * called to set the title and make this dialog the click handler of the three buttons. Each button
 * press and the back key report to the listener, if one is set, and then close the dialog.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.util.ContentDLUtil.FilesizeCheckDialogListener;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Filesize check dialog of the content download.
 * 
 */

public class ContentDLDialog extends AlertDialog implements View.OnClickListener {
    private LayoutInflater inflater;
    private Context context;
    private FilesizeCheckDialogListener listener;
    private View view = null;

    public ContentDLDialog(Context context) {
        super(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = inflater.inflate(LayoutIds.contentDlDialog, null);
        LogAdapter.verbose("ContentDLDialog", "View");
        this.setView(view);
        this.context = context;
    }

    /**
     * The buttons have no handlers until this runs. A null listener is allowed, and the buttons
     * then only dismiss the dialog.
     */
    public void initialize(FilesizeCheckDialogListener listener) {
        this.listener = listener;

        setTitle(this.context.getString(StringIds.contentDlDialogTitle));
        setIcon(0);
        Button continueButton = (Button) view.findViewById(ViewIds.continueButton);
        setIcon(null);
        continueButton.setOnClickListener(this);
        Button cancelButton = (Button) view.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(this);
        Button setting = (Button) view.findViewById(ViewIds.settingsButton);
        setting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch calls the listener before dismiss. Clicks from any view other than the three
        // buttons are ignored.
        int id = v.getId();
        if (id == ViewIds.continueButton) {
            if (listener != null) {
                listener.onButtonClickContinue();
            }
            dismiss();
        } else if (id == ViewIds.cancelButton) {
            if (listener != null) {
                listener.onButtonClickCancel();
            }
            dismiss();
        } else if (id == ViewIds.settingsButton) {
            if (listener != null) {
                listener.onButtonClickSettings();
            }
            dismiss();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled as a cancel, and returning true consumes the event so the dialog's
        // default back handling is skipped. Other keys go to AlertDialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null) {
                listener.onButtonClickCancel();
            }
            dismiss();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

}
