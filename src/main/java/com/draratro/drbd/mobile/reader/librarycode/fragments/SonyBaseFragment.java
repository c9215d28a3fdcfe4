/*
 * Keeps a typed reference to the host action-bar activity, assigned in onActivityCreated, for
 * subclasses to use after that callback.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SonyBaseFragment extends SherlockFragment
{

    protected SherlockFragmentActivity activity = null;

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activity = getSherlockActivity();
    }

}
