/*
 * Click listener for the Cancel button of the sign-in error dialog that LoginActivity$9 builds;
 * the builder is kept as its enclosing instance.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.DialogInterface;

class LoginActivity$9$1
	implements DialogInterface.OnClickListener
{

	final LoginActivity$9 builder;

	LoginActivity$9$1(LoginActivity$9 loginactivity$9)
	{
		builder = loginactivity$9;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i)
	{
		// Cancel only closes the error dialog; the sign-in form stays open for another try.
		dialoginterface.dismiss();
	}
}
