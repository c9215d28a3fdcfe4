package com.draratro.drbd.reading2.android.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is an event listener collection with added assumption that there is
 * an event handler for the event listener. The class is thread safe.
 */
@SuppressWarnings("rawtypes")
public class EventListenerCollection {
    private final List listeners = new ArrayList();

    /** 
     * Add an event listener
     * @param listenerObj the event listener to add
     * @param handler the handler that handles the event logic
     */
    @SuppressWarnings("unchecked")
    public synchronized void add(Object listenerObj, Handler handler) {
    	// This is built before the duplicate check and is discarded when the listener is already
    	// present.
    	EventListener listener = new EventListener(listenerObj, handler);
    	for (Iterator<EventListener> it = listeners.iterator(); it.hasNext(); ) {
    		EventListener obj = it.next();
    		// Identity comparison: a second add of the same object keeps the first handler and
    		// ignores the new one.
    		if (obj.getListener() == listenerObj)
    			return;
    	}
        listeners.add(listener);
    }

    /**
     * Remove all the event listeners
     */
    public synchronized void clear() {
        listeners.clear();
    }

    /**
     * Get the event listener of the specified index
     * @param i the index of the event listener
     * @return the event listener of the specified index. If the index is out of
     * range, null is returned.
     */
    public synchronized EventListener get(int i) {
        // size() is also synchronized, and the lock is reentrant, so this does not block.
        if (i<0 || i>=size()) {
            return null;
        } else {
            // Indexes shift after remove(), so callers looping over size() and get() should hold
            // this object's lock across the loop.
            return (EventListener) listeners.get(i);   
        }
    }

    /**
     * Remove the specified event listener
     * @param listener the event listener to remove
     */
    @SuppressWarnings("unchecked")
    public synchronized void remove(Object listener) {
        for (Iterator<EventListener> it = listeners.iterator(); it.hasNext(); ) {
            EventListener obj = it.next();
            if (obj.getListener() == listener) {
                // Returning right after the removal means the iterator is never advanced over the
                // changed list, so no ConcurrentModificationException is thrown. Only the first
                // match is removed.
                listeners.remove(obj);
                return;
            }
        }
    }
    
    /**
     * Get the size of the event listeners collection
     * @return the size of the event listeners collection
     */
    public synchronized int size() {   
        return listeners.size();
    }
}
