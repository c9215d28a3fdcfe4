/*
 * Builds the alert dialog that LoginActivity shows for a given message, with an alert icon, an
 * empty title and the message text. Help is handled by LoginActivity$9$2, and Cancel by
 * LoginActivity$9$1.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

class LoginActivity$9
	implements DialogBuilderFragment.DialogBuilder
{

	final LoginActivity activity;
	final String message;

	LoginActivity$9(LoginActivity loginactivity, String s)
	{
		activity = loginactivity;
		message = s;
	}

	@Override
	public Dialog createDialog(Context context, Bundle bundle)
	{
		// The dialog is built on the stored activity rather than the context argument, and the
		// bundle is not read.
		return (new AlertDialog.Builder(activity)).setIcon(android.R.drawable.ic_dialog_alert).setTitle("").setMessage(message).setPositiveButton(StringIds.help, new LoginActivity$9$2(this)).setNegativeButton(StringIds.cancel, new LoginActivity$9$1(this)).create();
	}
}
