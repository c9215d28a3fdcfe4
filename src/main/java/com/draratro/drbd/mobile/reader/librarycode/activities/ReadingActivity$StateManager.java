/*
 * Switches the reading screen between overlay panels and action bar modes, fading the panels in
 * and out with alpha animations. initialize builds a fade-in and a fade-out for each panel and
 * must run before setState, which uses them. setState stores the new pair of states both here and
 * in activity.retainedState. It then compares each state with its previous value. A changed
 * overlay fades the old panel out and the new one in, and a changed action bar state updates the
 * search view, the action bar, the system UI and the screen brightness. Every panel view and
 * helper is reached through fields of the owning activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.actionbarsherlock.app.ActionBar;
import com.draratro.drbd.mobile.reader.librarycode.R;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.preferences.ConfigPreferences;

/**
 * Manages to display of Action Bar and Panels
 * 
 */
class ReadingActivity$StateManager {
    /**
     * Each panel has a fade-out and fade-in pair, and all eight fields stay null until initialize
     * runs.
     */
    private Animation settingsHideAnimation;
    private Animation settingsShowAnimation;

    private Animation navigationHideAnimation;
    private Animation navigationShowAnimation;

    private Animation endOfPublicationHideAnimation;
    private Animation endOfPublicationShowAnimation;

    private Animation searchResultsHideAnimation;
    private Animation searchResultsShowAnimation;
    
    /**
     * Both states are null until the first setState, so no hide branch matches on a first call. A
     * first move to Gone still hides the bars, because null differs from Gone, while a first move
     * to Normal or Search skips the Gone handling.
     */
    private ReadingActivity$OverlayState overlayState;
    private ReadingActivity$ActionBarState actionBarState;

    final ReadingActivity activity;

    private ReadingActivity$StateManager(ReadingActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is never read; this constructor only makes the private one reachable from
     * the rest of the package.
     */
    ReadingActivity$StateManager(ReadingActivity activity, byte ignored) {
        this(activity);
    }

    /**
     * Must run before the first setState; calling it again replaces all eight animations.
     */
    public void initialize() {
        // Every fade uses the platform's medium animation time in milliseconds, so all panels fade
        // at the same speed.
        final int mediumAnimTime = activity.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        settingsShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        settingsShowAnimation.setDuration(mediumAnimTime);
        
        // All four show animations get a listener of this same class, while each hide animation
        // gets its own listener class.
        settingsShowAnimation.setAnimationListener(new ReadingActivity$StateManager$1(this));

        settingsHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        settingsHideAnimation.setDuration(mediumAnimTime);
        settingsHideAnimation.setAnimationListener(new ReadingActivity$StateManager$2(this));

        navigationShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        navigationShowAnimation.setDuration(mediumAnimTime);
        navigationShowAnimation.setAnimationListener(new ReadingActivity$StateManager$1(this));

        navigationHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        navigationHideAnimation.setDuration(mediumAnimTime);
        navigationHideAnimation.setAnimationListener(new ReadingActivity$StateManager$4(this));
        
        endOfPublicationShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        endOfPublicationShowAnimation.setDuration(mediumAnimTime);
        endOfPublicationShowAnimation.setAnimationListener(new ReadingActivity$StateManager$1(this));

        endOfPublicationHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        endOfPublicationHideAnimation.setDuration(mediumAnimTime);
        endOfPublicationHideAnimation.setAnimationListener(new ReadingActivity$StateManager$6(this));

        searchResultsShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        searchResultsShowAnimation.setDuration(mediumAnimTime);
        searchResultsShowAnimation.setAnimationListener(new ReadingActivity$StateManager$1(this));

        searchResultsHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        searchResultsHideAnimation.setDuration(mediumAnimTime);
        searchResultsHideAnimation.setAnimationListener(new ReadingActivity$StateManager$8(this));
    }

    /**
     * @return the actionBarState
     */
    public ReadingActivity$ActionBarState getActionBarState() {
        return actionBarState;
    }

    /**
     * @return the overlayState
     */
    public ReadingActivity$OverlayState getOverlayState() {
        return overlayState;
    }

    /**
     * Sets the overlay state and action bar state simultaneously.
     * 
     * @param os
     *            the state for the overlays
     * @param abs
     *            the state for the action bar
     */
    public void setState(ReadingActivity$OverlayState os, ReadingActivity$ActionBarState abs) {
        LogAdapter.verbose(ReadingActivity.TAG, "Changing to state overlay:" + os + " actionbar:" + abs);

        // The previous values are captured before the fields are overwritten, and every later
        // branch compares against them. Reordering these lines would make both change checks see
        // no change.
        ReadingActivity$OverlayState previousOverlayState = overlayState;
        ReadingActivity$ActionBarState previousActionBarState = actionBarState;
        overlayState = os;
        // The activity's retained copy is set to the same value as the field on every call.
        activity.retainedState.overlayState = os;
        actionBarState = abs;
        activity.retainedState.actionBarState = abs;

        // Setting the current overlay again leaves the views untouched; for example, Navigation to
        // Navigation starts no animation.
        if (previousOverlayState != os) {
            // hide animation
            if (previousOverlayState == ReadingActivity$OverlayState.Navigation) {
                // Hiding only starts the fade-out; this method never changes the container's
                // visibility, so whatever happens at the end of the fade is up to the hide
                // animation's listener.
                activity.navigationBarContainer.startAnimation(navigationHideAnimation);
            }
            else if (previousOverlayState == ReadingActivity$OverlayState.Settings) {
                activity.settingsPanelContainer.startAnimation(settingsHideAnimation);
            }
            else if (previousOverlayState == ReadingActivity$OverlayState.EndOfPublication) {
                activity.endOfPublicationBarContainer.startAnimation(endOfPublicationHideAnimation);
            }
            else if (previousOverlayState == ReadingActivity$OverlayState.SearchResults) {
                activity.searchResultPanelContainer.startAnimation(searchResultsHideAnimation);
            }
            else if (previousOverlayState == ReadingActivity$OverlayState.TextSelection) {
                // The text selection overlay has no fade. Its handler hides it, and the reading
                // view returns to reading mode only when the handler reports it is done.
                activity.textSelectionHandler.hideOverlay();
                if(activity.textSelectionHandler.isDone()){
                    activity.readingView.enterReadingMode();
                }
            }
        
            // show animation
            if (os == ReadingActivity$OverlayState.Navigation) {
                // Visibility is set before the fade-in so the panel is drawn while alpha rises
                // from 0 to 1. Gone and TextSelection have no show branch; the text selection bar
                // is made visible by ReadingActivity$TextSelectionHandler$4 before it calls
                // setState.
                activity.navigationBarContainer.setVisibility(View.VISIBLE);
                activity.navigationBarContainer.startAnimation(navigationShowAnimation);
            }
            else if (os == ReadingActivity$OverlayState.Settings) {
                activity.settingsPanelContainer.setVisibility(View.VISIBLE);
                activity.settingsPanelContainer.startAnimation(settingsShowAnimation);
            }
            else if (os == ReadingActivity$OverlayState.EndOfPublication) {
                activity.endOfPublicationBarContainer.setVisibility(View.VISIBLE);
                activity.endOfPublicationBarContainer.startAnimation(endOfPublicationShowAnimation);
            }
            else if (os == ReadingActivity$OverlayState.SearchResults) {
                activity.searchResultPanelContainer.setVisibility(View.VISIBLE);
                activity.searchResultPanelContainer.startAnimation(searchResultsShowAnimation);
            }
        }

        // Only a changed action bar state is acted on; sending the current one again leaves the
        // keyboard, the bars and the brightness alone.
        if (previousActionBarState != abs) {
            // Change for action bar
            ActionBar actionBar = activity.getSupportActionBar();

            // Handle previous state
            if (previousActionBarState == ReadingActivity$ActionBarState.Search) {
                // Leaving Search closes the soft keyboard; the fragment may not exist yet, hence
                // the null check.
                if (activity.searchFragment != null) {
                    activity.searchFragment.hideIME();
                }
            }

            // Handle current state
            if (abs == ReadingActivity$ActionBarState.Normal) {
                // Returning to Normal collapses the expanded search view in the action bar.
                if (activity.searchMenuItem != null) {
                    activity.searchMenuItem.collapseActionView();
                }
            }
            else if (abs == ReadingActivity$ActionBarState.Search) {
                if (activity.searchMenuItem != null) {
                    if (actionBar != null) {
                        // Search mode paints the action bar with the search mode colour resource,
                        // using a new drawable each time it is entered.
                        actionBar.setBackgroundDrawable(
                                new PaintDrawable(activity.getResources().getColor(R.color.action_bar_background_search_mode)));
                    }

                    // if the expansion fails now, retry it from the message queue
                    if (!activity.searchMenuItem.expandActionView()) {
                        activity.messageHandler.post(new ReadingActivity$StateManager$9(this));
                    }
                }
            }

            // Only a move into or out of Gone toggles the bars. Gone to Gone, or one visible state
            // to another such as Normal to Search, skips both branches.
            if (previousActionBarState == ReadingActivity$ActionBarState.Gone && abs != ReadingActivity$ActionBarState.Gone) {
                // Force the showing of the system UI if it was hidden.
                activity.getSupportActionBar().show();
                if (activity.systemUIController != null) {
                    // Passing true sets the controller's keep-visible flag, so its delayed
                    // auto-hide after the system UI reappears does nothing until a hide with
                    // override is made.
                    activity.systemUIController.showSystemUI(true);
                }
                if(activity.settingsPanel != null) {
                    // if auto light is checked, we don't need to update the brightness setting when bringing up the action bar
                    String autoBrightness = ConfigPreferences.getInstance().getStringValue("auto_brightness", "true");
                    // Manual brightness is checked only when auto_brightness is stored as
                    // something other than the string true; a missing value counts as true.
                    if (!autoBrightness.equals("true")){
                        // Brightness from 0 to 1 is scaled to 0 to 255 and truncated. For example,
                        // 0.1 gives 25, which is below 50, so it is raised to 50, while 0.3 gives
                        // 76 and is left as is. A window still at the platform default of -1 gives
                        // -255 and is raised too.
                        if ((int)(activity.getWindow().getAttributes().screenBrightness * 255.0f) < 50) {
                            // if the screen brightness is below the minimum, we will reset it to the minimum when bringing up the action bar
                            activity.settingsPanel.updateBrightness(50);
                        }
                    }
                }
            }
            else if (previousActionBarState != ReadingActivity$ActionBarState.Gone && abs == ReadingActivity$ActionBarState.Gone) {

                // If the action bar is hidden, then we also hide the system UI to have a pure
                // full screen experience (possible since API 11).
                activity.getSupportActionBar().hide();
                if (activity.systemUIController != null) {
                    // Passing true overrides and clears the controller's keep-visible flag, so low
                    // profile mode is applied even after a forced show.
                    activity.systemUIController.hideSystemUI(true);
                }
                if(activity.settingsPanel != null) {
                    // when action bar is off, we will change the screen brightness based on the setting of the auto light
                    activity.settingsPanel.applyBrightnessSetting();
                }
            }
        }
    }
}
