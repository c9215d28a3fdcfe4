/*
 * Shows legal text in a TabHost whose tabs each hold a WebView that loads a page built from string
 * resources. On devices that SessionManager reports as neither S1 nor S2, a EULA tab with a page
 * picked by device locale and a license tab are added, and a tab listener keeps the heading in
 * step with the selected tab. On S1 or S2 devices only the license tab is added, the EULA view is
 * hidden and the heading is set once. The selected tab index is saved in onSaveInstanceState and
 * restored in onCreateView.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.ArrayRes;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.EulaActivity;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Arrays;

/**
 * Listens to its own TabHost so the heading text matches the selected tab.
 */
public class LegalFragment extends GlobalSettingsBaseFragment implements TabHost.OnTabChangeListener {

	private WebView eulaWebView = null;
	private WebView licenseWebView = null;
	private TabHost tabHost = null;
	private View rootView = null;

	/**
	 * Passes the legal title string id to the base settings fragment.
	 */
	public LegalFragment() {
		super(StringIds.legalTitle);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogAdapter.verbose("LegalFragment", "onCreateView: " + inflater + ", " + container + ", " + savedInstanceState);
		rootView = inflater.inflate(LayoutIds.legalLayout, null);
		tabHost = (TabHost) rootView.findViewById(ViewIds.tabHost);
		tabHost.setup();

		if (!SessionManager.isS2Device() && !SessionManager.isS1Device()) {
			TabHost.TabSpec eulaTab = tabHost.newTabSpec("eula.tab.tag").setIndicator(getString(StringIds.eulaTabLabel)).setContent(ViewIds.eulaTabContent);
			tabHost.addTab(eulaTab);
			String deviceLocale = EulaActivity.getDeviceLocale();
			String[] eulaLocales = getResources().getStringArray(ArrayRes.eulaLocales);
			// The device locale's index in eulaLocales selects the URL suffix at the same index in
			// eulaUrlSuffixes, so the two arrays must line up; a locale not in the list falls back
			// to index 0.
			int position = Arrays.asList(eulaLocales).indexOf(deviceLocale);
			if (position == -1) {
				position = 0;
			}

			eulaWebView = (WebView) rootView.findViewById(ViewIds.eulaWebView);

			String[] suffixArray = getResources().getStringArray(ArrayRes.eulaUrlSuffixes);
			// The EULA address is base URL + EULA path + locale suffix, while the license address
			// below has no locale suffix.
			String url = getString(StringIds.legalBaseUrl) + getString(StringIds.eulaUrlPath) + suffixArray[position];

			eulaWebView.loadUrl(url);
			LogAdapter.verbose("LegalFragment", "initView: position: " + position + ", eula url: " + url);

			// Add license tab
			TabHost.TabSpec licenseTab = tabHost.newTabSpec("license.tab.tag").setIndicator(getString(StringIds.licenseTabLabel)).setContent(ViewIds.licenseTabContent);
			tabHost.addTab(licenseTab);

			licenseWebView = (WebView) rootView.findViewById(ViewIds.licenseWebView);
			url = getString(StringIds.legalBaseUrl) + getString(StringIds.licenseUrlPath);
			licenseWebView.loadUrl(url);
			// The listener is attached only when two tabs exist; in the license-only branch the
			// heading is set once and never changes.
			tabHost.setOnTabChangedListener(this);
			LogAdapter.verbose("LegalFragment", " license url: " + url);
		} else {
			TabHost.TabSpec licenseTab = tabHost.newTabSpec("license.tab.tag").setIndicator(getString(StringIds.licenseTabLabel)).setContent(ViewIds.licenseTabContent);
			tabHost.addTab(licenseTab);

			licenseWebView = (WebView) rootView.findViewById(ViewIds.licenseWebView);
			String url = getString(StringIds.legalBaseUrl) + getString(StringIds.licenseUrlPath);
			licenseWebView.loadUrl(url);
			LogAdapter.verbose("LegalFragment", " license url: " + url);
			//hide eula-tab
			((WebView) rootView.findViewById(ViewIds.eulaWebView)).setVisibility(View.GONE);
			//set title
			((TextView) rootView.findViewById(ViewIds.legalHeading)).setText(StringIds.licenseHeading);
		}

		// Restores the tab saved by onSaveInstanceState; a missing key reads as 0, the first tab.
		if (savedInstanceState != null) {
			int tabIndex = savedInstanceState.getInt("lastSelectedTab");
			tabHost.setCurrentTab(tabIndex);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selected tab index under the key that onCreateView reads back.
		outState.putInt("lastSelectedTab", tabHost.getCurrentTab());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onTabChanged(String tabId) {
		// The license tag selects the license heading; any other tag, which here means the EULA
		// tab, selects the EULA heading.
		if (tabId.equals("license.tab.tag") && rootView != null) {
			((TextView) rootView.findViewById(ViewIds.legalHeading)).setText(StringIds.licenseHeading);
		} else {
			((TextView) rootView.findViewById(ViewIds.legalHeading)).setText(StringIds.eulaHeading);
		}
	}
}
