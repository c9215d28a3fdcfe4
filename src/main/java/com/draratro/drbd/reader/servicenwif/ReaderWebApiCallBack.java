/*
 * Serves as the reader's configuration store and its web API bridge. callWebApi passes requests
 * straight to an ActivationService made by StoreOpsFactory, while get, put, delete and their
 * secured variants read and write PreferenceStore. get answers some keys itself before it falls
 * back to stored strings: a live network flag from the platform, and two fixed cipher values from
 * ReaderAppKeys.
 */
package com.draratro.drbd.reader.servicenwif;

import com.draratro.drbd.reader.activation.ConfigStore;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation.WebApiClient;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.java.app.ReaderAppKeys$Keys;
import com.draratro.drbd.reader.settings.PreferenceStore;

public class ReaderWebApiCallBack extends ConfigStore
{
	private ActivationService readerStoreWebApi;

	private WebApiClient sonyWebApi;

	public ReaderWebApiCallBack()
	{
		// The service is created once for each instance and reused by every callWebApi call and by
		// getReaderStoreWebApi.
		readerStoreWebApi = StoreOpsFactory.create();
	}

	public ProxyResponse callWebApi(
		int webApi, String url, String data,
		int method, int reqType,
		String xAdobeDrmToken, String sessionToken)
	{
		ProxyResponse resp = readerStoreWebApi.sendRequest(
			webApi, url, data, method, reqType, xAdobeDrmToken, sessionToken);

		return resp;
	}

	@Override
	public void delete(String key)
	{
		PreferenceStore.getInstance().removeValue(key);
	}

	@Override
	public String get(String key)
	{
		String val = null;

		// This key is worked out on each call, not stored: it returns the string "true" or "false"
		// from the platform's current network state.
		if (key.equals("connectedToNetwork"))
		{
			boolean b = PreferenceStore.getInstance().getPlatform().isNetworkAvailable();
			if (b)
				val = "true";
			else
				val = "false";
		}
		else
		{
			// The key and secret names return constants from ReaderAppKeys before any stored value
			// is read, so a saved preference under these names is not consulted.
			if (key.equals(ReaderAppKeys$Keys.readerKeyName))
			{
				try
				{
					return ReaderAppKeys.keyCipher;
				}
				catch (Exception ex)
				{
					LogAdapter.errorWithException("ReaderWebApiCallBack", "Caught exception: " + ex.toString(), ex);
				}
			}

			if (key.equals(ReaderAppKeys$Keys.readerSecretName))
			{
				try
				{
					return ReaderAppKeys.secretCipher;
				}
				catch (Exception ex)
				{
					LogAdapter.errorWithException("ReaderWebApiCallBack", "Caught exception: " + ex.toString(), ex);
				}
			}

			val = PreferenceStore.getInstance().loadString(key);
		}

		return val;
	}

	public ActivationService getReaderStoreWebApi()
	{
		return readerStoreWebApi;
	}

	@Override
	public String getSecured(String key)
	{
		return PreferenceStore.getInstance().loadSecureString(key);
	}

	public WebApiClient getSonyWebApi()
	{
		return sonyWebApi;
	}

	public String put(String key, String val)
	{
		PreferenceStore.getInstance().saveString(key, val);
		
		return val;
	}

	/**
	 * Unlike put, which returns the value it saved, this returns null.
	 */
	public String putSecured(String key, String val)
	{
		PreferenceStore.getInstance().saveSecureString(key, val);
		
		return null;
	}
}
