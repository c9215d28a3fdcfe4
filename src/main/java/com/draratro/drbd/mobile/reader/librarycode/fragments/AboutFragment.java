/*
 * Builds the About settings page. It shows the version name and the build number from the
 * package's PackageInfo, the device ID from NetworkPreferences, and the activation status. It also
 * shows the last segment of the package name and hides one of two logos depending on whether the
 * store is a partner store. The two version helpers fall back to "" and -1 when the package lookup
 * fails. Each text view is filled only if the layout contains it, but both logo views must be
 * present.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.preferences.NetworkPreferences;

public class AboutFragment extends GlobalSettingsBaseFragment
{

  public AboutFragment()
  {
    super(StringIds.about_title);
  }

  /**
   * Returns -1 when the package cannot be found, so the page then shows "Build Number: -1".
   */
  private final int getVersionCode()
  {
    int rv = -1;
    try
    {
      rv = getActivity()
          .getPackageManager()
          .getPackageInfo(getActivity().getPackageName(),
              PackageManager.GET_META_DATA).versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // ah well
    }
    return rv;
  }

  /**
   * Returns an empty string on failure, so the version line shows just the label and a trailing
   * space.
   */
  private final String getVersionName()
  {
    String rv = "";
    try
    {
      rv = getActivity()
          .getPackageManager()
          .getPackageInfo(getActivity().getPackageName(),
              PackageManager.GET_META_DATA).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // ah well
    }
    return rv;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View layout = null;
    // With no container, no view is inflated and null is returned, so the fragment has no UI.
    if (container != null)
    {
      // Inflated with a null root, so layout parameters on the XML root are not applied against
      // the container.
      layout = inflater.inflate(LayoutIds.about_fragment, null);
      
      // get the application version
      TextView forName;
      forName = (TextView) layout.findViewById(ViewIds.version_text);
      if (forName != null)
      {
        String aboutVersion = getString(StringIds.version_label) + " ";
        forName.setText(aboutVersion + getVersionName());
      }

      // get the build number
      forName = (TextView) layout.findViewById(ViewIds.build_number_text);
      if (forName != null)
      {
        // The leading newline adds a blank line above; for example, a versionCode of 42 shows
        // "\nBuild Number: 42".
        forName.setText("\nBuild Number: " + Integer.toString(getVersionCode()));
      }

      // Get the Device ID
      forName = (TextView) layout.findViewById(ViewIds.device_id_text);
      if (forName != null)
      {
        String id = NetworkPreferences.getInstance().getDeviceID();
        forName.setText(id);
      }

      // Check if device is activated
      forName = (TextView) layout.findViewById(ViewIds.activation_status_text);
      if (forName != null)
      {
        boolean partnerStore = ReaderAppInfo.getReaderStoreInfo().isPartnerStore();
        // For a partner store the status view keeps whatever text the layout gives it.
        if (partnerStore == false){
          String isActivated = (SessionManager.isLoggedIn()) ?
              getString(StringIds.activated_status) :
              getString(StringIds.not_activated_status);
          forName.setText(isActivated);
        }
      }
      
      forName = (TextView)layout.findViewById(ViewIds.application_text);
      if(null != forName)
      {
    	  String packageName = getActivity().getPackageName();
    	  // Keeps the text after the last dot: "com.example.app" gives "app". A name without a dot
    	  // gives -1 + 1 = 0, so the whole name is shown.
    	  String appString = packageName.substring( packageName.lastIndexOf(".") + 1 );
    	  forName.setText("\n" + getString(StringIds.application_label) + ": " + appString);
      }

      // hide the logo not used by this store
      boolean isPartnerStore = ReaderAppInfo.getReaderStoreInfo().isPartnerStore();
      // Exactly one logo stays visible: partner stores hide the default logo, all others hide the
      // alternate one.
      if (isPartnerStore)
      {
        ImageView icLogo = (ImageView) layout.findViewById(ViewIds.default_logo);
        icLogo.setVisibility(View.GONE);
      }
      else
      {
        ImageView icLogo = (ImageView) layout.findViewById(ViewIds.alternate_logo);
        icLogo.setVisibility(View.GONE);
      }
    }
    return layout;
  }
}
