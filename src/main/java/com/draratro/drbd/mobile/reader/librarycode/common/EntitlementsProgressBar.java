/*
 * Shows entitlement-sync progress in a view with a rotating spinner, a message and a close button,
 * and acts as an EntitlementListener. One of the initialize overloads binds the views, refresh
 * registers the listener and shows the current state, and the start and finish events then show or
 * hide the spinner. Each update is posted to the activity's UI thread and checks rootView again
 * before touching views, because destroy can clear them. hide unregisters the listener, and
 * destroy drops the view references so the object can be bound again.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.EntitlementListener;
import com.draratro.drbd.mobile.reader.librarycode.callback.OperationResult;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class EntitlementsProgressBar implements EntitlementListener {

    static String logTag = EntitlementsProgressBar.class.getSimpleName();

    /**
     * Set only once a non-null root view is bound, so later bindViews calls are ignored until
     * destroy resets it.
     */
    private boolean initialized = false;
    private Activity activity = null;
    private OperationResult state = null;
    private ImageView spinner = null;
    private TextView messageView = null;

    View rootView = null;
    private ImageView closeButton = null;

    private RotateAnimation spinAnimation = null;

    public EntitlementsProgressBar(Activity a) {
        activity = a;
    }

    /**
     * If the root view is null, nothing is bound and initialized stays false, so a later
     * initialize call can still bind; the animation is built in either case.
     */
    private void bindViews(View rootView) {
        if (initialized) {
            LogAdapter.warning(logTag, "Entitlement spinner is already initialized");
            return;
        }

        this.rootView = rootView;

        if (this.rootView != null) {
            spinner = (ImageView) this.rootView.findViewById(ViewIds.entitlementSpinner);
            closeButton = (ImageView) this.rootView.findViewById(ViewIds.entitlementCloseButton);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != EntitlementsProgressBar.this.rootView) {
                        EntitlementsProgressBar.this.rootView.setVisibility(View.GONE);
                    }
                }
            });
            messageView = (TextView) this.rootView.findViewById(ViewIds.entitlementMessage);

            initialized = true;
        }

        EntitlementManager entitlementManager = EntitlementManager.getInstance();
        spinAnimation = entitlementManager.createRotateAnimation();
    }

    /**
     * delay is in milliseconds and only matters when hiding with a non-null message; rootView is
     * checked both before posting and inside the Runnable, because destroy may clear it in
     * between.
     */
    private void postSpinnerUpdate(final boolean showSpinner, final String message, final int delay) {
    	if (rootView != null) {
    		activity.runOnUiThread(new Runnable() {

    			@Override
    			public void run() {
    				if (rootView != null) {
    					if (showSpinner) {
    						LogAdapter.verbose(logTag, "Entitlement spinner started");
    						showSpinner(message);
    					} else {
    						LogAdapter.verbose(logTag, "Entitlement spinner stopped");
    						hideSpinner(message, delay);
    					}
    				}
    			}
    		});
    	} else {
    		LogAdapter.warning(logTag, "Entitlement spinner not found to show/hide");
    	}
    }

    /**
     * Shows the whole view with the close button hidden, so the user cannot dismiss it while a
     * sync is running.
     */
    protected final void showSpinner(String message) {
        if (rootView != null) {
            messageView.setText(message);
            rootView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);

            Animation anim = spinner.getAnimation();
            // Starts the rotation only when none has started, so repeated start events do not
            // restart it.
            if (anim == null || !anim.hasStarted()) {
                spinner.startAnimation(spinAnimation);
            }
        }
    }

    /**
     * A null message hides the whole view at once; otherwise the message stays visible with the
     * spinner stopped.
     */
    protected final void hideSpinner(String message, int delay) {
        if (rootView != null) {
            if (null == message) {
                rootView.setVisibility(View.GONE);
            } else {
                messageView.setText(message);
                spinner.clearAnimation();
                spinner.setVisibility(View.GONE);
                // With a delay, the message is shown without a close button and the view hides
                // itself after delay milliseconds, e.g. 3000 gives three seconds.
                if (delay > 0) {
                    closeButton.setVisibility(View.GONE);
                    rootView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (rootView != null) {
                                rootView.setVisibility(View.GONE);
                            }
                        }
                    }, delay);
                } else {
                    // With no delay, the message stays until the user taps close, and the
                    // first-sync flag is cleared so later finish events use the 3000 ms auto-hide.
                    closeButton.setVisibility(View.VISIBLE);
                    EntitlementManager.getInstance().setEntitlementFirstSync(false);
                }
            }
        }
    }

    public void destroy() {
        try {
            if (rootView != null) {
                rootView.destroyDrawingCache();
                rootView = null;
            }
            if (spinner != null) {
                spinner.clearAnimation();
                spinner.destroyDrawingCache();
                spinner = null;
            }
            if (closeButton != null) {
                closeButton.setOnClickListener(null);
                closeButton.destroyDrawingCache();
                closeButton = null;
            }
        } finally {
            // Reset in finally so bindViews can bind again even if a cleanup call throws.
            initialized = false;
        }
    }

    /**
     * The listener is removed first so later entitlement events cannot show the view again; the
     * null message then hides it entirely.
     */
    public void hide() {
        EntitlementManager.removeListener(this);
        postSpinnerUpdate(false, null, 0);
    }
    
    /**
     * Inflates the layout with no parent and binds it; the caller must attach the returned view.
     */
    public View initialize(LayoutInflater inflater) {
    
    	View rootView = inflater.inflate(LayoutIds.entitlementsProgressBar, null);
        bindViews(rootView);
        return rootView;
    }

    public void initialize() {
        final View entitlementsView = activity.findViewById(ViewIds.entitlementsProgressBar);
        bindViews(entitlementsView);
    }

    public boolean isEntitlementsProcessing() {
        return EntitlementManager.getEntitlementsState().isSuccess();
    }

    @Override
    public void onEntitlementsProcessFinish(boolean success) {
        // Trace: first sync still set gives delay 0, so the message waits for the close button;
        // otherwise delay is 3000 and the view hides itself after three seconds.
        int delay = 0;
        String msgText = null;
        if (!EntitlementManager.getInstance().getEntitlementFirstSync()) {
            delay = 3000;
        }

        // Success always shows the stop text; on failure, the sync message is shown only during
        // the first sync (delay 0) and the scan text otherwise.
        if (success) {
            msgText = EntitlementManager.getInstance().getScanStopText();
        } else if (delay <= 0) {
            msgText = EntitlementManager.getInstance().getSyncMessage();
        } else {
            msgText = EntitlementManager.getInstance().getScanText();
        }

        postSpinnerUpdate(false, msgText, delay);
    }

    @Override
    public void onEntitlementsProcessStart(final String message) {
        postSpinnerUpdate(true, message, 0);
    }

    /**
     * Registers for events, then shows the spinner when the stored state reports success, or hides
     * it with the state's message and no delay when it does not.
     */
    public void refresh() {
        EntitlementManager.addListener(this);
        state = EntitlementManager.getEntitlementsState();
        postSpinnerUpdate(state.isSuccess(), state.getMessage(), 0);
    }
}
