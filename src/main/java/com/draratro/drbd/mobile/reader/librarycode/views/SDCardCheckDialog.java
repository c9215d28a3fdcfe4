/*
 * An alert dialog that shows an SD card notice using an inflated layout with a single OK button
 * that dismisses it. When mmcIsRemoved is true, the message is replaced with the card-removed
 * string; otherwise the layout's own text stays.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class SDCardCheckDialog extends AlertDialog {
	 static final String tag = SDCardCheckDialog.class.getSimpleName();
	 
	public SDCardCheckDialog(Context context, boolean mmcIsRemoved) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the dialog takes the view through setView.
		View layout = inflater.inflate(LayoutIds.sdCardCheckDialog, null);
		
		setView(layout);
		setTitle(context.getString(StringIds.sdCardCheckTitle));
		
		Button btnOk = (Button) layout.findViewById(ViewIds.okButton);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogAdapter.verbose(tag, "onClick");
				// This listener is attached only to the OK button, so the id check passes on its
				// clicks.
				if (v.getId() == ViewIds.okButton) {
					LogAdapter.verbose(tag, "onClick button");
					dismiss();
				}
			}
		});		

		TextView txtMessage = (TextView) layout.findViewById(ViewIds.messageText);
		if (mmcIsRemoved) {
			String message = context.getString(StringIds.sdCardRemovedMessage);
			txtMessage.setText(message);
		}
	}
}
