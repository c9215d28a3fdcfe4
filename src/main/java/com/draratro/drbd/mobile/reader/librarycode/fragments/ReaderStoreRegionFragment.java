/*
 * Shows the user's current store region and offers two actions: changing the region and opening a
 * help page. onCreateView inflates the layout, underlines the contact text, fills the region text
 * and wires both click handlers. The settings button disables the action bar's home button and
 * starts a dialog activity with request code 36. onActivityResult for that code refreshes the text
 * and turns home back on. onPause and onResume switch both controls' clickability off and on.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.RegionSettingsDialogActivity;
import com.draratro.drbd.mobile.reader.librarycode.util.ExternalBrowserLauncher;
import com.draratro.drbd.reader.android.region.CountryEntry;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class ReaderStoreRegionFragment extends GlobalSettingsBaseFragment
{

    private final static String logTag = "ReaderStoreRegionFragment";

    /**
     * View references are assigned only in onCreateView, and only when a container is supplied;
     * otherwise they stay null.
     */
    private Button regionSettingsButton = null;
    private TextView contactUsText = null;

    private TextView regionText;

    public ReaderStoreRegionFragment()
    {
        super(StringIds.reader_store_region_title);
    }

    /**
     * This method is called when startActivityForResult() for RegionSettingsDialogActivity returns.
     * This method refreshes the display to reflect current Reader Store Region setting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        LogAdapter.debug(logTag, "**********   onActivityResult   **********");

        // Request code 36 pairs with the startActivityForResult call in the button listener. The
        // result code is ignored, so the text is refreshed whether or not the user changed
        // anything.
        switch (requestCode)
        {
        case 36:
        {
            updateRegionText();
            // Restores the home button that the settings click disabled while the dialog activity
            // was open.
            getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);

            break;
        }

        default:
        {
            LogAdapter.warning(logTag, "onActivityResult():: Unhandled requestCode: " + requestCode);
            break;
        }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = null;

        // With no container the method returns null and none of the views or listeners are set up.
        if (container != null)
        {
            // Inflating with a null parent means the layout root's own layout parameters are not
            // applied.
            view = inflater.inflate(LayoutIds.reader_store_region_fragment, null);

            regionText = (TextView) view.findViewById(ViewIds.region_text);
            regionSettingsButton = (Button) view.findViewById(ViewIds.region_settings_button);

            contactUsText = (TextView) view.findViewById(ViewIds.contact_us_text);

            // contact us acts as a link, so underline it
            String contactUsStr = (String) contactUsText.getText();
            SpannableString spanStr = new SpannableString(contactUsStr);
            // The underline span covers the whole text, from 0 to its length.
            spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
            contactUsText.setText(spanStr);

            // The region text can only be filled after regionText and contactUsText have been
            // looked up, because updateRegionText writes to both.
            updateRegionText();

            regionSettingsButton.setOnClickListener(new android.view.View.OnClickListener()
            {

                public void onClick(View v)
                {
                    LogAdapter.debug(logTag, "launchRegionSettings");
                    getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(false);
                    Intent intent =
                            new Intent(getSherlockActivity(), RegionSettingsDialogActivity.class);
                    startActivityForResult(intent, 36);

                }
            });

            contactUsText.setOnClickListener(new android.view.View.OnClickListener()
            {

                public void onClick(View v)
                {
                    LogAdapter.debug(logTag, "Contact Us button clicked");
                    // The help address is read from region settings at click time, so it follows
                    // the region that is current when the user taps.
                    String address =
                            RegionSettings2.getInstance().getSetting("help");
                    ExternalBrowserLauncher.launchBrowser(getActivity(), address);
                }
            });
        }
        return view;

    }

    public void onPause()
    {
        LogAdapter.verbose(logTag, "ReaderStoreRegionFragment: onPause()");

        // Clicks are blocked while paused and turned back on in onResume.
        regionSettingsButton.setClickable(false);
        contactUsText.setClickable(false);

        super.onPause();
    }

    public void onResume()
    {
        LogAdapter.verbose(logTag, "ReaderStoreRegionFragment: onResume()");

        regionSettingsButton.setClickable(true);
        contactUsText.setClickable(true);

        super.onResume();
    }

    /**
     * Builds a two-part message. The first part formats the region's display name; a region code
     * with no CountryEntry is shown as the raw code. The second part depends on whether any region
     * is set: with no region, the no-region message is appended and the contact link is hidden.
     */
    private void updateRegionText()
    {
        RegionSettings2 regionSettings = RegionSettings2.getInstance();
        Context context = getSherlockActivity();

        String regionCode = regionSettings.getRegionCodeFromPreferences(context);

        CountryEntry entry = regionSettings.getCountryEntry(context, regionCode);

        String regionName = (entry != null) ? entry.getName() : regionCode;

        // A newline is appended to the name inside the format argument, so the appended
        // explanation starts on its own line.
        String message = context.getString(StringIds.current_region_format, regionName + "\n");

        if (RegionSettings2.getInstance().isNoRegion(context))
        {
            message = message + context.getString(StringIds.no_region_message);
            contactUsText.setVisibility(View.GONE);
        }
        else
        {
            message = message + context.getString(StringIds.region_change_message);
        }
        regionText.setText(message);
    }
}
