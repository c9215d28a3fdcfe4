/*
 * Lets the user pick a store region from the country list held by RegionSettings2, stores the
 * choice and, when needed, restarts the app under the new region. onCreate either settles the
 * region with no UI (empty list or a single country) and finishes, or fills a radio group and
 * pre-checks one entry. onClick compares the pick with the stored code and home auth URL, then
 * saves directly or starts deauthorization or on-demand deactivation. Those routines report back
 * through onResult or onDemandActivationResult, which both end in
 * handleDeauthOrDeactivationsResult. onBackPressed and onDestroy share the static
 * RouterActivity.killedByAndroid flag to record whether the user or the system closed the
 * activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler$OnDemandActivationListener;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.fragments.WebViewFragment;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.mobile.reader.librarycode.DeauthorizationType;
import com.draratro.drbd.mobile.reader.librarycode.util.OrientationUtil;
import com.draratro.drbd.reader.android.region.CountryEntry;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.drm.ActivatorFactory;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class RegionSettingsDialogActivity extends SherlockFragmentActivity
		implements OnClickListener, OnDemandActivationHandler$OnDemandActivationListener, DeauthorizationCallback {
	
	private final static String TAG 				= RegionSettingsDialogActivity.class.getSimpleName();
	/**
	 * Bundle key for the checked region code. It is written in onSaveInstanceState and read in
	 * onCreate, so a recreated activity keeps the user's pick ahead of the stored region.
	 */
	private static final String SAVED_REGION_CODE 	= "SAVED_REGION_CODE";
		
	Button okButton;
	
	RadioGroup regionRadioGroup		= 	null;	
	
	RegionSettings2 regionManager;
	
	/**
	 * Region code read from preferences in onCreate. onClick compares the pick against it, and the
	 * code treats null as "no stored region".
	 */
	String loggedInRegionCode 		= 	null;
	Context appContext 				= 	null;
	/**
	 * Code that saveSelectedRegionAndRelaunchApplication stores. onClick resets it to "--" first,
	 * so a click with no checked button saves "no region".
	 */
	String selectedRegionCode		=	null;
	
	/**
	 * Set only in onBackPressed; onDestroy uses it to tell a user close from any other destroy.
	 */
	private boolean humanKilled 	= false;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogAdapter.verbose(TAG, "onCreate: " + savedInstanceState);
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.regionSettingsDialog);
		
		TextView tv = (TextView) findViewById(android.R.id.title);
		if (tv != null) {
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}

		okButton = (Button)findViewById(ViewIds.okButton);
		if(okButton!=null) {
			okButton.setOnClickListener(this);
		} else {
			LogAdapter.warning(TAG, "OK button not found!");
		}
		
		// FLAG_NOT_TOUCH_MODAL lets touches outside this dialog window pass to windows behind it.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		regionManager = RegionSettings2.getInstance();
		appContext = this.getApplicationContext();
		loggedInRegionCode = regionManager.getRegionCodeFromPreferences(appContext);
		
		HashMap<String, CountryEntry> countries = regionManager.getCountries(appContext);
		
		// With no countries there is nothing to pick, so the region falls back to "--" unless a
		// user is logged in. finish() only schedules closing, so the country list version is still
		// saved after it.
		if(countries==null||countries.size()==0) { // no countries provided !! this should never happen !!
			setRegionAsNoneIfNotLoggedIn(appContext);			
			this.finish();
			regionManager.saveCountryListVersion(appContext);
		} else {
			// A single country is applied without showing the dialog. An empty key means no
			// region. A key equal to the stored code is re-saved and reloaded only for
			// multi-region stores whose list version changed. A new key is saved without relaunch
			// when logged out; when logged in, nothing is saved and the result stays at the
			// activity default.
			if(countries.size()==1) {
				selectedRegionCode = countries.keySet().iterator().next();
				if(TextUtils.isEmpty(selectedRegionCode)) { // no country !
					setRegionAsNoneIfNotLoggedIn(appContext);
				} else if(selectedRegionCode.equals(loggedInRegionCode)) {
					if(ReaderAppInfo.getReaderStoreInfo().isMultiRegion()&&regionManager.isCountryListVersionDifferent(appContext)) {
						// Don't relaunch, just save.
						regionManager.saveRegionCode(appContext, selectedRegionCode);
						regionManager.saveCountryListVersion(appContext);
						ReaderApp.getInstance().reloadRegionSettings(selectedRegionCode);
					}
					setResult(RESULT_OK);
				} else {
					if(!SessionManager.isLoggedIn()) {
						saveSelectedRegionAndRelaunchApplication(false);
						setResult(RESULT_OK);
					} else {
						LogAdapter.warning(TAG, "Region code changed in multi region, but logged in using a non-existing region code!");
					}
				}
				this.finish();
				
			} else { 
						
				regionRadioGroup=(RadioGroup)findViewById(ViewIds.regionRadioGroup);
				
				LayoutParams params = new LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
				// Each generated button, including the extra "--" one, gets an id one higher than
				// the last, starting at 7. Lookups go by tag, not id.
				int id = 7;
				// Copying into a TreeMap orders the buttons by map key. Here the buttons come from
				// the static country map, not from the countries map fetched above.
				TreeMap<String, CountryEntry> map = new TreeMap<String, CountryEntry>(RegionSettings2.getCountryMap());
							
				Iterator<Entry<String, CountryEntry>> iterator = map.entrySet().iterator();
		        while(iterator.hasNext()) {
		        	Entry<String, CountryEntry> entry  =  iterator.next();
		        	RadioButton button = (RadioButton) getLayoutInflater().inflate(LayoutIds.regionRadioButton, null);
		        	button.setLayoutParams(params);
		        	button.setGravity(Gravity.CENTER_VERTICAL);
		        	// The tag carries the CountryEntry; findButtonByRegionCode, onClick and
		        	// onSaveInstanceState read the region code and home auth URL from it.
		        	button.setTag(entry.getValue());
		        	button.setId(id++);
		        	button.setText(entry.getValue().getDisplayName());
		        	regionRadioGroup.addView(button);
		        }
				
				// Extra entry for "no region"
				CountryEntry countryEntry = RegionSettings2.getInstance().getCountryEntry(this, "--");
				RadioButton button = (RadioButton) getLayoutInflater().inflate(LayoutIds.regionRadioButton, null);
	        	button.setLayoutParams(params);
	        	button.setGravity(Gravity.CENTER_VERTICAL);
	        	button.setTag(countryEntry);
	        	button.setId(id++);
	        	button.setText(countryEntry.getDisplayName());
	        	regionRadioGroup.addView(button);
	        	
				// Pre-check order: the saved instance code, then the stored code, then "--". Each
				// return stops a lower-priority choice from overriding a match.
				if(savedInstanceState!=null && savedInstanceState.containsKey(SAVED_REGION_CODE)) {
					RadioButton selectedButton = findButtonByRegionCode(savedInstanceState.getString(SAVED_REGION_CODE));
					if (selectedButton != null) {
						selectedButton.setChecked(true);
						return;
					}
				}
				
				if(loggedInRegionCode!=null) {
					RadioButton selectedButton = findButtonByRegionCode(loggedInRegionCode);
					if (selectedButton != null) {
						selectedButton.setChecked(true);
						return;
					}
				}
				
				RadioButton selectedButton = findButtonByRegionCode("--");
				if(selectedButton != null) {
					selectedButton.setChecked(true);
				}
			}
			
		} 
	}
	
	/**
	 * Used when no real country can be chosen. A logged-in user keeps the current region, and the
	 * caller gets RESULT_CANCELED instead.
	 */
	private void setRegionAsNoneIfNotLoggedIn(Context context) {
		if(!SessionManager.isLoggedIn()) {
			setResult(RESULT_OK);
			regionManager.saveRegionCode(context, "--");
		} else {
			setResult(RESULT_CANCELED);
			LogAdapter.warning(TAG, "LoggedIn -- Not setting region to 'No Region'. -- Currently Set Region: " + loggedInRegionCode);
		}
	}
	
	@Override
	public void finish() {
		LogAdapter.verbose(TAG, "finish(), killedByAndroid: " + RouterActivity.killedByAndroid);
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		LogAdapter.verbose(TAG, "onBackPressed(), killedByAndroid: " + RouterActivity.killedByAndroid);
		humanKilled = true;
		// Cleared here because super.onBackPressed finishes the activity and leads to onDestroy.
		// humanKilled stops onDestroy from setting the flag back.
		RouterActivity.killedByAndroid = false;	// We are handling it...
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		LogAdapter.verbose(TAG, "onDestroy(): humanKilled?: " + humanKilled + ", killedByAndroid: " + RouterActivity.killedByAndroid);
		// Every other path, including finish() from onClick or the result handlers, leaves
		// humanKilled false, so the shared flag is set.
		if (!humanKilled)	// We arrived here only because Android killed. So, make it as killed by Android.
			RouterActivity.killedByAndroid = true;
		
		super.onDestroy();
	}
	
	/**
	 * Scans the group's children in order and matches each tag's region code. It returns null when
	 * no entry has that code, for example a stored code missing from the current list.
	 */
	private RadioButton findButtonByRegionCode(String regionCode) {
		int buttonCount = regionRadioGroup.getChildCount();
		for (int i = 0; i < buttonCount; i++) {
			RadioButton button = (RadioButton) regionRadioGroup.getChildAt(i);
			if (button == null)	// This should never happen. Just being safe.
				continue;
			
			CountryEntry countryEntry = (CountryEntry) button.getTag();
			
			if (countryEntry != null && countryEntry.getRegionCode().equals(regionCode))
				return button;
		}
		
		return null;
	}
	
	private boolean hasOnDemandActivations() {
		// The activation list is copied into a set only to test for emptiness. retval holds
		// "empty", so the method returns its negation.
		Set<String> dateHashSet = new java.util.HashSet<String>(ActivatorFactory.createActivator().listActivations());
		
		boolean retval = dateHashSet.isEmpty();
		
		LogAdapter.info(TAG, "hasOnDemandActivations: " + !retval);
		
		return !retval;
	}
	
	@Override
	public void onClick(View v) {
		CountryEntry selectedCountry = null;
		// Default for any click that does not resolve to a checked button.
		selectedRegionCode = "--";

		
		if (v.getId() == ViewIds.okButton) {
			RadioButton button = (RadioButton) regionRadioGroup.findViewById(regionRadioGroup.getCheckedRadioButtonId());
			
			if (button != null) {
				selectedCountry = (CountryEntry) button.getTag();
				selectedRegionCode = selectedCountry.getRegionCode();
			}
		}

		CountryEntry currentCountry = regionManager.getCountryEntry(appContext, loggedInRegionCode);
		
		LogAdapter.verbose(TAG, "onButtonClick: currentRegion: " + (currentCountry!=null?currentCountry.getRegionCode():currentCountry)   + ", selectedRegion: " + selectedRegionCode);
		
		// Runs the change logic only when a stored code exists and differs. A null stored code
		// falls to the same-region branch below.
		if(loggedInRegionCode!=null&&!loggedInRegionCode.equals(selectedRegionCode)) {
			
			WebViewFragment.clearHistory();
			
			// Either side is "no region", or the stored code is unknown to the list. Moving to
			// "--" while logged in needs deauthorization. Leaving "--" with on-demand activations
			// needs deactivation. A logged-in user with an unknown region only gets a toast;
			// otherwise the pick is saved with a relaunch.
			if("--".equals(selectedRegionCode)||"--".equals(loggedInRegionCode)||currentCountry==null||"--".equals(currentCountry.getRegionCode())) {

				if("--".equals(selectedRegionCode)&&SessionManager.isLoggedIn()) {
					runDeauthorizationRoutine();
					
					return;	// Wait...				
				} else if(currentCountry!=null&&"--".equals(currentCountry.getRegionCode())&&hasOnDemandActivations()) {
					runDeactivationRoutine();
					
					return;	// Wait...
				} else { 
					if(currentCountry==null&&SessionManager.isLoggedIn()) {
						LogAdapter.warning(TAG, "The region that user has logged in using ("+loggedInRegionCode+") is not applicable to current version! Deauthorize required.");
						Toast.makeText(this, "The region that user has logged in using ("+loggedInRegionCode+") is not applicable to current version! Please deauthorize to use the supported regions.", Toast.LENGTH_LONG).show();
					} else {
						saveSelectedRegionAndRelaunchApplication(true);
					}
				}
			} else {
				// Both regions are real, so only their home auth URLs matter. For example, two
				// countries sharing one URL switch by saving the code without a relaunch or
				// deauthorization.
				if(!selectedCountry.getHomeAuthUrl().equals(currentCountry.getHomeAuthUrl())) {

					if(SessionManager.isLoggedIn()) {
						runDeauthorizationRoutine();
						
						return;	// Wait...
					} else {
						saveSelectedRegionAndRelaunchApplication(true);
					}
					
				} else {
					LogAdapter.debug(TAG, "URLs match. Just saving new region code...");
					saveSelectedRegionAndRelaunchApplication(false);
				}
			}
		} else { // same region code
			// Same code (or no stored code): relaunch only when the picked entry's URL differs
			// from the home URL currently in use.
			String homeUrl = RegionSettings2.getHomeAuthUrl(appContext);
			if(selectedCountry!=null&&selectedCountry.getHomeAuthUrl()!=null&&!selectedCountry.getHomeAuthUrl().equals(homeUrl)) {
				LogAdapter.warning(TAG, "Same region. Urls different! Saving and relaunching App");
				saveSelectedRegionAndRelaunchApplication(true);
			} else {
				LogAdapter.warning(TAG, "Same region. Same URL. Saving again.");
				saveSelectedRegionAndRelaunchApplication(false);
			}
						
		}
		 
		// Branches that wait for a callback return earlier, so the dialog stays open until that
		// callback finishes it.
		setResult(RESULT_OK);
		this.finish();
	}
	
	/**
	 * Saves the code and the country list version, reloads region settings, then runs the book DB
	 * sanity check, in that order. relaunch only adds the restart, and a null code skips saving
	 * but not the restart.
	 */
	private void saveSelectedRegionAndRelaunchApplication(boolean relaunch) {
		LogAdapter.verbose(TAG, "saveSelectedRegionAndRelaunchApplication(" + relaunch + ")");

		if(selectedRegionCode!=null) {
			regionManager.saveRegionCode(appContext, selectedRegionCode);
			regionManager.saveCountryListVersion(appContext);
			LogAdapter.debug(TAG, "mSelectedRegionCode: " + selectedRegionCode);
			ReaderApp.getInstance().reloadRegionSettings(selectedRegionCode);			
			
			BookDbOperation.getInstance().performSanityCheck();
		} else {
			LogAdapter.warning(TAG, "Selected region code not available to save!");
		}
		
		if(relaunch) {
			ReaderApp.getInstance().restartWithRegionChange();
		}
	}
	
	/**
	 * Run deactivation routine; the result arrives in onDemandActivationResult.
	 */
	private void runDeactivationRoutine() {
		LogAdapter.debug(TAG, "runDeactivationRoutine");
		// This activity is both context and listener, so the outcome comes back in
		// onDemandActivationResult.
		OnDemandActivationHandler deactivationHandler = new OnDemandActivationHandler(this, this);
		// disable screen rotation for deactivation process
		OrientationUtil.lockOrientation(this);
		deactivationHandler.deactivateUser();
	}

	/**
	 * Run the deauthorization routine and handle the deauthorization result
	 */
	private void runDeauthorizationRoutine() {
		// Passing this activity as the callback routes the outcome to onResult.
		EntitlementManager.getInstance().startDeauthorization(this, DeauthorizationType.STORE_CHANGE,this);
	}

	@Override
	public void onResult(boolean isSuccess) {
		LogAdapter.verbose(TAG, "DeauthorizationCallback onResult(isSuccess = " + isSuccess + ")");
		handleDeauthOrDeactivationsResult(isSuccess);
	}

	@Override
	public void onDemandActivationResult(boolean isSuccess) {
		LogAdapter.verbose(TAG, "DeactivationCallback onDemandActivationResult(isSuccess = " + isSuccess + ")");
		// see lockOrientation in runDeactivationRoutine
		OrientationUtil.unlockOrientation(this);
		handleDeauthOrDeactivationsResult(isSuccess);
	}

	/**
	 * If successful, save the selected region and relaunch the application. Otherwise, finish. 
	 */
	private void handleDeauthOrDeactivationsResult(boolean isSuccess) {
		// On failure nothing is saved, so the stored region stays as it was.
		if (isSuccess) {
			saveSelectedRegionAndRelaunchApplication(true);
			setResult(RESULT_OK);
			this.finish();
		} else {
			setResult(RESULT_CANCELED);
			this.finish();
		}
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the region code is kept; onCreate rebuilds the buttons and re-checks one by
		// matching this code.
		RadioButton button = (RadioButton) regionRadioGroup.findViewById(regionRadioGroup.getCheckedRadioButtonId());
		
		if (button != null) {	
			CountryEntry selectedCountry = (CountryEntry) button.getTag();
			outState.putString(SAVED_REGION_CODE, selectedCountry.getRegionCode());
		}
		
		LogAdapter.verbose(TAG, "onSaveInstanceState: " + outState);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// EasyTracker start and stop calls are paired with onStart and onStop so analytics sees
		// this activity's visible span.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
