/*
 * Turns a status code, activation notice and error type into app reactions: posting a numbered
 * Message to EntitlementManager, flagging the device as suspended and telling HomeActivity, or
 * expiring the token and restarting the app. The SSL, clock and -20102 checks exclude each other
 * and everything after them. In the final branch the suspension, expiry, lost-device and token
 * checks each run on their own, followed by either -20504 or one notice message. Calling setBook
 * first switches several codes to their download variants and attaches the book.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.os.Message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.DeauthUtil;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * class to hold the error actions. Introduced to make the error
 * handling code reusable.
 * 
 * 
 */
public final class ErrorActionHandler 
{
	/** if the current error is from a download, or else from sync.
	 * Set through setBook so that proper download and general alerts are given.
	 */
	boolean isDownloadError = false;
	/**
	 * Book attached to the message with code 31; it stays null unless setBook was called.
	 */
	Book book = null;

	/**
	 * function to report error action based on the given error params
	 * 
	 * @param statusCode
	 * @param notice
	 * @param error
	 * @param err_msg
	 */
	public void reportAction(int statusCode, ActivationStatus notice,
			AdobeErrorType error, String err_msg) 
	{
		LogAdapter.verbose("CoreCallBack takeAction: ", 
				"statusCode: " + statusCode + ", err_msg: " + err_msg + ", notices: "
				+ notice + ", errors: " + error + ", isDownloadError: " + isDownloadError); //$NON-NLS-1$
		
		// Any exception raised while handling is caught below and only logged, so reportAction
		// never throws to its caller.
		try {
			if (notice == ActivationStatus.SSLPeerUnverified) 
			{
				LogAdapter.verbose("CoreCallBack takeAction: ", 
						"SSLPeerUnverified error : " + statusCode); //$NON-NLS-1$
				Message msg = new Message();
				if (isDownloadError)
					msg.what = 50;
				else
					msg.what = 50;

				// The returned instance is discarded; handleMessage is called statically on the
				// class.
				EntitlementManager.getInstance();
				EntitlementManager.handleMessage(msg);
			} 
			else if ((notice == ActivationStatus.ClockError || statusCode == -20003) ||
					 (statusCode == -20004)) 
			{
				// Reached for notice ClockError or status -20003 or -20004; a download error sends
				// 13, any other error sends 7.
				LogAdapter.verbose("CoreCallBack takeAction: ", "clock error : " + statusCode); //$NON-NLS-1$
				Message msg = new Message();
				if (isDownloadError)
					msg.what = 13;
				else
					msg.what = 7;
				EntitlementManager.getInstance();
				EntitlementManager.handleMessage(msg);
			} 
			else if (statusCode == -20102) 
			{
				// Status -20102 always sends 43, whether or not the error came from a download.
				LogAdapter.verbose("CoreCallBack takeAction: ", "error : " + statusCode); //$NON-NLS-1$
				Message msg = new Message();
				msg.what = 43;
				EntitlementManager.getInstance();
				EntitlementManager.handleMessage(msg);
			}
			else {
				/* check for the corresponding error types */
				if ((statusCode == -50502) || (notice == ActivationStatus.Suspended)) 
				{
					// The suspended flag is saved to preferences even when no HomeActivity is
					// showing; only the message depends on that activity.
					NetworkPreferences.getInstance().setBoolValue("isDeviceSuspended", true); //$NON-NLS-1$
					SherlockFragmentActivity cn = SessionManager.getInstance().getActivity();
					if ((null != cn)
							&& (SessionManager.getInstance().getActivity() instanceof HomeActivity)) 
					{
						Message deviceSuspended = new Message();
						deviceSuspended.what = 25; // send msg to home activity alone.
						((HomeActivity) cn).sendMsg(deviceSuspended);
					}
				}
				// These checks are separate ifs, so one report can trigger several actions, for
				// example -50502 with notice BookExpired both marks suspension and sends 31.
				if ((statusCode == -40803) || (notice == ActivationStatus.BookExpired)) 
				{
					Message m = new Message();
					m.obj = book;
					m.what = 31;
					EntitlementManager.getInstance();
					EntitlementManager.handleMessage(m);
				}
				if ((statusCode == -50503) || (notice == ActivationStatus.MarkedAsLost)) 
				{
					// The database tables are reset even when nobody is logged in; only the token
					// expiry and restart depend on login.
					DeauthUtil.updateDbTablesOnReset();
					try 
					{
						// A failure in the login check, expiry or restart is logged here and does
						// not stop the checks that follow.
						if (SessionManager.isLoggedIn())
						{
							SessionManager.forceTokenExpired();

							/* Relaunch the login activity. */ 
							LogAdapter.verbose("CoreCallBack", "Relaunch Login Activity (statusCode=" + statusCode + ", notice=" + notice + ")"); //$NON-NLS-1$
							ReaderApp.getInstance().restartWithService();
						}
					} 
					catch (Exception e1) 
					{
						LogAdapter.verbose("CoreCallBack takeAction: ", e1.toString()); //$NON-NLS-1$
					}
				}
				// Handled like a lost device, but without resetting the database tables.
				if ((statusCode == -20011) || (notice == ActivationStatus.NeedAuthToken)) 
				{
					try 
					{
						if (SessionManager.isLoggedIn()) 
						{
							SessionManager.forceTokenExpired();

							/* Relaunch the login activity. */ 
							LogAdapter.verbose("CoreCallBack", "Relaunch Login Activity (statusCode=" + statusCode + ", notice=" + notice + ")"); //$NON-NLS-1$
							ReaderApp.getInstance().restartWithService();
						}
					} 
					catch (Exception e1) 
					{
						LogAdapter.verbose("CoreCallBack takeAction: ", e1.toString()); //$NON-NLS-1$
					}
				}
				// Status -20504 wins over every notice message below, so -20504 with notice
				// NoInternet sends only 54.
				if (statusCode == -20504) 
				{
					Message msg = new Message();
					msg.what = 54;
					EntitlementManager.getInstance();
					EntitlementManager.handleMessage(msg);
				}
				else if (notice != null) 
				{
					// Reached only with a non-null notice and a status other than -20504; any
					// notice not listed below, such as AllGood, sends no message.
					if (notice == ActivationStatus.StoreDown) 
					{
						Message msg = new Message();
						if (isDownloadError)
							msg.what = 19;
						else
							msg.what = 18;
						EntitlementManager.getInstance();
						EntitlementManager.handleMessage(msg);
					} 
					else if (notice == ActivationStatus.NoInternet) 
					{
						Message msg = new Message();
						if (isDownloadError)
							msg.what = 14;
						else {
							// For a sync error without internet, the error type picks the code: a
							// failed read-position sync sends 52, a failed markup sync 53,
							// anything else 8.
							if (error == AdobeErrorType.NetworkReadPosSyncFailed)
								msg.what = 52;
							else if (error == AdobeErrorType.NetworkMarkupSyncFailed)
								msg.what = 53;
							else
								msg.what = 8;
						}
						EntitlementManager.getInstance();
						EntitlementManager.handleMessage(msg);
					} 
					else if (notice == ActivationStatus.SystemError) 
					{
						Message msg = new Message();
						if (isDownloadError)
							msg.what = 15;
						else
							msg.what = 9;
						EntitlementManager.getInstance();
						EntitlementManager.handleMessage(msg);
					} 
					else if ((notice == ActivationStatus.BadIdOrPw) 
							  && (error == AdobeErrorType.DeauthorizationWarning)) 
					{
						// BadIdOrPw sends 33 only when paired with DeauthorizationWarning; with
						// any other error type nothing is sent.
						Message msg = new Message();
						msg.what = 33;
						EntitlementManager.getInstance();
						EntitlementManager.handleMessage(msg);
					} 
					else if (notice == ActivationStatus.DeauthorizedByOtherUser) 
					{
						Message msg = new Message();
						msg.what = 44;
						EntitlementManager.getInstance();
						EntitlementManager.handleMessage(msg);
					}
					else if (notice == ActivationStatus.AirplaneModeOn) 
					{
						Message msg = new Message();
						msg.what = 38;
						EntitlementManager.getInstance();
						EntitlementManager.handleMessage(msg);
					}
				} 
			}
		} 
		catch (Exception e) 
		{
			LogAdapter.verbose("CoreCallBack takeAction exception: ", e.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * set the book object and mark the error as a download error.
	 * @param b
	 */
	public void setBook(Book b) {
		// Nothing in this class clears the flag, so once a book is set, every later report from
		// this handler is treated as a download error.
		this.isDownloadError = true;
		this.book = b;
	}

}
