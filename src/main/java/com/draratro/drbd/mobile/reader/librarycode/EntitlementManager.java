/*
 * Acts as a process-wide hub for library feedback: scan-progress notifications, toasts,
 * entitlement-process state with listener fan-out, and the deauthorization flow. Background code
 * reports entitlement progress through the static notify methods. These update a processing flag
 * and message under stateLock and then call every registered EntitlementListener, while
 * getEntitlementsState reads that pair back. Scan notifications share one ID and one reused
 * Notification.Builder; a completed or canceled message appears no sooner than two seconds after
 * the last stop message and is cancelled five seconds after it appears. handleMessage turns
 * integer message codes into toasts posted to the main thread, and startDeauthorization hands work
 * to a DeauthorizationDialog, which reports back through onResult before the caller's callback is
 * invoked.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.android.net.NetworkUtils;
import com.draratro.drbd.mobile.reader.librarycode.callback.EntitlementListener;
import com.draratro.drbd.mobile.reader.librarycode.callback.OperationResult;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.DeauthorizationDialog;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.preferences.ConfigPreferences;

import java.util.ArrayList;

public final class EntitlementManager implements DeauthorizationCallback
{
    private static final String TAG = "GUIOperations";

    /**
     * Every scan notification is posted and cancelled under this single ID, so a new one replaces
     * whichever scan message is showing.
     */
    private static final int SCAN_NOTIFICATION_ID = 10001;

    /**
     * Created lazily by getInstance; the static toast, animation and listener helpers work without
     * it.
     */
    private static EntitlementManager instance = null;
    
    /**
     * Read and written only under stateLock together with processMessage, so getEntitlementsState
     * returns a matching pair; starts out false.
     */
    private static boolean entitlementsProcessing;
    /**
     * Set once the airplane-mode toast has been shown and cleared when the check next reports
     * otherwise, so the warning appears once per airplane-mode period.
     */
    private static boolean airplaneModeToastShown = false;

	/**
	 * Raw list of EntitlementListener objects; every access synchronizes on the list itself, and
	 * the notify loops call listeners while holding that lock.
	 */
	private static ArrayList listeners = new ArrayList();;
	private static String processMessage = null;
    /**
     * Guards entitlementsProcessing and processMessage.
     */
    private static Object stateLock = new Object();

    private static final String ENTITLEMENT_FIRST_SYNC = "Entitlement_First_Sync";
    /**
     * Initialised with the application in the constructor; used to persist the first-sync flag.
     */
    ConfigPreferences settings;
    
    /** Entitlement first-sync flag, persisted under ENTITLEMENT_FIRST_SYNC. */
    private boolean  entitlementFirstSync = false;


    /**
     * Callback from the latest startDeauthorization call; onResult forwards to it and it is not
     * cleared afterwards, so a later result goes to the same callback.
     */
    private DeauthorizationCallback deauthorizationCallback = null;

    /**
     * Serializes buildNotification's use of notificationBuilder against the delayed task that
     * resets it to null.
     */
    Object notificationLock = new Object();
    /**
     * Reused across notifications, so the small icon and content intent are set only when it is
     * created; after a delayed scan message is cancelled it is reset to null and the next build
     * starts afresh.
     */
    Notification.Builder notificationBuilder = null;
    
    /**
     * Uptime in milliseconds of the last stop notification; 0 until one is shown, which makes the
     * first delayed message show at once.
     */
    private long lastNotificationTime = 0;
    
    /**
     * Most recent dialog created by startDeauthorization; null until one has been started with a
     * non-null activity.
     */
    private DeauthorizationDialog deauthorizationDialog;

   /**
    * Initialises the preferences with the application before reading the first-sync flag, which
    * defaults to false when nothing is stored.
    */
   private EntitlementManager()
    {
        settings = ConfigPreferences.getInstance();
        settings.init(ReaderApp.getInstance());
        entitlementFirstSync = ConfigPreferences.getInstance().getBoolValue(
                ENTITLEMENT_FIRST_SYNC, false);
    }
    
    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static EntitlementManager getInstance()
    {
        if (instance == null) {
            instance = new EntitlementManager();            
        }
        return instance;
    }
    
    /**
     * Builds a notification whose title and ticker are the given texts; tapping it fires an empty
     * immutable Intent. Below API 11 it uses the legacy constructor with empty content text;
     * otherwise it updates the shared builder under notificationLock, calling getNotification
     * below API 16 and build from 16 on.
     */
    private Notification buildNotification(CharSequence aTitle,
            CharSequence aTicker) {
		// API levels below 11 get the legacy icon, matching the legacy constructor path below.
		int icon = Build.VERSION.SDK_INT < 11 ? DrawableIds.notificationIconLegacy
				: DrawableIds.notificationIcon;

		Notification noti = null;
		PendingIntent pendingIntent = PendingIntent.getActivity(SessionManager
				.getAppContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

		if (Build.VERSION.SDK_INT < 11) {
			noti = new Notification(icon, aTicker, System.currentTimeMillis());

			noti.setLatestEventInfo(SessionManager.getAppContext(), aTitle, "",
					pendingIntent);
		} else {
			synchronized (notificationLock) {
				if (notificationBuilder == null) {
					notificationBuilder = new Notification.Builder(
							SessionManager.getAppContext()).setSmallIcon(icon)
							.setContentIntent(pendingIntent);
				}

				// Only title and ticker change per call; the icon and content intent from creation
				// carry over.
				notificationBuilder.setContentTitle(aTitle).setTicker(aTicker);

				noti = Build.VERSION.SDK_INT < 16 ? notificationBuilder
						.getNotification() : notificationBuilder.build();
			}
		}
		return noti;
    }
    
    /**
     * Fill variant: scales the drawable to cover the display and anchors it at the top-left with
     * no offset.
     */
    public static Matrix computeFitMatrix(Drawable drawable, float displayWidth, float displayHeight)
    {
        return computeFitMatrix(drawable,displayWidth,displayHeight,false, false);
    }
    
    /**
     * With scaleToFit the smaller ratio is used so the whole image fits; otherwise the larger
     * ratio is used so the image covers the area, the overflow is cropped and there is no
     * translation. Example: a 100x200 drawable in a 300x300 area gives ratios 3 and 1.5, so the
     * fill scale is 3 and the fit scale is 1.5.
     */
    public static Matrix computeFitMatrix(Drawable drawable, float displayWidth, float displayHeight, boolean scaleToFit, boolean isTablet)
    {
        Matrix matrix = new Matrix();
        
        float orientation = 0f;
        
        float dW = drawable.getIntrinsicWidth();
        float dH = drawable.getIntrinsicHeight();
        
        float wRatio = displayWidth / dW;
        float hRatio = displayHeight / dH;
        float scale = 1f;
        
        if(scaleToFit){
            
            if (wRatio < hRatio){
                scale = wRatio;
            }
            else{
                scale = hRatio;
            }            
        }else{
            
            if (wRatio > hRatio)
            {
                scale = wRatio;
            }
            else
            {
                scale = hRatio;
            }
        }
        
        float vertCenter = 0;
        float horzCenter = 0;
        
        // Only the fit case is offset. On phones the full vertical slack becomes the top offset,
        // pushing the image to the bottom; on tablets it is halved to centre it. Horizontal slack
        // is always halved. Example: 200x100 in 300x300 fits at 1.5 to 300x150, so vertCenter is
        // 150, or 75 on a tablet, and horzCenter is 0.
        if(scaleToFit){
            vertCenter = displayHeight - (dH * scale);
            if(vertCenter < 0) vertCenter = 0;
            if(isTablet){
                vertCenter = vertCenter / 2f;
            }
            
            horzCenter = (displayWidth - (dW * scale)) / 2f;
            if(horzCenter < 0) horzCenter = 0;            
        }
        
        // Values follow Matrix.setValues order: scaleX, skewX, transX, skewY, scaleY, transY, then
        // the perspective row 0, 0, 1; the zero skews leave the image unrotated.
        float[] values = {scale, orientation, horzCenter, orientation, scale, vertCenter, 0, 0, 1};
        
        matrix.setValues(values);
        
        return matrix;
		
	}

    public static String getSyncMessage()
    {
        return ReaderApp.getInstance().getString(StringIds.syncMessage);
    }
    
    public static String getScanStopText()
    {
        return ReaderApp.getInstance().getString(StringIds.scanStopText);
    }

    static NotificationManager getNotificationManager()
    {
        return (NotificationManager) SessionManager.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
        
    public static String getScanText()
    {
        return ReaderApp.getInstance().getString(StringIds.scanText);
    }
    
    /**
     * Endless linear spin of 360 degrees per second around the view's own centre.
     */
    public static RotateAnimation createRotateAnimation()
    {
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setStartOffset(0);
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(new LinearInterpolator());
        
        return anim;
    }

    /**
     * Builds the same endless one-second spin as createRotateAnimation, as a separate instance on
     * each call.
     */
    public static RotateAnimation createSpinnerAnimation()
    {
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setStartOffset(0);
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(new LinearInterpolator());
        
        return anim;
    }

    /**
     * Uses the string resource as both title and ticker, replacing any scan notification already
     * shown under the shared ID.
     */
    private void showScanNotification(int res)
    { 
        CharSequence text = SessionManager.getAppContext().getText(res);
        LogAdapter.verbose(TAG, "showScanNotification: " + text);
        getNotificationManager().notify(SCAN_NOTIFICATION_ID, 
                buildNotification(text, text));
    }

    /**
     * Cancels first, then posts the stop message and stamps lastNotificationTime, which holds back
     * a following completed or canceled message until two seconds have passed.
     */
    public final void showScanStopNotification()
    {
        getNotificationManager().cancel(SCAN_NOTIFICATION_ID);
        showScanNotification(StringIds.scanStopped);
        lastNotificationTime = SystemClock.uptimeMillis();
    }

    /**
     * Schedules the canceled message and then tells SDScanManager straight away that the scan
     * finished, so that call can happen before the message appears.
     */
    public final void showScanCanceledNotification()
    {
        LogAdapter.verbose(TAG, "showScanCanceledNotification");
        showScanNotificationDelayed(StringIds.scanCanceled);
        SDScanManager.getInstance().notifyScanFinished();
    }

    /**
     * Same ordering as the canceled case: the finish notice to SDScanManager does not wait for the
     * delayed message.
     */
    public final void showScanCompletedNotification()
    {
        LogAdapter.verbose(TAG, "showScanCompletedNotification");
        showScanNotificationDelayed(StringIds.scanCompleted);
        SDScanManager.getInstance().notifyScanFinished();
    }
    
    /**
     * Waits whatever remains of two seconds since the last stop notification, shows the message,
     * then cancels it five seconds later and drops the shared builder. Example: a stop shown 500
     * ms ago gives a delay of 1500; one shown 3000 ms ago gives a negative delay, and the message
     * shows at once on the calling thread.
     */
    private void showScanNotificationDelayed(final int res)
    {
        final long delay = 2000 - (SystemClock.uptimeMillis() - lastNotificationTime);
        runDelayed(delay, new Runnable()
        {
            public void run()
            {
                showScanNotification(res);

                // Set timer to remove notification
                runDelayed(5000, new Runnable()
                {
                    public void run()
                    {
                        LogAdapter.verbose(TAG, "showScanStopNotification: canceling stop notification");
                        getNotificationManager().cancel(SCAN_NOTIFICATION_ID);

                        // Nulling the builder under the lock makes the next buildNotification
                        // create a fresh builder instead of reusing this one.
                        synchronized (notificationLock) { 
                            notificationBuilder = null;
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Runs the task synchronously on the caller's thread when delay is zero or negative; otherwise
     * a new thread sleeps for delay milliseconds and then runs it. An interrupted sleep is logged
     * and the task still runs, early.
     */
    private void runDelayed(final long delay, final Runnable task)
    {
        if (delay <= 0) {
            task.run();
        } else {
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        LogAdapter.errorWithException(TAG, "runDelayed: InterruptedException", e);
                    }
                    
                    task.run();
                }
            });
            thread.start();
        }
    }

    
    /**
     * The flag re-arms as soon as the check reports no airplane mode, so the next airplane-mode
     * period warns again. Any failure, in the check or in the toast, is logged rather than thrown.
     */
    public static void checkAirplaneMode(Context context)
    {
        try {
            if (NetworkUtils.isAirplaneModeWithoutNetwork(context)) {
                // airplane mode without network: warn only once
                if (!airplaneModeToastShown) {
                    airplaneModeToastShown = true;
                    try {                    
                        Toast.makeText(context, StringIds.airplaneModeNoNetwork, Toast.LENGTH_LONG).show();                
                    } catch (Exception ex) {
                        LogAdapter.errorWithException(TAG, "checkAirplaneMode: " + ex.toString(), ex);
                    }                    
                }
            } else {
                if (airplaneModeToastShown) {
                    airplaneModeToastShown = false;
                }
            }
        } catch (Exception e) {
            LogAdapter.errorWithException(TAG, "checkAirplaneMode: " + e.toString(), e);
        }
    }
    
    /**
     * Hands the toast to ReaderApp.postToMainThread instead of showing it directly; inside,
     * getApplicationContext is called on the given context, so a null context fails within run and
     * is logged there. Failures when posting are logged too.
     */
    public static void showToastOnUiThread(final Context context, final int id, final int duration)
    {
        try{
            ReaderApp.postToMainThread(new Runnable(){
                public void run() {
                    try {
                        Toast.makeText(context.getApplicationContext(), id, duration).show();
                    } catch (Exception ex) {
                        LogAdapter.errorWithException(TAG, "showToastOnUiThread::run : caught exception: " + ex.toString(), ex);
                    }
                }
            });            
        } catch (final Exception e) {
            LogAdapter.errorWithException(TAG, "showToastOnUiThread: caught exception: " + e.toString(), e);
        }
    }
    
    /**
     * Text variant for already-formatted strings; the duration is always LENGTH_LONG.
     */
    private static void showToastOnUiThread(final Context context, final CharSequence text)
    {
        try{
            ReaderApp.postToMainThread(new Runnable(){
                public void run() {
                    try {
                        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        LogAdapter.errorWithException(TAG, "showToastOnUiThread::run : caught exception: " + ex.toString(), ex);
                    }
                }
            });            
        } catch (final Exception e) {
            LogAdapter.errorWithException(TAG, "showToastOnUiThread: caught exception: " + e.toString(), e);
        }
    }
    
    /**
     * Maps a message's what code to one toast; codes not listed are ignored. showFileSkippedToast
     * calls it directly with a Message it builds itself, and any exception raised while handling
     * is logged.
     */
    public static void handleMessage(Message msg)
    {
        try {
            int savedWhat = msg.what;
            switch(savedWhat) {
            case 7:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.syncOperationCanceled, Toast.LENGTH_LONG);
                break;
                
            case 8:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.statusNotice, Toast.LENGTH_LONG);
                break;
                
            case 9:
            	showToastOnUiThread(SessionManager.getAppContext(), StringIds.deauthorizationFailed, Toast.LENGTH_LONG);
            	break;
            	
            case 13:
            	showToastOnUiThread(SessionManager.getAppContext(), StringIds.bookDownloadSdFull, Toast.LENGTH_LONG);
            	break;
            	
            case 14:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.bookAlreadyAddedToLibrary, Toast.LENGTH_LONG);
                break;
                
            case 15:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.infoNotice, Toast.LENGTH_LONG);
                break;
                
            // The fixed argument is formatted into the string resource, and the result goes
            // through the text toast variant.
            case 18:
                showToastOnUiThread(SessionManager.getAppContext(),
                        SessionManager.getAppContext().getString(StringIds.txtContentUrlBaseNetworkTryAgain, 503));
                break;
                
            case 19:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.syncAllBooksFailed, Toast.LENGTH_LONG);
                break;
                
            // obj is taken as a String and formatted into fileSkippedFormat; null or empty values
            // show nothing, and a non-String obj throws and is logged by the outer catch.
            case 20:
            	String user = (String)msg.obj;
            	if (!TextUtils.isEmpty(user)) {
            		showToastOnUiThread(SessionManager.getAppContext(), SessionManager.getAppContext().getString(StringIds.fileSkippedFormat, user));
            	}	
            	break;
            	
            case 31:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.bookDownloadRetryImmediate, Toast.LENGTH_LONG);
                break;
                
            case 33:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.bookDownloadRetryScheduled, Toast.LENGTH_LONG);
                break;
                
            case 38:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.airplaneModeNoNetwork, Toast.LENGTH_LONG);
                break;
            
            // Passes 5000 as the toast duration where the other cases pass a Toast constant.
            case 40:
            	showToastOnUiThread(SessionManager.getAppContext(), StringIds.providingLocalFiles, 5000);
            	break;
            	
            case 41:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.scanText, Toast.LENGTH_LONG);
                break;
                
            case 42:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.scanStopText, Toast.LENGTH_LONG);
                break;
                
            case 43:
            	showToastOnUiThread(SessionManager.getAppContext(), StringIds.authorizationFailed, Toast.LENGTH_LONG);
            	break;
            	
            case 44:
            	showToastOnUiThread(SessionManager.getAppContext(), StringIds.entitlementsDownloadFailed, Toast.LENGTH_LONG);
            	break;
            	
            case 45:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.bookDownloadFailed, Toast.LENGTH_LONG);
                break;
                
            case 50:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.remoteServerFail, Toast.LENGTH_LONG);
                break;
                
            // Expects obj to be finished text, as showFileSkippedToast supplies; a cast failure or
            // a null obj is logged and nothing is shown. Uses getContext, which falls back when
            // SessionManager has no context.
            case 51:
            	String fileName = null;
            	try {
            		fileName = (String)msg.obj;
            	} catch (Exception e) {
            		LogAdapter.error(TAG, "Could find filename for file skipped toast.");
            		break;
            	}
            	
            	if (null == fileName) {
            		LogAdapter.error(TAG, "No file name sent for file skipped toast");
            		break;
            	}
            	showToastOnUiThread(EntitlementManager.getContext(), fileName);
            	
                break;
                
            case 52:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.bookAddedToLibrary, Toast.LENGTH_SHORT);
                break;
                
            case 53:
                showToastOnUiThread(SessionManager.getAppContext(), StringIds.missingBookFilesRedownload, Toast.LENGTH_SHORT);
                break;
                
            case 54:
            	showToastOnUiThread(SessionManager.getAppContext(), StringIds.sampleFilesMissing, Toast.LENGTH_LONG);
            	break;
            	
            default:
            	break;
            }
        } catch (Exception e) {
            LogAdapter.errorWithException(TAG, "showToastError: msg: " + msg +
                ", caught exception: " + e.toString(), e); 
        }
    }

    /**
     * Reads the flag and the message in one locked step, so a concurrent start or finish cannot
     * pair one call's flag with another's message.
     */
    public static OperationResult getEntitlementsState()
    {
        OperationResult result;
        
        synchronized (stateLock) {           
            result = new OperationResult(entitlementsProcessing, processMessage);
        }
        
        return result;
    }

    /**
     * Synchronized on the list, so an add from another thread waits while a notify loop is
     * running.
     */
    public static void addListener(EntitlementListener l)
    {
        synchronized(listeners) {
            listeners.add(l);
        }       
    }

    /**
     * Same lock as addListener; a listener may remove itself from inside its own callback, since
     * the lock is reentrant on that thread.
     */
    public static void removeListener(EntitlementListener l)
    {
        synchronized(listeners) {
            listeners.remove(l);
        }
    }
    
    /**
     * Formats the name into fileSkippedFormat and routes the text through code 51, which shows it
     * as a long toast.
     */
    public static void showFileSkippedToast(String fileName) {
    	Message msg = new Message();
    	msg.what = 51;
    	msg.obj = getContext().getString(StringIds.fileSkippedFormat, fileName);
    	handleMessage(msg);
    }
    
    /**
     * Asks the current activity to rebuild its options menu on its UI thread; when there is no
     * activity nothing happens.
     */
    public static void notifyEntitlementsProcessCreated()
    {
        LogAdapter.verbose(TAG, "onEntitlementsProcessCreated called");                        

        try {
            final SherlockFragmentActivity activity = SessionManager.getInstance().getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.invalidateOptionsMenu();
                    }
                });
            }
        } catch (Exception e) {
            LogAdapter.errorWithException(TAG, "onEntitlementsProcessCreated: caught exception: " + e.toString(), e);
        }
    }
    
    /**
     * Clears the processing state before notifying, so a listener calling getEntitlementsState
     * already sees the process as finished.
     */
    public static void notifyEntitlementsProcessFinish(boolean canceled)
    {
        if (LogAdapter.loggingEnabled)LogAdapter.verbose(TAG, "onEntitlementsProcessFinish called: canceled=" + canceled);                        

        synchronized (stateLock) {
            entitlementsProcessing = false;
            processMessage = null;
        }
        
        synchronized (listeners) {
            // Walks from the last-added listener to the first; counting down means a listener that
            // removes itself during its callback does not make the loop skip another. Each
            // listener's exception is caught so the remaining listeners are still called.
            for (int itCount = listeners.size(); itCount > 0; itCount--) {
                EntitlementListener l = (EntitlementListener)(listeners.get(itCount - 1));
                try {       
                    l.onEntitlementsProcessFinish(canceled);
                } catch (Exception ex) {
                    if (LogAdapter.loggingEnabled)LogAdapter.errorWithException(TAG, "onEntitlementsProcessFinish: caught exception: " + ex.toString(), ex);
                }
            }
        }
    }
    
    /**
     * Stores the flag and message before notifying, so listeners that query getEntitlementsState
     * already see the process running with this message.
     */
    public static void notifyEntitlementsProcessStart(String message)
    {
        if (LogAdapter.loggingEnabled)LogAdapter.verbose(TAG, "onEntitlementsProcessStart called: message=\"" + message + "\"");                        
        
        synchronized (stateLock)
        {
            entitlementsProcessing = true;
            processMessage = message;
        }
        
        synchronized (listeners)
        {
            for (int itCount = listeners.size(); itCount > 0; itCount--)
            {
                EntitlementListener l = (EntitlementListener)(listeners.get(itCount - 1));
                try
                {
                    l.onEntitlementsProcessStart(message);
                }
                catch (Exception ex)
                {
                    if (LogAdapter.loggingEnabled)LogAdapter.errorWithException(TAG, "onEntitlementsProcessStart: caught exception: " + ex.toString(), ex);
                }
            }
        }
    }
    
    /**
     * Same menu refresh as notifyEntitlementsProcessCreated, run when the process is destroyed.
     */
    public static void notifyEntitlementsProcessDestroyed()
    {
        if (LogAdapter.loggingEnabled)LogAdapter.verbose(TAG, "onEntitlementsProcessDestroyed called");                        

        try {
            final SherlockFragmentActivity activity = SessionManager.getInstance().getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.invalidateOptionsMenu();
                    }
                });
            }
        } catch (Exception e) {
            if (LogAdapter.loggingEnabled)LogAdapter.errorWithException(TAG, "onEntitlementsProcessDestroyed: caught exception: " + e.toString(), e);
        }
    }

    /**
     * Falls back to ReaderApp's application context when SessionManager has none.
     */
    private static Context getContext()
    {
    	Context context = SessionManager.getAppContext();
        if (null == context) {
        	context = ReaderApp.getInstance().getApplicationContext();
        }
        return context;
    }
    
    /**
     * Stores the callback, then gives up with a toast and onResult(false) when no user is logged
     * in. Otherwise a new DeauthorizationDialog, with this manager as its callback, runs the given
     * type; with a null activity nothing runs and the callback is never called. The toast is shown
     * directly, so this is meant to be called on the main thread.
     */
    public final void startDeauthorization(DeauthorizationCallback callBack, DeauthorizationType type, SherlockFragmentActivity activity) {
    	deauthorizationCallback = callBack;

	// Bail out if there is no active session
	if(!SessionManager.isLoggedIn()){
    		Toast.makeText(SessionManager.getAppContext().getApplicationContext(), "Not Logged in!", Toast.LENGTH_SHORT).show();

    		if(deauthorizationCallback != null){
    			deauthorizationCallback.onResult(false);
    		}
    		return;
    	}
    	
    	if(activity != null){
    		
    		deauthorizationDialog = new DeauthorizationDialog(activity, this);
    		deauthorizationDialog.runDeauthorization(type);
    	}
	
    }
    
    /**
     * Receives the dialog's result; on success saves the last content source before forwarding,
     * and does nothing if no callback was registered.
     */
    @Override
    public final void onResult(boolean success){
    	
    	if(deauthorizationCallback != null){
    		if(success){
    			ReaderApp.saveLastContentSource();
    		}
    		deauthorizationCallback.onResult(success);
    	}
    }

	/**
	 * Updates the cached flag and persists it, so the constructor reads the same value on the next
	 * start.
	 */
	public final void setEntitlementFirstSync(boolean firstSync) {
		entitlementFirstSync = firstSync;
		settings.setBoolValue(ENTITLEMENT_FIRST_SYNC, firstSync);
	}

	public final boolean getEntitlementFirstSync() {
		return entitlementFirstSync;
	}

	public final DeauthorizationDialog getDeauthorizationDialog() {
		return deauthorizationDialog;
	}

    
}
