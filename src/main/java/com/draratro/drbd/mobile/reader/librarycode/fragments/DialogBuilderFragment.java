/*
 * Shows a retained dialog fragment whose Dialog is built by a DialogBuilder callback. newInstance
 * stores the builder, the touch-outside flag and the optional cancel and dismiss listeners in
 * plain fields, not in an arguments Bundle. They survive rotation only because the instance is
 * retained; a fragment created through the public constructor has no builder, and onCreateDialog
 * then returns null. Cancel and dismiss events are forwarded to the listeners together with the
 * current activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DialogBuilderFragment extends SherlockDialogFragment
{
  public interface DialogBuilder
  {
    public Dialog createDialog(Context context, Bundle savedInstanceState);
  }

  public interface OnCancelFragmentDialog
  {
    public void onCancelled(Context parent, DialogInterface dialogInterface);
  }

  public interface OnDismissFragmentDialog
  {
    public void onDismissed(Context parent, DialogInterface dialogInterface);
  }

  private DialogBuilder dialogBuilder;
  private OnCancelFragmentDialog cancelListener;
  private OnDismissFragmentDialog dismissListener;
  private boolean cancelOnTouchOutside;

  public DialogBuilderFragment()
  {
    super();
    setRetainInstance(true);
    setShowsDialog(true);
  }

  /**
   * Default form: touching outside cancels the dialog, and there are no cancel or dismiss
   * listeners.
   */
  public static DialogBuilderFragment newInstance(DialogBuilder builder)
  {
    return newInstance(builder, true, null, null);
  }

  /**
   * Fields are set directly after construction, so they are in place before the framework calls
   * onCreateDialog.
   */
  public static DialogBuilderFragment newInstance(DialogBuilder builder,
      boolean cancelOnTouchOutside, OnCancelFragmentDialog cancel,
      OnDismissFragmentDialog dismiss)
  {
    DialogBuilderFragment dialog = new DialogBuilderFragment();

    dialog.dialogBuilder = builder;
    dialog.cancelOnTouchOutside = cancelOnTouchOutside;
    dialog.cancelListener = cancel;
    dialog.dismissListener = dismiss;

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    // The base class handles the cancel first; the listener is then called with the activity and
    // the cancelled dialog.
    super.onCancel(dialog);
    if (cancelListener != null)
    {
      cancelListener.onCancelled(getSherlockActivity(), dialog);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Returns null when the builder is missing or builds no dialog; the touch-outside flag is
    // applied only to a real dialog.
    if (dialogBuilder != null)
    {
      Dialog dialog = dialogBuilder.createDialog(getSherlockActivity(),
          savedInstanceState);
      if (dialog != null)
      {
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
      }
    }
    return null;
  }

  @Override
  public void onDestroyView()
  {
    if (getDialog() != null && getRetainInstance())
    {
      // keep the retained dialog from being dismissed when the view is destroyed
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    // The base class handles the dismiss before the listener is told.
    super.onDismiss(dialog);
    if (dismissListener != null)
    {
      dismissListener.onDismissed(getSherlockActivity(), dialog);
    }
  }
}
