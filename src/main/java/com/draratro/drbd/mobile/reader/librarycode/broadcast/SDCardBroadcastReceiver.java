/*
 * Forwards every received storage broadcast to ExtraStorageEventService by copying the intent,
 * keeping its action and data, and retargeting it with setClass.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SDCardBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    Intent extStorageEvent = new Intent(intent);
	    extStorageEvent.setClass(context, ExtraStorageEventService.class);
	    context.startService(extStorageEvent);
		
	}
}
