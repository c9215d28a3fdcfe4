/*
 * Receives the messages that ExtraStorageEventService posts, each holding a copied storage
 * broadcast Intent in obj. It forwards the Intent's action and data path to
 * ExtraStorageEventService.handleStorageEvent on the looper given at construction.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ExtraStorageEventService$ExtraStorageEventHandler
	extends Handler
{

    final ExtraStorageEventService service;

    public ExtraStorageEventService$ExtraStorageEventHandler(
      ExtraStorageEventService service, Looper looper)
    {
        super(looper);

        this.service = service;
    }

    @Override
    public void handleMessage(Message message)
    {
        Intent extStorageEvent = (Intent) message.obj;
        String action = extStorageEvent.getAction();
        Uri externalPartitionUri = extStorageEvent.getData();
        // Events without a data URI are dropped, because the storage path is needed to tell which
        // volume changed.
        if(externalPartitionUri != null)
        {
            String p = externalPartitionUri.getPath();
            ExtraStorageEventService.handleStorageEvent(service, action, p);
        }
    }
}
