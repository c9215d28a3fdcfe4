/*
 * Each showDialog() builds a new dialog around a fresh text field and keeps it in dialog until OK,
 * cancel or hideDialog() ends it. Results reach the caller only as handler messages, never as
 * return values, and a null handler gets nothing. Any action other than 2 gets the create title
 * and sends nothing on cancel.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Asks for the name of a new collection (action 1) or a new name for a collection (action 2). The
 * entered name is posted to the handler as message 7; cancelling a rename posts message 2, which
 * ends the caller's action.
 */
public class ModifyCollectionDialog {

	private static final String TAG = "ModifyCollectionDialog";
	private final Context context;
	private final int action;
	private final Handler handler;
	/**
	 * Null whenever no dialog is open, which isShowing() relies on.
	 */
	private AlertDialog dialog = null;

	public ModifyCollectionDialog(Context context, int action, Handler handler)
	{
		this.context = context;
		this.action = action;
		this.handler = handler;
	}

	/**
	 * The field starts with oldName when one is given, selected so typing replaces it.
	 */
	public void showDialog(String oldName)
	{
		LogAdapter.verbose(TAG, "showDialog() action: " + action + ", oldName: " + oldName);
		final EditText nameField = new EditText(context);
		nameField.setSingleLine(true);
		nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		if (oldName != null) {
			nameField.setText(oldName);
			nameField.selectAll();
		} else {
			nameField.setHint(StringIds.newCollectionName);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(action == 2 ? StringIds.ui_label_my_collection : StringIds.ui_action_create_new_collection);
		builder.setView(nameField);
		builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialog = null;
				if (handler != null) {
					// The text is sent as typed, untrimmed and possibly empty; checking the name
					// is left to the handler.
					Message.obtain(handler, 7, nameField.getText().toString()).sendToTarget();
				}
			}
		});
		builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Routes Cancel through cancel(), so it takes the same path as the back key and
				// reaches the cancel listener.
				dialogInterface.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialog = null;
				// Creating a collection ends quietly on cancel; only a rename tells the caller,
				// with message 2.
				if (action == 2 && handler != null) {
					handler.sendEmptyMessage(2);
				}
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	public boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Closes the dialog without reporting anything.
	 */
	public void hideDialog()
	{
		if (dialog != null) {
			// dismiss() does not run the cancel listener, so no message is posted.
			dialog.dismiss();
			dialog = null;
		}
	}
}
