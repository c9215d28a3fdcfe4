/*
 * Builds the sign-out confirmation alert used through DialogBuilderFragment. Confirm dismisses the
 * dialog and starts a SIGN_OUT deauthorization, passing the stored fragment both as the callback
 * and as the source of the activity. Cancel only dismisses the dialog.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.DeauthorizationType;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;

class SignOutFragment$3
    implements DialogBuilderFragment.DialogBuilder
{
    /**
     * Read only when confirm is pressed, so it must be non-null by then, because both the callback
     * and the activity come from it.
     */
    SignOutFragment fragment;

    public Dialog createDialog(Context context, Bundle extras)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(StringIds.sign_out_dialog_title);
        builder.setMessage(StringIds.sign_out_dialog_message);
        builder.setPositiveButton(StringIds.confirm_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                EntitlementManager.getInstance().startDeauthorization(fragment,
                        DeauthorizationType.SIGN_OUT, fragment.getSherlockActivity());
            }
        });
        builder.setNegativeButton(StringIds.cancel_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
