/*
 * Builds the Activations settings page. It lists activation IDs and offers activate and deactivate
 * buttons. onCreateView wires the buttons and calls refreshActivations, which rebuilds the list
 * from OnDemandActivationHandler's static count and ID list. A click locks the screen orientation
 * and starts the request through the handler. onDemandActivationResult refreshes the list on the
 * UI thread after a success and unlocks the orientation either way. Because the instance is
 * retained, one handler outlives activity recreation: attach and detach swap its context, and save
 * and resume toggle its save flag and replay deferred dialogs.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.DimenRes;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler$OnDemandActivationListener;
import com.draratro.drbd.mobile.reader.librarycode.util.OrientationUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;

public class ActivationsFragment extends GlobalSettingsBaseFragment implements
    View.OnClickListener, OnDemandActivationHandler$OnDemandActivationListener
{
  private static final String tag = ActivationsFragment.class.getSimpleName();
  /**
   * Created once in onActivityCreated; until then, clicks on the buttons do nothing.
   */
  private OnDemandActivationHandler activationHandler = null;
  private Button activateButton;
  private Button deactivateButton;
  private LinearLayout activationsList;
  private TextView headerView;
  /**
   * Full-width, wrap-height parameters shared by every row that refreshActivations adds.
   */
  private ViewGroup.LayoutParams itemLayoutParams;

  public ActivationsFragment()
  {
    super(StringIds.activations_title);
  }

  /**
   * Needs activateButton and deactivateButton from onCreateView. It picks one of two layouts from
   * the activation count: any count above zero lists the IDs, and zero shows a single italic
   * "none" row.
   */
  final void refreshActivations()
  {
    int numberOfActivations = OnDemandActivationHandler.getNumberOfActivations();
    boolean activated = numberOfActivations > 0;

    if (activated)
    {
      // Relabel the activate button as activate another.
      activateButton.setText(StringIds.activate_another_device);

      if (headerView != null)
      {
        headerView.setVisibility(View.VISIBLE);
      }

      // Add the deactivate button.
      deactivateButton.setVisibility(View.VISIBLE);

      // add in the list of activation ids
      if (activationsList != null)
      {
        // start clean.
        activationsList.removeAllViews();
        // Each ID becomes one TextView row, in the order the list is returned.
        ArrayList<String> activationIds = OnDemandActivationHandler.getActivatedIds();
        // add each id in the row
        for (String activationId : activationIds)
        {
          TextView textView = new TextView(getSherlockActivity());
          textView.setLayoutParams(itemLayoutParams);
          textView.setGravity(Gravity.LEFT);
          textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSherlockActivity()
              .getResources().getDimension(DimenRes.list_item_text_size));
          textView.setText(activationId);
          activationsList.addView(textView);
        }
      }

      // Set a restriction on the activation of devices
      if (numberOfActivations >= 10)
      {
        activateButton.setEnabled(false);
      }

    }
    else
    {
      activateButton.setText(StringIds.activate_device);
      activateButton.setEnabled(true);

      if (headerView != null)
      {
        headerView.setVisibility(View.GONE);
      }

      // remove the deactivate button.
      deactivateButton.setVisibility(View.GONE);

      // We shall add a none line.
      if (activationsList != null)
      {
        // start clean.
        activationsList.removeAllViews();
        // add the 'none' line
        TextView textView = new TextView(getSherlockActivity());
        textView.setLayoutParams(itemLayoutParams);
        textView.setGravity(Gravity.LEFT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSherlockActivity()
            .getResources().getDimension(DimenRes.list_item_text_size));
        textView.setText(StringIds.no_activations);
        textView.setTypeface(null, Typeface.ITALIC);
        activationsList.addView(textView);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    LogAdapter.debug(tag, "onActivityCreated");
    super.onActivityCreated(savedInstanceState);
    // onActivityCreated runs again after each recreation of a retained fragment; the check keeps
    // the first handler and any request it is running.
    if (activationHandler == null)
    {
      activationHandler = new OnDemandActivationHandler(getSherlockActivity(),
          this);
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    LogAdapter.debug(tag, "onAttach: activity: " + activity.toString());
    super.onAttach(activity);
    // The handler is still null on first attach; on later attaches it gets the new activity.
    if (activationHandler != null)
    {
      activationHandler.setContext(getSherlockActivity());
    }
  }

  @Override
  public void onClick(View v)
  {
    if (activationHandler != null)
    {
      if (v.getId() == ViewIds.activate_button)
      {
        // Keeps the screen orientation fixed while the request runs; onDemandActivationResult
        // unlocks it.
        OrientationUtil.lockOrientation(getSherlockActivity());
        activationHandler.activateUser(true);
      }
      else if (v.getId() == ViewIds.deactivate_button)
      {
        OrientationUtil.lockOrientation(getSherlockActivity());
        activationHandler.deactivateUser();
      }

    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    LogAdapter.debug(tag, "onCreate()");
    super.onCreate(savedInstanceState);
    // Keeps this instance, and its handler, when the activity is recreated, for example on
    // rotation.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View layout = null;
    if (container != null)
    {
      layout = inflater.inflate(LayoutIds.activations_fragment, null);

      // hook in the activate and deactivate buttons
      activateButton = (Button) layout.findViewById(ViewIds.activate_button);
      deactivateButton = (Button) layout.findViewById(ViewIds.deactivate_button);
      // If either button is missing from the layout, nothing else is wired and the list is not
      // built.
      if ((activateButton != null) && (deactivateButton != null))
      {
        activateButton.setOnClickListener(this);
        deactivateButton.setOnClickListener(this);

        // get the members needed in refresh
        activationsList = (LinearLayout) layout.findViewById(ViewIds.activations_list);
        headerView = (TextView) layout.findViewById(ViewIds.activations_header);
        itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView view = (TextView) layout.findViewById(ViewIds.activation_limit_text);
        // Formatted with the same 10 that refreshActivations uses as its limit.
        String str = getString(StringIds.activation_limit_format,
            10);
        if (view != null)
        {
          view.setText(str);
        }

        refreshActivations();

      }
    }

    return layout;
  }

  @Override
  public void onDemandActivationResult(boolean result)
  {
    if (result)
    {
      // runOnUiThread lets the result come from any thread while the views are still changed on
      // the UI thread.
      getSherlockActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          refreshActivations();
        }
      });
    }
    // Unlocked whether the request succeeded or failed, so a failure does not leave the
    // orientation locked.
    OrientationUtil.unlockOrientation(getSherlockActivity());

  }

  @Override
  public void onDestroy()
  {
    LogAdapter.debug(tag, "onDestroy");
    super.onDestroy();
  }

  @Override
  public void onDetach()
  {
    LogAdapter.debug(tag, "onDetach");
    super.onDetach();
    if (activationHandler != null)
    {
      // Drops the activity reference while no activity is attached.
      activationHandler.setContext(null);
    }
  }

  @Override
  public void onPause()
  {
    LogAdapter.debug(tag, "onPause()");
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    LogAdapter.debug(tag, "onResume() ");
    if (activationHandler != null)
    {
      // Clears the saved-state flag first, so dialogs held back after onSaveInstanceState can be
      // shown now.
      activationHandler.setSaveInstance(false);
      activationHandler.processDeferredDialogs();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (activationHandler != null)
    {
      // After state is saved, fragment transactions are not allowed; the flag lets the handler
      // defer its dialogs until onResume.
      activationHandler.setSaveInstance(true);
    }
  }
}
