/*
 * Opens help for the positive button of the dialog built by LoginActivity$9: it reads the region's
 * "help" setting and launches that URL.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.DialogInterface;

import com.draratro.drbd.reader.android.region.RegionSettings2;

class LoginActivity$9$2
	implements DialogInterface.OnClickListener
{

	/**
	 * The enclosing dialog builder, kept so the click can reach its activity.
	 */
	final LoginActivity$9 builder;

	LoginActivity$9$2(LoginActivity$9 loginactivity$9)
	{
		builder = loginactivity$9;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i)
	{
		String s = RegionSettings2.getInstance().getSetting("help");
		WebStoreActivity.launchUrl(builder.activity, s);
	}
}
