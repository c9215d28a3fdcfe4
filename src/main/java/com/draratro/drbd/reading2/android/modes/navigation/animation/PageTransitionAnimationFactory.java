/*
 * Builds a new page transition animation bound to the given reading state for each requested
 * transition type, one fresh instance per call, and throws UnsupportedOperationException for any
 * type without a case.
 */
package com.draratro.drbd.reading2.android.modes.navigation.animation;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingState;

public abstract class PageTransitionAnimationFactory {
    
    public static PageTransitionAnimation create(ReadingEnums.PageTransitionEnum type, ReadingState state) {
        PageTransitionAnimation animation = null;

        switch (type) {
        case None:
            animation = new NoAnimation(state);
            break;
        case Crossfade:
            animation = new CrossFadeAnimation(state);
            break;
        case PagePeel:
            animation = new PagePeelAnimation(state);
            break;
        case Slide:
            animation = new SlideAnimation(state);
            break;
        // Reached by any enum value lacking a case here, so callers get an exception instead of
        // the initial null.
        default:
            throw new UnsupportedOperationException();
        }
        return animation;
    }
}
