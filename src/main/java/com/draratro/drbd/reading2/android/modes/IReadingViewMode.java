package com.draratro.drbd.reading2.android.modes;

import android.view.KeyEvent;

import com.draratro.drbd.reading2.android.ReadingEnums.ReadingModeEnum;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;

/**
 * An interface for reading modes. A reading mode changes the appearance,
 * animation effect, and gesture how the book appear and moves upon reading.
 * 
 */
public interface IReadingViewMode {

    /**
     * Cleanup reading view mode layer.
     */
    void detach();
    
    /**
     * Called when entering this mode.
     * 
     * @param bookRenderable the book's renderable.
     */
    void enterMode(BookRenderable bookRenderable);
    
    /**
     * Exit current mode.
     */
    void exitMode();
    
    /**
     * Get the gesture handler for the current mode.
     * 
     * @return the GestureHandler for this mode.
     */
    GestureHandler getGestureHandler();
    
    /**
     * Get mode type.
     * 
     * @return mode type.
     */
    ReadingModeEnum getType();
    
    /*
     * Initialize reading mode layer.
     */
    void initialize(ReadingState state);

    /**
     * Consume and process hardware key input.
     * 
     * @param keyCode keyCode of the hardware key.
     * @param event Key event of the hardware key.
     * @return true if event is handled by the controls.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);

    /**
     * Consume and process hardware key input.
     * 
     * @param keyCode keyCode of the hardware key.
     * @param event Key event of the hardware key.
     * @return true if event is handled by the controls.
     */
    boolean onKeyUp(int keyCode, KeyEvent event);
}
