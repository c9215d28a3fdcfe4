package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.SDScanManager;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Thumbnail;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService;
import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.ThumbnailService;
import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.ThumbnailServiceStub;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This is a singleton class that manages and interacts (binds) with the
 * <code>ThumbnailService</code> via <code>ThumbnailServiceConnection</code>.
 * Note that application user <b>should not bind and unbind the service
 * manually</b> instead they should rely on this class to process the thumbnails
 * for them.
 * <p>
 * The clients of this class should call only the following public methods:
 * <li>getInstance()
 * <li>processBook()
 * <li>registerListener()
 * <li><b>unregisterListener()</b>
 * </p>
 * <p>
 * IMPORTANT: Clients of this class <b>must unregister listeners</b>. Missing to
 * do so will result in memory leaks and will disallow the events associated
 * with the listeners to be GC'd.
 * </p>
 */
public class BookThumbnailServiceProvider 
{
	// Constants
	//
	final static String TAG = BookThumbnailServiceProvider.class.getSimpleName();

	// Internal data and structures
	//
	private static volatile BookThumbnailServiceProvider instance = null;

	Context context = null;
	IThumbnailService thumbnailService = null;
	ThumbnailServiceConnection serviceConnection = null;
	/**
	 * When false, no result is written to the DB, whatever each request's skipDbUpdate says.
	 * Defaults to true.
	 */
	private boolean 			dbUpdateProcessing = true;
	/**
	 * Pending ThumbnailState and CheckpointState entries in insertion order. Every access locks on
	 * the set itself.
	 */
	private volatile Set 		processingList;
	private volatile Set 		thumbnailListeners;
	private volatile Set 		checkpointListeners;
	private EventProcessor		eventProcessor;
	private Thread				worker;
	

	/**
	 * Private constructor to enforce the Singleton pattern.
	 */
	private BookThumbnailServiceProvider () 
	{
		LogAdapter.verbose (TAG, "BookThumbnailServiceProvider()");

		// The application context is used, not a caller's Activity, because this singleton keeps
		// the context and binds the service for as long as it lives.
		this.context = ReaderApp.getInstance().getApplicationContext(); 
		// LinkedHashSet keeps FIFO order and ignores an entry that is already queued.
		// ThumbnailState does not override equals here, so only the same object counts as a
		// duplicate. An enum checkpoint queued twice before it is reached stays queued once, at
		// its first position.
		this.processingList = new LinkedHashSet();
		this.thumbnailListeners = new HashSet();
		this.checkpointListeners = new HashSet();
		this.eventProcessor = new EventProcessor();
		this.dbUpdateProcessing = true;
	}

	
	/**
	 * This represents the connection to the remote <code>ThumbnailService</code>.
	 * It implements the <code>ServiceConnection</code> interface for handling
	 * (dis-)connection events.
	 */
	class ThumbnailServiceConnection implements ServiceConnection 
	{
		// Instance data
		//
		final BookThumbnailServiceProvider owner;
		private final String logTag;
		/**
		 * Set by disconnectService when this connection is dropped. Once true, later system
		 * callbacks for this connection are ignored, so a stale connection cannot overwrite
		 * thumbnailService or trigger another restart.
		 */
		boolean disconnected;

		
		private ThumbnailServiceConnection (BookThumbnailServiceProvider owner) 
		{
			this.owner = owner;
			this.logTag = TAG +  ":" + ThumbnailServiceConnection.class.getSimpleName();
			this.disconnected = false;
		}
		
		
		@Override
		public void onServiceConnected (ComponentName name, IBinder binder) 
		{
			if (disconnected)
				return;

			LogAdapter.verbose (logTag, "onServiceConnected()");
			// The binder must be stored before the worker starts, because processNext2 calls
			// thumbnailService directly.
			owner.thumbnailService = ThumbnailServiceStub.asInterface (binder);
			owner.startProcessing ();
		}


		/**
		 * Implements the ServiceConnection.onServiceDisconnected() method. This
		 * method will be called when the connection to the ThumbnailService is
		 * lost, which happens for example if the service process is killed.
		 * The provider then unbinds from the service, which will eventually lead
		 * to new rebinding attempts as long as there are requests for
		 * processing books.
		 */
		@Override
		public void onServiceDisconnected (ComponentName name) 
		{
			// Same guard: a connection that was already replaced must not unbind or restart the
			// current one.
			if (disconnected)
				return;

			LogAdapter.verbose (logTag, "onServiceDisconnected()");
			LogAdapter.verbose (TAG, "unbindService()");
			try 
			{
				if (owner.serviceConnection != null) 
				{
					owner.context.unbindService (owner.serviceConnection);
				} 
				else 
				{
					LogAdapter.verbose (TAG, "Service not bound.");
				}
			} 
			catch (Exception e) 
			{
				LogAdapter.errorWithException (TAG, "unbindService()", e);
			} 
			finally 
			{
				ThumbnailService.clearThumbnailCache ();
				// Runs even if unbinding throws. restartService discards this connection and binds
				// again only if requests are still queued, so a killed service process is
				// reconnected only while work remains.
				owner.restartService ();
			}

		}
	}

	
	/**
	 * This segment wraps an input <code>Book</code> for processing via
	 * <code>ThumbnailService</code>. Its purpose is
	 * <ul>
	 * <li>To associate the input <code>Book</code> with the output result.
	 * <li>Provide a container for the output result (a file path).
	 * <li>Define if this request should update the shared Reader DB once done.
	 * <li>Define if notification listeners should be notified once the request
	 * is completed.
	 * <li>Provide a container for storing a callback to an optional
	 * <code>ThumbnailNotification</code> listener.
	 * </ul>
	 *
	 */
	public static class ThumbnailState implements ProcessingSetInterface 
	{
		// Instance data.
		//
		Book book = null;
		String thumbnailPath = null;
	
		/**
		 * skipDbUpdate only bypasses the built-in DB write, and skipListeners only bypasses
		 * registered listeners. The per-request notification is called in either case.
		 */
		boolean skipDbUpdate = false;
		boolean skipListeners = false;
		ThumbnailNotification notification;

	
		
		public ThumbnailState (Book book) 
		{
			this.book = book;

		}
		
		/**
		 * @param book
		 * @param callback
		 */
		public ThumbnailState (Book book, ThumbnailNotification callback) 
		{
			this (book);

			this.notification = callback;

		}

		
		/**
		 * Shortcut constructor call with specified callback for notifications.
		 * 
		 * @param book
		 * @param notification
		 * @param skipDbUpdate
		 * @param skipListeners
		 */
		public ThumbnailState (
				Book book, 
				ThumbnailNotification notification, 
				boolean skipDbUpdate, 
				boolean skipListeners) 
		{
			this (book, skipDbUpdate, skipListeners);
			this.notification = notification;

		}


		/**
		 * This constructor call results in not receiving notification events
		 * about the execution of the result.
		 * 
		 * @param book
		 * @param skipDbUpdate
		 * @param skipListeners
		 */
		public ThumbnailState (Book book, boolean skipDbUpdate, boolean skipListeners) 
		{
			this (book);

			this.skipDbUpdate = skipDbUpdate;
			this.skipListeners = skipListeners;

		}


		/**
		 * Object that was processed (if available).
		 * 
		 * @return
		 */
		public Book getBook () 
		{
			return this.book;
		}


		/**
		 * Result of thumbnail processing. Null in case of failure.
		 * 
		 * @return
		 */
		public String getThumbnailPath () 
		{
			return thumbnailPath;
		}


		/**
		 * Utility method for determining if a processing succeeded or failed.
		 * 
		 * @return If both a <code>Book</code> and a thumbnail path exist in this structure.
		 */
		public boolean hasSucceeded () 
		{
			// Both values must be set. A remote call that throws leaves thumbnailPath null.
			return thumbnailPath != null  && book != null;
		}


		/**
		 * For convenience, returns the {@link #toString()} representation of
		 * this object with a (+) or a (-) prefix for successes and, respectively
		 * failures.
		 * 
		 * @return
		 */
		public String toResultString () 
		{
			return (hasSucceeded ()) ? "(+) " + toString () : "(-) " + toString ();
		}


		@Override
		public String toString () 
		{
			return (book == null) ? 
					"(Book is NULL)" : 			
					book.getLogString () + " (thumbnail = {" + thumbnailPath + "})";
		}
	}

	
	/**
	 * Built-in handler that runs before per-request callbacks and registered listeners. It stores
	 * successful thumbnails in the DB and shows the scan notifications.
	 */
	static class EventProcessor implements 
		CheckpointNotification, 
		ThumbnailNotification {

		private final static String TAG = BookThumbnailServiceProvider.TAG + 
			":" + EventProcessor.class.getSimpleName ();
		
		private EventProcessor () {}


		@Override
		public void processCheckpoint (CheckpointState state) 
		{
			LogAdapter.verbose (TAG, "Checkpoint: " + state);

			switch (state) 
			{
				case SD_SCAN_STARTED : 
					EntitlementManager.getInstance().showScanStopNotification();
					break;

				case SD_SCAN_COMPLETED : 
					EntitlementManager.getInstance().showScanCompletedNotification();
					// Book DB listeners are fired here, once per completed scan.
					BookDbOperation.fireDbListener ();
					// The scan counts as running until its books have passed this queue.
					SDScanManager.getInstance().notifyScanFinished();
					break;

				case SD_SCAN_CANCELED : 
					EntitlementManager.getInstance().showScanCanceledNotification();
					SDScanManager.getInstance().notifyScanFinished();
					break;

				default : 
					LogAdapter.warning (TAG, "Unknow checkpoint state: " + state);
					break;
			}

		}


		@Override
		public void processThumbnail (ThumbnailState state) 
		{
			if (state != null) 
			{
				Book book = state.getBook ();

				if (state.hasSucceeded ()) 
				{	
					// Load binary data into Book.cover and insert the
					// Book row in to the DB.
					book.setFrontcover (ThumbnailUtil.readFile (state.getThumbnailPath ()));
					BookDbOperation.getInstance ().addBook (book, false);
					// Create thumbnail record in DB.
					ThumbnailDbOperation.getInstance ().addThumbnail (new Thumbnail (book), true);

					LogAdapter.verbose (TAG, "Result: " + state.toResultString ());
				} 
				else 
				{
					LogAdapter.warning (TAG, "Result: " + state.toResultString ());
					
					// Thumbnail failed. Show a toast to notify user.
					EntitlementManager.getInstance();
					// book is non-null here because addToProcessingList2 never queues a thumbnail
					// request without a book. A failed extraction only leaves thumbnailPath null.
					EntitlementManager.showFileSkippedToast (book.getStorage_path ());
				}
			} 
			else 
			{
				LogAdapter.warning (TAG, "Result: Processed book is null!");
			}
		}
	}


	/**
	 * Thread-independent implementation of processNext().
	 */
	final synchronized void startProcessing () 
	{
		// Queue and process elements within a single-instance asynchronous
		// task, as long as
		// the processing list contains elements. We'll process them first in
		// first out order with
		// no interruption (no break), thus -if at least one exists- we'll
		// process the complete
		// list.
		final ThumbnailServiceConnection connection = serviceConnection;
		final Thread previous = worker;
		worker = new Thread (new Runnable () 
		{
			
			/**
			 * Asynchronous task thread.
			 */
			@Override
			public void run () 
			{
				// Waits for the worker of a replaced connection, so only one worker drains the queue.
				if (previous != null)
				{
					try
					{
						previous.join ();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread ().interrupt ();
					}
				}

				// Queue and process elements within a single-instance
				// asynchronous task,
				// as long as the processing list contains elements. We'll
				// process them first
				// in first out order with no interruption (no break), thus if at
				// least one exists
				// we'll process the complete list.
				//
				while (serviceConnection == connection && processNext2 ())
					;

				// A worker whose connection was replaced leaves unbinding to the code that replaced it.
				if (serviceConnection != connection)
					return;

				// Reached once the queue is empty or a remote call failed. The finally block still
				// runs after the return in the catch, and restartService binds again only if
				// requests remain.
				LogAdapter.verbose (TAG, "unbindService()");
				try 
				{
					if (serviceConnection != null) 
					{
						context.unbindService (serviceConnection);
					} 
					else 
					{
						LogAdapter.verbose (TAG, "Service not bound.");
					}
				} 
				catch (Exception e) 
				{
					LogAdapter.errorWithException (TAG, "unbindService()", e);
					return;
				} 
				finally 
				{
					ThumbnailService.clearThumbnailCache ();
					restartService ();
				}
			}
		});
		worker.start ();
	}


	/**
	 * Dispatches notification events for a processed item.
	 */
	private void dispatchResult (ProcessingSetInterface processingSet) 
	{
		// For a thumbnail, the order is: built-in DB update, then the request's own callback, then
		// registered listeners. All of them run on the worker thread.
		if (processingSet == null) 
		{
			LogAdapter.warning (TAG, "Processed book is null. No further processing for notifications.");
			return;
		}

		// Note that those callbacks could execute code on non-UI threads that
		// cannot directly
		// update the UI.

		if (processingSet instanceof ThumbnailState) 
		{
			ThumbnailState state = (ThumbnailState) processingSet;

			// Notify optional DB listener.
			if (dbUpdateProcessing && ! state.skipDbUpdate)
			{
				// A result is written to the DB only when DB processing is enabled globally
				// through setDBUpdateProcessing and the request did not set skipDbUpdate.
				eventProcessor.processThumbnail (state);
			}

			// Notify the callback object provided with the request.
			if (state.notification != null) 
			{
				state.notification.processThumbnail (state);
			}

			// Notify listeners if any defined and if allowed by local
			// notification setting.
			if (! state.skipListeners) 
			{
				// Listeners are called while the set's lock is held. Registering or unregistering
				// from another thread waits until dispatch finishes. Doing so from inside a
				// callback on this thread changes the set during iteration and throws
				// ConcurrentModificationException.
				synchronized (thumbnailListeners) 
				{
					// TODO: This block may execute code on non-UI threads.

					for (ThumbnailNotification listener : (Set<ThumbnailNotification>) thumbnailListeners) 
					{
						listener.processThumbnail (state);
					}
				}
			}
		} 
		else 
		{
			// Anything that is not a ThumbnailState is a CheckpointState, the only other
			// ProcessingSetInterface type.
			CheckpointState state = (CheckpointState) processingSet;

			// Notify fixed DB listener and callback object set via
			// setCallback().
			eventProcessor.processCheckpoint (state);
			// The callback belongs to the enum constant. Every queuing of that checkpoint shares
			// it, and it stays set until setCallback replaces it.
			if (state.callback != null) 
			{
				state.callback.processCheckpoint (state);
			} 

			// Notify listeners if any defined.
			synchronized (checkpointListeners) 
			{
				// TODO: This block may execute code on non-UI threads.

				for (CheckpointNotification listener : (Set<CheckpointNotification>) checkpointListeners) 
				{
					listener.processCheckpoint(state);
				}
			}
		}
	}


	/**
	 * @return A flag reporting if the internal thumbnail list had at least one
	 *         item available for processing before this method was called.
	 */
	final boolean processNext2 () 
	{
		ProcessingSetInterface processingSet = null;

		// Take the oldest entry and remove it under the lock, then call the service outside the
		// lock so callers can keep queuing during the remote call. The entry is removed before it
		// is processed, so a failed request is never retried.
		synchronized (processingList) 
		{
			if (processingList.size () == 0)
				return false;

			Iterator it = processingList.iterator();
			processingSet = (ProcessingSetInterface) it.next ();
			it.remove ();
		}

		LogAdapter.verbose (TAG, "processNext(): " + processingSet);

		try 
		{
			if (processingSet instanceof ThumbnailState) 
			{
				ThumbnailState state = (ThumbnailState) processingSet;
				// thumbnailService is set before this runs, because the worker is only started
				// from onServiceConnected.
				state.thumbnailPath = thumbnailService.extractThumbnail (state.book.getMountPath());
			}
		} 
		catch (Exception e) 
		{
			LogAdapter.error (TAG, "Exception while calling remote service for book: " + processingSet);
			// Returning false ends this worker, which then unbinds the connection and rebinds if
			// entries remain. The new connection's onServiceConnected starts another worker.
			return false;
		} 
		finally 
		{
			// Runs on both paths, so a request whose remote call threw is still dispatched, with a
			// null path, and counts as failed.
			dispatchResult (processingSet);
		}

		return true;
	}


	/**
	 * Once we see that there is at least one item for processing, we bind to
	 * the <code>ThumbnailService</code>.
	 */
	private void bindThumbnailService () 
	{
		// Binding only when no connection exists and work is queued keeps at most one connection.
		// Checking both under the queue lock stops two callers from binding at once.
		synchronized (processingList) 
		{
			// Start the listener if we don't have a connection and
			// there are non processed items.
			if (serviceConnection == null &&
				processingList.size() > 0) 
			{
				LogAdapter.verbose (TAG, "(Re) Starting service...");

				// No service binder present.
				// Connect if there are items to be processed.
				
				LogAdapter.verbose(TAG, "bindService()");
				
				this.serviceConnection = new ThumbnailServiceConnection(this);
				Intent serviceIntent = new Intent();
				String packageName = context.getPackageName();
				String className = ThumbnailService.class.getName();
				serviceIntent.setClassName(packageName, className);
				if (!context.bindService(serviceIntent, 
						serviceConnection,
						Context.BIND_AUTO_CREATE)) 
				{
					LogAdapter.warning(TAG, "Could not connect to thumbnail service.");

					// bindService returned false. The connection is cleared so the next queued
					// request tries to bind again.
					disconnectService ();
				}
			}
		}
	}


	/** 
	 * Drops the current service connection and binds again if items are
	 * left for processing.
	 */
	final void restartService () 
	{
		disconnectService ();
		bindThumbnailService ();
	}


	/**
	 * Marks the current connection as stale and forgets it without unbinding. Its later callbacks
	 * are then ignored through the disconnected flag.
	 */
	private void disconnectService () 
	{
		// Remove the Book thumbnail binder reference, as it is not needed any
		// more.
		thumbnailService = null;
		if (serviceConnection != null) 
		{
			serviceConnection.disconnected = true;
			serviceConnection = null;
		}
	}

	
	/**
	 * Definition of static Book thumbnail processing events (processing
	 * checkpoints) with optional callback interface and built-in Db update.
	 * 
	 */
	public enum CheckpointState implements ProcessingSetInterface 
	{
		// Possible values.
		//
		SD_SCAN_STARTED ("SD scan started."), 
		SD_SCAN_COMPLETED ("SD scan completed."), 
		SD_SCAN_CANCELED ("SD scan canceled.");

	
		// Instance data and structures.
		//
		String label;
		CheckpointNotification callback;

	
		// Ctors.
		//
		CheckpointState (String label) 
		{
			this.label = label;

		}

	
		/**
		 * Returns the same constant so the call can be chained. The callback stays on that
		 * constant for all later uses.
		 */
		public final CheckpointState setCallback (CheckpointNotification callback) 
		{
			this.callback = callback;
			return this;
		}


		@Override
		public final String toString () 
		{
			return this.label;
		}
	}

	
	/**
	 * Definition of a callback containing method to be executed upon
	 * processing a book based on a given request.
	 * <p>
	 * Note that implementers of this interface <b>must de-register</b> the
	 * interface object via the
	 * {@link BookThumbnailServiceProvider#unregisterListener(ThumbnailNotification)}
	 * call. Failing to do so will result in keeping a static reference to the
	 * registered object and thus possible memory leaks.
	 * </p>
	 * 
	 */
	public interface ThumbnailNotification 
	{
		/**
		 * This call will be executed upon processing a <code>Book</code> based
		 * on a given request.
		 * 
		 * @param state
		 */
		public void processThumbnail (ThumbnailState state);
	}

	
	/**
	 * Definition of a callback containing method to be executed upon
	 * processing a resource on checkpoint stored in instances of the
	 * <code>CheckpointState</code>.
	 * <p>
	 * The above callback can be passed as an option to the
	 * <code>CheckpointState.setCallback()</code> call, or can be registered as a
	 * static listener via a call to {@link #registerListener(CheckpointNotification)}.
	 * </p>
	 * <p>
	 * Note that implementers of this interface <b>must de-register</b> the
	 * interface object via the
	 * {@link BookThumbnailServiceProvider#unregisterListener(CheckpointNotification)}
	 * call. Failing to do so will result in keeping a static reference to the
	 * registered object and thus possible memory leaks.
	 * </p>
	 * 
	 */
	public interface CheckpointNotification 
	{
		/**
		 * This call be executed upon reaching on a given checkpoint by the
		 * processing thread.
		 * 
		 * @param state
		 */
		public void processCheckpoint (CheckpointState state);
	}

	
	/**
	 * Tagging interface for differentiating processing entry types
	 * (as defined in
	 * {@link BookThumbnailServiceProvider.CheckpointState} and
	 * {@link BookThumbnailServiceProvider.ThumbnailState}).
	 */
	interface ProcessingSetInterface 
	{
	}

	
	// The Singleton pattern.
	//
	/**
	 * Enforces the Singleton pattern.
	 * 
	 * @return The unique instance of this class.
	 */
	public synchronized static BookThumbnailServiceProvider getInstance () 
	{
		LogAdapter.verbose (TAG, "getInstance()");

		if (instance == null)
			instance = new BookThumbnailServiceProvider ();

		return instance;
	}


	/**
	 * @return A flag reporting if there is any processing state written in the
	 *         thumbnail processing table.
	 */
	public boolean isProcessingList () 
	{
		synchronized (processingList) 
		{
			return ! processingList.isEmpty ();
		}
	}

	
	/**
	 * Registers a <code>Book</code> request for retrieving its thumbnail. Once
	 * the request is ready for processing, it will be used to call the remote
	 * <code>ThumbnailService</code> for extracting the requested thumbnail from
	 * metadata.
	 * 
	 * @param originBook
	 */
	public void processBook (Book originBook) 
	{
		processBook (new ThumbnailState (originBook));
	}


	/**
	 * Registers a <code>Book</code> request for retrieving its thumbnail. Once
	 * the request is ready for processing, it will be used to call the remote
	 * <code>ThumbnailService</code> for extracting the requested thumbnail from
	 * metadata.
	 * 
	 * @param originBook
	 * @param notificationCallback
	 */
	public void processBook (Book originBook, ThumbnailNotification notificationCallback) 
	{
		processBook (new ThumbnailState (originBook, notificationCallback));
	}


	/**
	 * Registers a <code>Book</code> request for retrieving its thumbnail. Once
	 * the request is ready for processing, it will be used to call the remote
	 * <code>ThumbnailService</code> for extracting the requested thumbnail from
	 * metadata.
	 * 
	 * @param originBook
	 * @param notificationCallback
	 * @param skipDbUpdate
	 * @param skipListeners
	 */
	public void processBook (Book originBook, 
		ThumbnailNotification notificationCallback, 
		boolean skipDbUpdate, 
		boolean skipListeners) 
	{
		processBook (new ThumbnailState (
			originBook, notificationCallback, 
			skipDbUpdate, skipListeners));
	}


	/**
	 * Registers a <code>Book</code> request for retrieving its thumbnail. Once
	 * the request is ready for processing, it will be used to call the remote
	 * <code>ThumbnailService</code> for extracting the requested thumbnail from
	 * metadata.
	 * 
	 * @param originBook
	 * @param skipDbUpdate
	 * @param skipListeners
	 */
	public void processBook (Book originBook, 
		boolean skipDbUpdate, 
		boolean skipListeners)
	{
		processBook (
			new ThumbnailState (
				originBook,
				skipDbUpdate,
				skipListeners));
	}

	
	/**
	 * Registers a thumbnail processing state <code>ThumbnailState</code>.
	 */
	public void processBook (ThumbnailState startState) 
	{
		// Queue first, then bind, because bindThumbnailService does nothing while the queue is
		// empty.
		addToProcessingList2 (startState);
		bindThumbnailService ();
	}

	
	/**
	 * Registers thumbnail processing requests. Processing will start after
	 * queueing all this requests.
	 */
	public void processBook (Collection startStateList) 
	{
		// Every element must be a ThumbnailState, or the cast throws ClassCastException. Binding
		// is requested once, after the whole batch is queued.
		for (Iterator iter = startStateList.iterator(); iter.hasNext();) 
		{
			ThumbnailState bookState = (ThumbnailState) iter.next();
			addToProcessingList2 (bookState);
		}
		
		bindThumbnailService ();
	}

	
	/**
	 * Registers a checkpoint for processing. Once processing reaches this
	 * checkpoint, the <code>CheckpointNotification</code> listeners will be
	 * notified.
	 * 
	 */
	private void queueCheckpoint (CheckpointState checkpointState) 
	{
		addToProcessingList2 (checkpointState);
		bindThumbnailService ();
	}

	
	/**
	 * Registers a processing state item for retrieving <code>Book</code> thumbnails.
	 * 
	 * @return false if the item is null or a thumbnail request without a book.
	 */
	private boolean addToProcessingList2 (final ProcessingSetInterface processingObject)
	{
		LogAdapter.verbose (TAG, "addToProcessingList(): " + processingObject);
		
		boolean valid = true; 
		
		// Find if this is of object ThumbnailState and if the book object is valid
		if (processingObject instanceof ThumbnailState && (((ThumbnailState) processingObject).book == null)) 
		{
			// A thumbnail request without a book is refused. Checkpoints need no book.
			valid = false;
		}

		if (processingObject != null && valid) 
		{
			// The Set type is set to LinkedHashSet to keep the order 
			// while efficiently detecting duplicates.
			synchronized (processingList) 
			{
				processingList.add (processingObject);
			}
		} 
		else 
		{
			return false;
		}

		return true;
	}


	/**
	 * Add a listener to the list of checkpoint listeners. This method may be
	 * called from any object implementing the <code>CheckpointNotification</code>
	 * interface. Note that all state-dependent and state-independent 
	 * <code>CheckpointState</code>s will receive events (individually) once
	 * reaching the actual checkpoints.
	 * <p>
	 * IMPORTANT: The application <b>must unregister the listener</b>, otherwise
	 * it will not be Gc'd and thus will have a static object participating in
	 * notification events.
	 * </p>
	 * 
	 * @param listener
	 */
	public void registerListener (CheckpointNotification listener) 
	{
		if (listener != null) 
		{
			synchronized (checkpointListeners) 
			{
				LogAdapter.verbose (
					TAG, 
					"registerListener(): " + "listener = " + 
						listener.getClass ().getSimpleName ());
				checkpointListeners.add (listener);
			}
		} 
		else 
		{
			LogAdapter.warning (TAG, "registerListener(): " + "Listener passed for registering is null.");
		}
	}


	/**
	 * Add a listener to the list of thumbnail listeners. This method may be
	 * called from any object implementing the <code>ThumbnailNotification</code>
	 * interface. Note that all state-dependent and state-independent
	 * <code>ThumbnailState</code>s will receive events (individually) once
	 * processed.
	 * <p>
	 * IMPORTANT: The application <b>must unregister the listener</b>, otherwise
	 * it will not be Gc'd and thus will have a static object participating in
	 * notification events.
	 * </p>
	 * 
	 * @param listener
	 */
	public void registerListener (ThumbnailNotification listener) 
	{
		if (listener != null) 
		{
			synchronized (thumbnailListeners) 
			{
				LogAdapter.verbose (
					TAG, 
					"registerListener(): " + "listener = " + 
						listener.getClass ().getSimpleName ());
				thumbnailListeners.add(listener);
			}
		} 
		else 
		{
			LogAdapter.warning (TAG, "registerListener(): " + "Listener passed for registering is null.");
		}
	}


	public void setDBUpdateProcessing (boolean dbProcessing) 
	{
		this.dbUpdateProcessing = dbProcessing;
	}


	/**
	 * Creates a checkpoint to notify all <code>CheckpointListeners</code> that
	 * the SD scan thread was canceled. By using
	 * {@link BookThumbnailServiceProvider#setSDScanStartedCheckpoint()} and
	 * {@link BookThumbnailServiceProvider#setSDScanCompletedCheckpoint()}
	 * respectively, a client of this class can notify that an SD scan was just
	 * started or completed.
	 */
	public void setSDScanCanceledCheckpoint () 
	{
		// Remove scheduled thumbnails.
		synchronized (processingList) 
		{
			LogAdapter.verbose (
					TAG, 
				"cancelProcessingList(): " + "removing " + 
						processingList.size() + " items");

			// Cancelling drops every pending request, including earlier checkpoints, before the
			// cancel checkpoint is queued. The cancel checkpoint is therefore processed next, and
			// no thumbnail queued before the cancel follows it.
			processingList.clear();
		}
		queueCheckpoint (CheckpointState.SD_SCAN_CANCELED);
	}


	/**
	 * Creates a checkpoint to notify all <code>CheckpointListeners</code> that
	 * the SD scan thread has completed. By using
	 * {@link BookThumbnailServiceProvider#setSDScanStartedCheckpoint()}
	 * and
	 * {@link BookThumbnailServiceProvider#setSDScanCanceledCheckpoint()}
	 * respectively, can notify that an SD scan was just started or was canceled.
	 */
	public void setSDScanCompletedCheckpoint () 
	{
		queueCheckpoint(CheckpointState.SD_SCAN_COMPLETED);
	}


	/**
	 * Creates a checkpoint to notify all <code>CheckpointListeners</code> that
	 * the SD scan thread has just started. By using
	 * {@link BookThumbnailServiceProvider#setSDScanCompletedCheckpoint()}
	 * and
	 * {@link BookThumbnailServiceProvider#setSDScanCanceledCheckpoint()}
	 * respectively, a client of this class can notify that an SD scan was
	 * completed or was canceled.
	 */
	public void setSDScanStartedCheckpoint () 
	{
		queueCheckpoint(CheckpointState.SD_SCAN_STARTED);
	}


	/**
	 * This will remove the given object from the list of checkpoint listeners.
	 * Note that to avoid garbage objects and memory leaks, this method <b>MUST</b>
	 * be called IF a <code>registerListener(CheckpointNotification)</code>
	 * call was previously executed for an instance of the event object.
	 * 
	 * @param listener
	 * @return
	 */
	public boolean unregisterListener (CheckpointNotification listener) 
	{
		boolean removed = false;

		if (listener != null) 
		{
			synchronized (checkpointListeners) 
			{
				LogAdapter.verbose (
					TAG, 
					"unregisterListener(): " + "listener = " + 
						listener.getClass ().getSimpleName ());
				removed = checkpointListeners.remove (listener);
			}
		} 
		else 
		{
			LogAdapter.warning (TAG, "registerListener(): " + "Listener passed for registering is null.");
		}

		return removed;
	}


	/**
	 * This will remove the given object from the list of thumbnail listeners.
	 * Note that to avoid garbage objects and memory leaks, this method <b>MUST</b>
	 * be called IF a <code>registerListener(ThumbnailNotification)</code>
	 * call was previously executed for an instance of the event object.
	 * 
	 * @param listener
	 * @return
	 */
	public boolean unregisterListener(ThumbnailNotification listener) 
	{
		boolean removed = false;

		if (listener != null) 
		{
			synchronized (thumbnailListeners) 
			{
				LogAdapter.verbose (TAG, 
					"unregisterListener(): " + "listener = " + listener.getClass().getSimpleName ());
				removed = thumbnailListeners.remove (listener);
			}
		} 
		else 
		{
			LogAdapter.warning (TAG, "registerListener(): " + "Listener passed for registering is null.");
		}

		return removed;
	}
}
