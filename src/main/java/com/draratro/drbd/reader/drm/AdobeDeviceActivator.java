/*
 * Implements LicenseService by sending numbered requests through the ReaderServiceBinding
 * singleton and interpreting the HashMap that comes back. listActivations splits the returned
 * "adobeUID" string on colons. activate and deactivate read the "Result" flag and, on failure,
 * turn the "Error", "ErrorString" and "ErrorCode" entries into an ActivationException that carries
 * an ActivationResult. After a successful activation, the returned "adobeGUID" is written back
 * into the caller's map.
 */
package com.draratro.drbd.reader.drm;

import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.drm.ActivationException;
import com.draratro.drbd.reader.java.drm.ActivationResult;
import com.draratro.drbd.reader.java.drm.LicenseService;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.util.ArrayList;
import java.util.HashMap;

public class AdobeDeviceActivator
    implements LicenseService
{
	private static final String LOG_TAG = AdobeDeviceActivator.class.getSimpleName();


	@Override
	public final ArrayList<String> listActivations() {

		ArrayList<String> ids = new ArrayList<String>();
		ReaderServiceBinding readerServiceBinding = ReaderServiceBinding.getInstance();
        // Request 22 takes no arguments; a null reply or a missing "adobeUID" entry ends in an
        // empty list.
        HashMap map = readerServiceBinding.requestService(22, null);

		String adobeUIDs = null;
        if(map != null)
        {
            Object obj = map.get("adobeUID");
            if(obj != null)
            {
                adobeUIDs = obj.toString();
            }
		}
        LogAdapter.verbose(LOG_TAG, "GET_USER_IDS: adobeUIDs: \"" + adobeUIDs + "\"");
		if(adobeUIDs != null && !adobeUIDs.isEmpty())
		{
        	// For example, "a:b" gives ids a and b. String.split drops trailing empty pieces, so
        	// "a:" gives only a, while "a::b" keeps an empty id in the middle.
        	String splitIds[] = adobeUIDs.split(":");
        	for (String adobeUID : splitIds)
			{
            	LogAdapter.verbose(LOG_TAG, "GET_USER_IDS: adobeUID: \"" + adobeUID + "\"");
            	ids.add(adobeUID);
			}
        }
		return ids;
	}

	@Override
	public final void activate(HashMap map)
			throws ActivationException {

		LogAdapter.verbose(LOG_TAG, "activateDevice");

		ReaderServiceBinding readerServiceBinding = ReaderServiceBinding.getInstance();
        // Request 1 uses the caller's map as its arguments, and the same map receives the GUID on
        // success.
        HashMap resultMap = readerServiceBinding.requestService(1, map);

		if(resultMap == null)
		{
			throw new ActivationException("UnknownError",ActivationResult.UnknownError);
		} 

    	// Unboxing happens outside the try below, so a missing "Result" entry throws
    	// NullPointerException rather than ActivationException.
    	boolean result =  (Boolean)resultMap.get("Result");
		if(!result)
		{
			AdobeErrorType errortype;
			String s;
			int i;
			// A wrongly typed entry or a missing "ErrorCode" (which fails on unboxing) is wrapped
			// as an ActivationException.
			try
			{
				errortype = (AdobeErrorType)resultMap.get("Error");
				s = (String)resultMap.get("ErrorString");
				i = (Integer)resultMap.get("ErrorCode");
			}
			catch(Exception exception)
			{
				LogAdapter.errorWithException(LOG_TAG, "Caught exception", exception);
				throw new ActivationException(exception);
			}
			// The error string is checked first, and the order matters. With "E_INTERNAL_ERROR",
			// code -1185 gives AuthFailed and -1076 gives ClockError; any other code falls through
			// to the general E_INTERNAL_ERROR test and gives SystemError.
			if(s !=  null && s.length() > 0) {
				if(s.startsWith("E_SERVER_RESPONSE") || s.startsWith("E_BAD_STREAM"))
				{
					throw new ActivationException("NoInternet",ActivationResult.NoInternet, i, s);
				}
				if(i == -1185 && s.startsWith("E_INTERNAL_ERROR"))
				{
					throw new ActivationException("AuthFailed",ActivationResult.AuthFailed, i, s);
				} else
				if(i == -1076 && s.startsWith("E_INTERNAL_ERROR"))
				{
					throw new ActivationException("ClockError",ActivationResult.ClockError, i, s);
				} else
				if(s.startsWith("E_AUTH_BAD_DEVICE_KEY") || s.startsWith("E_INTERNAL_ERROR") || s.startsWith("E_INCOMPATIBLE_ACTIVATION"))
				{
					throw new ActivationException("SystemError",ActivationResult.SystemError, i, s);
				}            	
			}
			// This is reached only when the error string is empty or matches none of the prefixes
			// above. In that case the error type decides, and anything other than the two listed
			// types becomes OtherError.
			if(errortype == AdobeErrorType.TooManyActivations)
			{
				throw new ActivationException("TooManyActivations",ActivationResult.TooManyActivations, i, s);
			} else
			if(errortype == AdobeErrorType.NotConnectedToTheInternet)
			{
				throw new ActivationException("NoInternet", ActivationResult.NoInternet, i, s);
			} else
			{
				throw new ActivationException("OtherAdobeError",ActivationResult.OtherError, i, s);
			}
		}

		String s;
		try
		{
			// A non-String value causes ClassCastException, which becomes an ActivationException.
			s = (String)resultMap.get("adobeGUID");
		}
		catch(Exception exception1)
		{
			LogAdapter.errorWithException(LOG_TAG, "Caught exception", exception1);
			throw new ActivationException(exception1);
		}
        // A null or empty GUID leaves the caller's map unchanged.
        if(s != null && s.length() > 0)
        {
            map.put("adobeGUID", s);
        }
	}

	@Override
	public final void deactivate()
			throws ActivationException {

		LogAdapter.verbose(LOG_TAG, "deactivateDevice");
		
		HashMap map = new HashMap();
		ReaderServiceBinding readerServiceBinding = ReaderServiceBinding.getInstance();
		// Request 2 is sent with an empty argument map.
		HashMap resultMap = readerServiceBinding.requestService(2, map);

		if(resultMap == null)
		{
			throw new ActivationException("UnknownError",ActivationResult.UnknownError);
		} 

		boolean flag =  (Boolean)resultMap.get("Result");
		if(!flag)
		{
			AdobeErrorType errortype;
			String s;
			int i;
			try
			{
				errortype = (AdobeErrorType)resultMap.get("Error");
				s = (String)resultMap.get("ErrorString");
				i = (Integer)resultMap.get("ErrorCode");
			}
			catch(Exception exception)
			{
				LogAdapter.errorWithException(LOG_TAG, "Caught exception", exception);
				throw new ActivationException(exception);
			}
			// Unlike activate, this branch never inspects ErrorString. Only the
			// NotConnectedToTheInternet type is told apart, and every other failure becomes
			// OtherError.
			if(errortype == AdobeErrorType.NotConnectedToTheInternet)
			{
				throw new ActivationException("NoInternet",ActivationResult.NoInternet, i, s);
			}
			throw new ActivationException("OtherAdobeError",ActivationResult.OtherError, i, s);
		}
	} 

}
