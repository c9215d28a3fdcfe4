/*
 * Builds the General settings page, with a radio pair that turns user data tracking on or off.
 * onCreateView checks the button that matches SessionManager.isUserDataTrackingEnabled. Each click
 * writes the choice back through setUserDataTrackingEnabled2, and the instance is retained across
 * activity recreation.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class GeneralFragment extends GlobalSettingsBaseFragment implements
    View.OnClickListener
{
  private static final String tag = ActivationsFragment.class.getSimpleName();

  public GeneralFragment()
  {
    super(StringIds.general_title);
  }

  @Override
  public void onClick(View v)
  {
    // Only the opt-out button turns tracking off; a click on any other view carrying this
    // listener, here the opt-in button, turns it on.
    if (v.getId() == ViewIds.opt_out_button)
    {
      SessionManager.setUserDataTrackingEnabled2(false);
      LogAdapter.warning(tag, "Opt out selected");
    }
    else
    {
      SessionManager.setUserDataTrackingEnabled2(true);
      LogAdapter.warning(tag, "Opt in selected");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    LogAdapter.debug(tag, "onCreate()");
    super.onCreate(savedInstanceState);
    // Keeps this instance when the activity is recreated.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View layout = null;
    // With no container, no view is built and null is returned.
    if (container != null)
    {
      layout = inflater.inflate(LayoutIds.general_fragment, null);

      // hook in the opt in and opt out buttons
      RadioGroup radioGroup = (RadioGroup) layout.findViewById(ViewIds.tracking_group);
      if (radioGroup != null)
      {
        // Both radio buttons must exist inside the group, since they are used without a null
        // check.
        RadioButton intoButton = (RadioButton) radioGroup
            .findViewById(ViewIds.opt_in_button);
        intoButton.setOnClickListener(this);
        RadioButton outButton = (RadioButton) radioGroup
            .findViewById(ViewIds.opt_out_button);
        outButton.setOnClickListener(this);

        // reflect the current tracking setting
        boolean userTracking = SessionManager.isUserDataTrackingEnabled();
        // Checking one button in a RadioGroup unchecks the other, so exactly one reflects the
        // stored setting.
        if (userTracking)
        {
          intoButton.setChecked(true);
        }
        else
        {
          outButton.setChecked(true);
        }
      }
    }

    return layout;
  }
}
