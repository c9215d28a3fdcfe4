/*
 * Shows a sign-out screen when a session is active and a sign-in screen otherwise. Signing out
 * starts deauthorization with this fragment as the callback. A successful onResult restarts the
 * app with its service right away if the fragment is resumed. If it is paused, the result only
 * sets a pending flag, and onResume then performs the restart. The two booleans are the only state
 * shared between these callbacks.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.draratro.drbd.mobile.reader.librarycode.DeauthorizationType;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;

public class SignOutFragment extends GlobalSettingsBaseFragment implements DeauthorizationCallback
{
    /**
     * Set only when a successful result arrives while paused, and cleared before each restart so
     * the restart happens once.
     */
    private boolean signOutPending = false;
    /**
     * Set true in onPause and false in onResume; onResult reads it to choose between restarting
     * now and deferring.
     */
    private boolean paused = false;

    public SignOutFragment()
    {
        super(StringIds.sign_out_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the object that was passed as the deauthorization callback,
        // along with its flags, across activity recreation.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;

        // The logged-in check runs when the view is created, so the layout reflects the session
        // state at that moment.
        if (container != null)
        {
            if (SessionManager.isLoggedIn())
            {
                view = inflater.inflate(LayoutIds.sign_out_fragment, null);

                Button signOutButton = (Button) view.findViewById(ViewIds.sign_out_button);

                signOutButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        EntitlementManager.getInstance().startDeauthorization(SignOutFragment.this,
                                DeauthorizationType.SIGN_OUT, getSherlockActivity());
                    }

                });
            }
            else
            {
                view = inflater.inflate(LayoutIds.sign_in_fragment, null);

                Button signInButton = (Button) view.findViewById(ViewIds.sign_in_button);

                signInButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        try
                        {
                            // Any failure of the restart is swallowed, and the hosting activity is
                            // finished either way.
                            ReaderApp.getInstance().restartWithService();
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                        getSherlockActivity().finish();
                    }

                });
            }
        }

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

    // Called when sign out has completed
    public void onResult(boolean result)
    {
        // A false result neither restarts nor sets the pending flag.
        if (result == true)
        {
            if (paused == false)
            {
                // this fragment is active so restart now
                signOutPending = false;
                ReaderApp.getInstance().restartWithService();
            }
            else
            {
                // this fragment is inactive so set pending flag
                signOutPending = true;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;

        // if a sign out completed while paused, restart now
        if (signOutPending)
        {
            // The flag is cleared before restarting so that a later onResume does not restart a
            // second time.
            signOutPending = false;
            ReaderApp.getInstance().restartWithService();
        }
    }
}
