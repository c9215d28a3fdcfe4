package com.draratro.drbd.mobile.reader.librarycode.externaldb;

import java.util.Vector;

public final class ExternalDbTaskQueue {
    private static ExternalDbTaskQueue instance;
    /**
     * lock guards queue. enqueue releases lock before it takes signal, as the worker takes lock
     * (through isEmpty) while it holds signal.
     */
    static Object lock = new Object();
    private Vector queue;
    private Object signal;
    
    private ExternalDbTaskQueue() {
        queue = new Vector();
        signal = new Object();
    }

    /**
     * singleton getInstance method
     * 
     * @return this class instance
     */
    public static synchronized ExternalDbTaskQueue getInstance() {
        synchronized(lock){
        if (instance == null) {
                instance = new ExternalDbTaskQueue();
            }
            return instance;
        }
    }

    /**
     * Find index with priority.
     * @return index of priority element
     */
    private int findPriorityIndex() {
        // This returns the first priority task, or 0 when there is none, so tasks otherwise leave
        // in FIFO order. It is called from inside lock, which is reentrant.
        int index = 0;
        synchronized(lock){
            for (int i = 0; i < queue.size(); i++) {
                ExternalDbTask task = (ExternalDbTask) queue.elementAt(i);
                if (task.isPriority()) {
                    index = i;
                    break;
                }
            }
            return index;
        }
    }

    /**
     * enque a request into the queue
     * 
     * @param request request object to be inserted in the request queue
     */
    public final void enqueue(ExternalDbTask request) {
        synchronized(lock){
            queue.addElement(request);
        }
        synchronized (signal) {
            // notify wakes only one thread waiting on signal.
            signal.notify();
        }
    }

    /**
     * On an empty queue, Vector.elementAt throws, so callers check isEmpty first.
     */
    public final ExternalDbTask dequeue() {
        synchronized(lock){
            ExternalDbTask result;
            int index = findPriorityIndex();
            result = (ExternalDbTask) queue.elementAt(index);
            queue.removeElementAt(index);
            return result;
        }
    }

    public final boolean isEmpty() {
        synchronized(lock){
             return queue.isEmpty();
        }
    }

    public final Object getSignal() {
        synchronized(lock){
            return signal;
        }
    }
}
