/*
 * Builds a list dialog of collection names with an extra new-collection entry appended. The chosen
 * collection is sent to a Handler as a Message: obj is the Collection, and what is 6 in add mode
 * or 1 otherwise. Call initialize(handler, add) before inflate so the title, handler and mode are
 * in place. Use deflate to dismiss the dialog and isShowing to check whether it is up. With no
 * handler, a pick is only logged.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Collection;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;

public class SelectMoreAddToCollectionDialog extends AlertDialog.Builder {

	private static final String TAG = "SelectMoreAddToCollectionDialog";
	Handler handler;
	
	boolean addMode;
	ArrayList collections;
    private AlertDialog listDialog = null;
    private Context context;
	
	public SelectMoreAddToCollectionDialog(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public void deflate()
	{
        if (listDialog != null)
        {
            listDialog.dismiss();
            listDialog = null;
        }
	}
	
	public void inflate(ArrayList collectionsList)
	{
		LogAdapter.debug(TAG, "inflate");
		// This changes the caller's list: the new-collection entry is appended at its end, so
		// passing the same list twice adds it twice.
		collectionsList.add(new Collection(context.getString(StringIds.newCollectionName))); 
		
        collections = collectionsList;
        // Items are built in list order, so a row index is also a list index; for example, two
        // user collections give three rows, with the new-collection entry at index 2.
        CharSequence []charSequenceItems = new CharSequence[collections.size()];   
        for(int i =0;i <collections.size(); i++) {
            charSequenceItems[i] = ((Collection) collections.get(i)).getName();       
        }
        setItems(charSequenceItems, new ItemClickListener(this));
        // show() creates and displays the dialog; the reference is kept so deflate and isShowing
        // can act on it.
        listDialog = show();
	}
	/**
	 * Sends the chosen collection to the handler.
	 *
	 */
	static class ItemClickListener  implements DialogInterface.OnClickListener {

		final SelectMoreAddToCollectionDialog dialog;

		ItemClickListener(SelectMoreAddToCollectionDialog dialog) {
			this.dialog = dialog;
		}

		public void onClick(DialogInterface di, int i) {	

			LogAdapter.verbose(TAG, "onClick collection: " + ((Collection)dialog.collections.get(i)).getName());

			if( this.dialog.handler != null ) {		 
				LogAdapter.verbose(TAG,"Sending message " + "MESSAGE_DIALOG_RESULT_ADD_TO_COLLECTION");
				Message m = new Message();
				// In add mode a pick is sent with what 6, otherwise with what 1; the receiving
				// Handler tells the two cases apart by this value.
				if (dialog.addMode)
				{
				    m.what = 6;
				}
				else
				{
				    m.what = 1;				    
				}
				m.obj  = dialog.collections.get(i);
				dialog.handler.sendMessage(m);
			}      
		}

	}
	
	/**
	 * Sets only the title and leaves the handler and mode unchanged, so on a fresh builder picks
	 * are logged but not sent.
	 */
	public void initialize()
	{
		LogAdapter.debug(TAG, "initialize");
		setTitle(context.getString(StringIds.selectCollectionTitle));
	}
	public void initialize(Handler handler, boolean add)
	{
		LogAdapter.debug(TAG, "initialize");
		setTitle(context.getString(StringIds.selectCollectionTitle));
		this.handler = handler;
		this.addMode = add;
	}
	
	
	public boolean isShowing()
	{
	    // False before inflate and after deflate, since both leave listDialog null.
	    return ((listDialog != null)&&(listDialog.isShowing()));
	}
	
}
