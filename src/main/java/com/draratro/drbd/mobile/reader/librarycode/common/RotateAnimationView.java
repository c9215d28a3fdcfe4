/*
 * A FrameLayout that inflates a cover icon, a spinner, error and check icons, a progress bar with
 * percent and status texts, and a sample badge, and switches among them by a download state
 * number. setDownloadVisibilty is the main entry point: it maps states 0, 1 and 2 to cleared,
 * error and in-progress looks and skips calls that repeat the last state and progress. destroy
 * releases the image views and sets a flag. setDownloadVisibilty, setImageDrawable and the window
 * becoming visible then re-run init to rebuild the children before use. hideProgress, showProgress
 * and setProgressBarParameters expect init to have found the progress views.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * The class is used to hold an ImageView for an icon as well as a ImageView for the spinning
 * wheel to show while waiting during download progress.
 */

public class RotateAnimationView extends FrameLayout
{
    public final static String TAG = RotateAnimationView.class.getSimpleName();
    /**
     * Kept so init can run again after destroy. It is set only when a non-null context reaches
     * init.
     */
    private Context            context;
    private View               rootView;

    // The container used to hold the icons and text views
    public LinearLayout        container;
    public ImageView           iconImage;

    private ImageView          spinnerIcon, errorIcon, checkIcon;
    private ProgressBar        progressBar;
    /**
     * These stay referenced after destroy, unlike the four image views.
     */
    private TextView           percentText, statusText, sampleBadge;

    /**
     * Holds the last matrix given to setIconMatrix, even when there was no image view to apply it
     * to.
     */
    private Matrix             iconMatrix;
    /**
     * One animation instance per view. It is started on the spinner only in state 2 with positive
     * progress.
     */
    private RotateAnimation    rotateAnimation = EntitlementManager.getInstance().createSpinnerAnimation();
    private boolean            destroyed       = false;

    /**
     * Both start at 0, so a first call with state 0 and progress 0 is treated as a repeat and
     * skipped.
     */
    private int                lastState       = 0;
    private int                lastProgress    = 0;

    public RotateAnimationView(Context context)
    {
        super(context);
        init(context);
    }

    public RotateAnimationView(Context context, AttributeSet set)
    {
        super(context, set);
        init(context);
    }

    // Inflates the layout and looks up the child views; also used to
    // re-initialize the view after destroy().
    private void init(Context context)
    {
        // With a null context, nothing changes, including the destroyed flag.
        if (context != null)
        {
            this.context = context;
            // After destroy() the old children are still attached; they go before the new ones.
            removeAllViews();
            // Inflating with this as the parent attaches the children, so the findViewById calls
            // below search the new views.
            rootView = View.inflate(context, LayoutIds.rotate_animation_view, this);
            iconImage = (ImageView) findViewById(ViewIds.icon_image);
            spinnerIcon = (ImageView) findViewById(ViewIds.spinner_icon);
            errorIcon = (ImageView) findViewById(ViewIds.error_icon);
            checkIcon = (ImageView) findViewById(ViewIds.check_icon);
            container = (LinearLayout) findViewById(ViewIds.container);
            sampleBadge = (TextView) findViewById(ViewIds.sample_badge);

            progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
            percentText = (TextView) findViewById(ViewIds.percent_text);
            statusText = (TextView) findViewById(ViewIds.status_text);
            destroyed = false;
        }
    }

    public void destroy()
    {
        // Only the spinner, cover, error and check icons and the root reference are released here.
        if (spinnerIcon != null)
        {
            spinnerIcon.setImageDrawable(null);
            spinnerIcon.destroyDrawingCache();
            spinnerIcon = null;
        }

        if (iconImage != null)
        {
            iconImage.setImageDrawable(null);
            iconImage.destroyDrawingCache();
            iconImage = null;
        }

        if (errorIcon != null)
        {
            errorIcon.setImageDrawable(null);
            errorIcon.destroyDrawingCache();
            errorIcon = null;
        }

        if (checkIcon != null)
        {
            checkIcon.setImageDrawable(null);
            checkIcon.destroyDrawingCache();
            checkIcon = null;
        }

        if (rootView != null)
        {
            rootView.destroyDrawingCache();
            rootView = null;
        }

        destroyed = true;
    }

    public Matrix getIconMatrix()
    {
        return iconMatrix;
    }

    public void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
        // Progress and text are reset as well, so a hidden bar never keeps stale values.
        progressBar.setProgress(0);
        percentText.setVisibility(View.GONE);
        percentText.setText("0%");
        statusText.setVisibility(View.GONE);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        switch (visibility)
        {
            case View.VISIBLE:
                // Only a change to VISIBLE acts, and only after destroy; GONE and INVISIBLE do
                // nothing.
                if (destroyed)
                {
                    LogAdapter.verbose(TAG, "onWindowVisibilityChanged() VISIBLE: Re-initializing RotateAnimationView");
                    init(context);
                }
                break;
            case View.GONE:
                break;
            case View.INVISIBLE:
                break;
        }
    }

    public void setDownloadVisibilty(int newState, int progress)
    {
        // init succeeds only with a stored context. If it does not, destroyed stays true and the
        // block below is skipped.
        if (destroyed)
        {
            LogAdapter.verbose(TAG, "setDownloadVisibilty(): Re-initializing RotateAnimationView");
            init(context);
        }
        if (!destroyed)
        {
            // In order to minimize the number of times when state changes are actually handled
            // make sure to only handle a progress update when it is actually different from last update
            if (newState != lastState || (newState == lastState && progress != lastProgress))
            {
                if (newState == 0)
                {
                    hideProgress();
                    spinnerIcon.setVisibility(View.GONE);
                    spinnerIcon.clearAnimation();
                    // Clearing the animation lets the getAnimation() check in state 2 start the
                    // spin again later.
                    spinnerIcon.setAnimation(null);
                    errorIcon.setVisibility(View.GONE);
                    checkIcon.setVisibility(View.GONE);
                    // Removes the darkening filter that states 1 and 2 apply to the cover.
                    iconImage.setColorFilter(null);
                }
                else if (newState == 1)
                {
                    hideProgress();
                    spinnerIcon.setVisibility(View.GONE);
                    spinnerIcon.clearAnimation();
                    spinnerIcon.setAnimation(null);
                    errorIcon.setVisibility(View.VISIBLE);
                    checkIcon.setVisibility(View.GONE);
                    iconImage.setColorFilter(0x7f000000);
                }
                else if (newState == 2)
                {
                    if (progress > 0)
                    {
                        showProgress(progress);
                        spinnerIcon.setVisibility(View.VISIBLE);
                        // Starts the spin only if none is attached, so repeated progress updates
                        // do not restart it.
                        if (spinnerIcon.getAnimation() == null)
                        {
                            spinnerIcon.startAnimation(rotateAnimation);
                        }
                        errorIcon.setVisibility(View.GONE);
                        checkIcon.setVisibility(View.GONE);
                        iconImage.setColorFilter(0x7f000000);
                    }
                    else
                    {
                        // With zero or negative progress, the status text and spinner are shown
                        // without starting the animation, and the progress bar is left as it was.
                        errorIcon.setVisibility(View.GONE);
                        statusText.setVisibility(View.VISIBLE);
                        spinnerIcon.setVisibility(View.VISIBLE);
                        iconImage.setColorFilter(0x7f000000);
                    }

                }
            }
        }

        // The last values are stored even when the update was skipped or the view could not be
        // re-initialized.
        lastState = newState;
        lastProgress = progress;
    }

    public void setIconMatrix(Matrix matrix)
    {
        if (iconImage != null)
            iconImage.setImageMatrix(matrix);
        this.iconMatrix = matrix;
    }

    public void setImageDrawable(Drawable drawable)
    {
        if (destroyed)
        {
            LogAdapter.verbose(TAG, "setImageDrawable(): Re-initializing RotateAnimationView");
            init(context);
        }
        if (!destroyed)
        {
            // Only reached after a successful init, so iconImage is non-null here.
            iconImage.setImageDrawable(drawable);
        }
    }

    public void setProgressBarParameters(int height, int fontSize, int bottomPadding, int horMargin)
    {
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        // Without existing params, full-width LinearLayout params are created; otherwise only the
        // height changes.
        if (params == null) {
            params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
        } else {
            params.height = height;
        }

        progressBar.setLayoutParams(params);

        percentText.setTextSize(fontSize);
        percentText.setPadding(0, 0, horMargin, bottomPadding);

        statusText.setTextSize(fontSize);
        // The status text takes the same margin on the left that the percent text takes on the
        // right, and both share the bottom padding.
        statusText.setPadding(horMargin, 0, 0, bottomPadding);
    }

    public void setSampleBadgeParameters(int fontSize, int margin)
    {
        // Null when the layout has no sample badge, in which case the call does nothing.
        if (sampleBadge != null)
        {
            sampleBadge.setTextSize(fontSize);
            sampleBadge.setPadding(0, margin, 0, margin);
        }
    }

    public void setSampleBadgeVisibility(boolean visible){
        if (sampleBadge != null)
            sampleBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showProgress(int progress){
        progressBar.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);

        // Progress 40 shows "40%" and sets the bar to 40.
        percentText.setText(progress + "%");
        progressBar.setProgress(progress);
    }


}
