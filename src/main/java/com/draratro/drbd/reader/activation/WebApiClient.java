/*
 * Builds signed requests for a web api and runs them over HTTP. buildRequest merges the caller's
 * parameters, the url's own query parameters and device identifiers. createAuthQueryString and
 * buildSignatureParams then add a nonce, a timestamp, the version, the consumer key and an
 * optional token, sort them, and compute an HMAC-SHA1 signature that is appended as sa_sig. send
 * passes the resulting ProxyRequest to executeRequest, which performs the call, packs status, body
 * and server time into a ProxyResponse, and turns failures into ActivationException. A ConfigStore
 * must be supplied through configure or the preference-taking constructor before buildRequest,
 * because signing reads keys and tokens from it.
 */
package com.draratro.drbd.reader.activation;

import android.text.TextUtils;
import android.util.Base64;

import com.draratro.drbd.android.http.ConfigurableHttpClient;
import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.java.util.DateUtils;
import com.draratro.drbd.java.net.URLTokenizer;
import com.draratro.drbd.java.nio.charset.Charsets;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Builds signed web api requests and executes them over http
 */
public class WebApiClient
{
	private static final String TAG = WebApiClient.class.getSimpleName();

	/**
	 * Shared by every instance and rebuilt by each constructor. executeRequest uses it to parse
	 * the server Date header so that response times follow the server clock.
	 */
	private static SimpleDateFormat httpDateFormat = null;

	private final String apiVersion = "1.0";
	/**
	 * host and port are copied into each request built here. executeRequest uses them as the proxy
	 * whenever host is non-empty.
	 */
	public String host;
	public int port;
	/**
	 * configure replaces this only when the new value exceeds 10000 ms.
	 */
	public long timeoutMillis = 60000;

	private ConfigStore preferences;
	private InputStream responseStream = null;

	/**
	 * Clones the configured date format so that changing its pattern and time zone leaves the
	 * original untouched. It then fixes the clone to the RFC 1123 style of HTTP Date headers, in
	 * GMT.
	 */
	private static void initDateFormat()
	{
		httpDateFormat = (SimpleDateFormat) ConfigStore.getDateFormat().clone();
		httpDateFormat.applyPattern("E, dd MMM yyyy HH:mm:ss Z");
		httpDateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
	}

	public WebApiClient()
	{
		initDateFormat();
	}

	public WebApiClient(ConfigStore preferences)
	{
		initDateFormat();
		// 60000 passes the over-10000 check in configure, so timeoutMillis stays at 60000.
		configure(preferences, 60000);
	}

	/**
	 * Creates hmac sha1 signature using key and message
	 */
	private static String hmacSha1(final String key, final String message)
	{
		String result = "";
		
		try
		{
			final Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec secretkey = new SecretKeySpec(key.getBytes(Charsets.UTF8), "HmacSHA1");

			mac.init(secretkey);
			final byte[] digest = mac.doFinal(message.getBytes(Charsets.UTF8));
			// Base64.DEFAULT ends its output with a line break, which trim removes before the
			// signature is url-encoded. On any exception the method logs it and returns the empty
			// string, which the caller still appends as sa_sig.
			result = new String(Base64.encode(digest, Base64.DEFAULT)).trim();
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "HMAC.sha1Hash: Caught Exception: " + e.toString(), e);
		}
		
		return result;
	}
	

	/**
	 * Returns the signed query string: the sorted, URL-encoded web api
	 * parameters, the additional parameters and the sa_sig signature
	 * 
	 * @param webApiMethod
	 *            GET or POST
	 * @param restUri
	 *            The url without its query string
	 * @param params
	 *            URL-encoded resource parameters. These can be null.
	 * @param additionalParams
	 *            Parameters appended after the signed ones. Could be null.
	 * @param useSignRequestAlgorithm
	 *            Whether the access token and secret take part in the signature
	 * @return The query string
	 */
	private String createAuthQueryString(final String webApiMethod, final String restUri, Map params,
		Map additionalParams, boolean useSignRequestAlgorithm)
	{
		// Add the resource parameters to our list
		SortedMap<String, String> resourceParams = new TreeMap<String, String>();

		if (params != null)
		{
			resourceParams.putAll(params);
		}

		// The timestamp is in whole seconds, so 12345678 ms gives "12345". The nonce is a fresh
		// random UUID on every call.
		String timestamp = Long.toString(DateUtils.currentTimeMillis() / 1000);
		String nonce = UUID.randomUUID().toString();
		String signatureComponentString = buildSignatureParams(nonce, timestamp, useSignRequestAlgorithm, resourceParams);

		// Null means a token was required for signing but was absent. The null propagates, so
		// buildRequest also returns null and no request is sent.
		if (signatureComponentString == null)
		{
			return null;
		}

		StringBuilder s = new StringBuilder();
		s.append(signatureComponentString);
		s.append("&");
		
		// These entries join the signed message but not the returned query string, which is built
		// from signatureComponentString alone.
		if (additionalParams != null)
		{
			// Escape and append the additional params
			Set<Entry<String, String>> set = additionalParams.entrySet();

			for (Entry<String, String> next : set)
			{
				s.append(Ssx.urlEncode(next.getKey())).append("=");
				s.append(Ssx.urlEncode(next.getValue())).append("&");
			}
		}
		
		// This is always true after the "&" above. It removes the trailing separator, or the lone
		// "&" when there are no additional params.
		if (s.length() > 0)
		{
			s.deleteCharAt(s.length() - 1);
		}
		
		LogAdapter.verbose(TAG, "createAuthQueryString: normalizedQuery: " + s.toString());
		final String normalizedQuery = s.toString();
		// The signed message is METHOD&encoded-url&encoded-query. Each part is url-encoded so that
		// its own & and = characters cannot be mistaken for the separators.
		StringBuilder _signatureComponentString = new StringBuilder();
		_signatureComponentString.append(Ssx.urlEncode(webApiMethod.toUpperCase()));
		_signatureComponentString.append("&");
		_signatureComponentString.append(Ssx.urlEncode(restUri));
		
		if (normalizedQuery != null)
		{
			_signatureComponentString.append("&");
			_signatureComponentString.append(Ssx.urlEncode(normalizedQuery));
		}
		
		String signatureComponentStr = _signatureComponentString.toString();
		LogAdapter.verbose(TAG, "signatureComponentString: " + signatureComponentStr);
		
		// The HMAC key is the app id, then "&", then the access secret, but only when the token is
		// signed. Otherwise the key ends at the "&".
		StringBuilder skey = new StringBuilder();
		
		skey.append(preferences.get(DeviceKeys.appId));
		skey.append("&");
		
		if (useSignRequestAlgorithm)
		{
			skey.append(preferences.getSecured("accessSecret", ""));
		}
		
		LogAdapter.verbose(TAG, "HMAC.sha1Hash: message: " + signatureComponentStr);
		final String sig = hmacSha1(skey.toString(), signatureComponentStr);
		LogAdapter.verbose(TAG, "signatureComponentString: hmac signature: " + sig);
		
		StringBuilder webApi = new StringBuilder();
		webApi.append(signatureComponentString);
		webApi.append("&sa_sig=").append(Ssx.urlEncode(sig));

		LogAdapter.verbose(TAG, "createAuthQueryString: webAPI: " + webApi.toString());
		
		return webApi.toString();
	}
	

	/**
	 * Adds the fixed sa_ parameters to the caller's already-encoded ones and joins them as
	 * key=value pairs with "&", ordered case-insensitively by key. Returns null when a token is
	 * required, the stored token is empty, and isAppRuning is "false" or absent, since a missing
	 * value defaults to "false".
	 */
	private String buildSignatureParams(final String nonce, final String timestamp, boolean useSignRequestAlgorithm, Map resourceParams)
	{	// Build web api specific version of the normalized parameters
		// string that we will pass to the "hmacsha1" function
		SortedMap<String, String> normalizedParameters = new TreeMap<String, String>();

		if (resourceParams != null)
		{
			normalizedParameters.putAll(resourceParams);
		}

		// Add the web api params that are always present
		normalizedParameters.put(Ssx.urlEncode("sa_consumer_key"), Ssx.urlEncode(preferences.get(DeviceKeys.appSecret)));
		normalizedParameters.put(Ssx.urlEncode("sa_nonce"), Ssx.urlEncode(nonce));
		normalizedParameters.put(Ssx.urlEncode("sa_timestamp"), Ssx.urlEncode(timestamp));
		normalizedParameters.put(Ssx.urlEncode("sa_version"), Ssx.urlEncode(apiVersion));

		if (useSignRequestAlgorithm)
		{
			String token = preferences.getSecured("accessToken", "");
			
			if (TextUtils.isEmpty(token) && preferences.get("isAppRuning", "false").equals("false"))
			{	// No token and the app is not running: nothing to sign with
				return null;
			}

			normalizedParameters.put(Ssx.urlEncode("sa_token"), Ssx.urlEncode(token));
		}

		// Build the normalized parameters string, ordered by lower-case key
		final StringBuilder builder = new StringBuilder();
		// Maps each lower-case key to its original key so that ordering ignores case. "Zeta" and
		// "alpha" come out as alpha then Zeta, although plain TreeMap order would put Zeta first.
		// Keys that differ only in case collapse to one entry: for "A" and "a", "a" is put last
		// and is the only one emitted.
		SortedMap<String, String> sortedParams = new TreeMap<String, String>();
		Set<Entry<String, String>> set = normalizedParameters.entrySet();
		
		for (Entry<String, String> next : set)
		{
			String key = next.getKey();
			String lowerCaseKey = key.toLowerCase();
			sortedParams.put(lowerCaseKey, key);
		}
		
		Set<Entry<String, String>> sortedParamsSet = sortedParams.entrySet();
		
		for (Entry<String, String> strEntry : sortedParamsSet)
		{
			String key = strEntry.getValue();
			String value = normalizedParameters.get(strEntry.getValue());
			builder.append(key).append("=").append(value).append("&");
		}
		
		// Removes the trailing "&". The map always holds the four fixed parameters, so the builder
		// is never empty here.
		if (builder.length() > 0)
		{
			builder.deleteCharAt(builder.length() - 1);
		}
		
		return builder.toString();
	}
	

	/**
	 * Builds an HttpGet or HttpPost from the request, sends it and reads the whole body into a
	 * ProxyResponse. The connection manager is shut down in finally, so each call creates and
	 * discards its own client.
	 */
	private ProxyResponse executeRequest(final ProxyRequest req) throws SSLPeerUnverifiedException, ReaderException
	{
		ConfigurableHttpClient httpClient = null;
		
		try
		{
			httpClient = new ConfigurableHttpClient(responseStream);
			httpClient.setTimeout(timeoutMillis);
			// Authentication challenges and redirects are not followed. A 3xx or 401 comes back as
			// the response code for the caller to handle.
			httpClient.getParams().setBooleanParameter("http.protocol.handle-authentication", false);
			httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			
			// Requests are sent as HTTP/1.0.
			HttpProtocolParams.setVersion(httpClient.getParams(), new ProtocolVersion("HTTP", 1, 0));
			
			if (req.host != null && req.host.length() > 0)
			{
				httpClient.setProxy(req.host, req.port);
			}
			
			URL targetUri = new URL(req.path);
			LogAdapter.verbose(TAG, "targetUri : " + targetUri.toString());
		
			LogAdapter.verbose(TAG, "targetUri.getProtocol(): " + targetUri.getProtocol());
			
			// A url with no explicit port reports -1. An https url then gets 443 written in, while
			// an http url keeps its default port.
			if (targetUri.getPort() < 0)
			{
				if (targetUri.getProtocol().equalsIgnoreCase("https"))
				{
					targetUri = new URL(targetUri.getProtocol(), targetUri.getHost(), 443, targetUri.getFile());
				}
			}
			
			LogAdapter.verbose(TAG, "targetUri : " + targetUri.toString());
			
			HttpRequestBase httpRequest = null;
			
			// Every method other than GET is sent as a POST with a body. This includes the POST
			// that buildRequest substitutes for PUT and DELETE.
			if (req.method.equals("GET"))
			{
				httpRequest = new HttpGet(targetUri.toURI());
			}
			else
			{
				HttpPost post = new HttpPost(targetUri.toURI());
				// A missing content type becomes application/xml and a missing body becomes empty.
				// These defaults are written back into the request object itself.
				if ((req.contentType == null) || (req.contentType.length() == 0))
				{
					req.contentType = "application/xml";
				}
				
				if (req.body == null)
				{
					req.body = "";
				}
				LogAdapter.verbose(TAG, "Post body: contentType:" + req.contentType +
					" " + req.body);
				
				// getBytes uses the platform default charset, and the entity length is that byte
				// count.
				byte[] raw = req.body.getBytes();
				InputStreamEntity entity = new InputStreamEntity(new ByteArrayInputStream(raw), raw.length);
				
				entity.setContentType(req.contentType);
				post.setEntity(entity);
				httpRequest = post;
			}

			if (req.userAgent != null && req.userAgent.length() > 0)
			{
				httpRequest.setHeader("User-Agent", req.userAgent);
			}

			// Add some headers
			httpRequest.setHeader("Accept", "*/*");
			httpRequest.setHeader("Accept-Encoding", "gzip");
			
			String contentLanguage = (req.contentLanguage == null || req.contentLanguage.length() == 0 ?
					"en-us" : req.contentLanguage);
			
			httpRequest.setHeader("Content-Language", contentLanguage);

			// Set last, so these headers can override the ones above
			if (req.headers != null)
			{
				Set<Entry<String, String>> headerSet = req.headers.entrySet();

				for (Entry<String, String> hsNext : headerSet)
				{
					LogAdapter.verbose(TAG, "Header:" + hsNext.getKey() + ": " + hsNext.getValue());
					httpRequest.setHeader(hsNext.getKey(), hsNext.getValue());
				}
			}

			LogAdapter.verbose(TAG, "executing request " + httpRequest.getRequestLine());

			// Execute the request
			HttpResponse response = httpClient.execute(httpRequest, new BasicHttpContext());

			String respDate = response.getFirstHeader("Date").getValue();
			String contentLength = "No Content-Length header.";
			
			if (response.containsHeader("Content-Length"))
			{
				contentLength = response.getFirstHeader("Content-Length").getValue();
			}
			
			LogAdapter.verbose(TAG, "Content-Length:" + contentLength +
				" Http header Date:" + respDate);
			
			long now;
			
			now = DateUtils.currentTimeMillis();
			LogAdapter.verbose(TAG, "TimeUtil.getCurrentTimeUTC: now: " + now);

			// try to adjust client device date to server date
			try
			{
				// When the server Date header parses, receivedAt follows the server clock instead
				// of the device clock. If parsing fails, the device time is kept.
				now = httpDateFormat.parse(respDate).getTime();
			}
			catch (Exception e)
			{
				LogAdapter.verbose(TAG, "httpDateFormat Exception: " + e.toString());
			}
			
			ProxyResponse res = new ProxyResponse(this);
			
			StatusLine status = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			
			LogAdapter.verbose(TAG, "Date:" + Long.toString(now) + " back to date:" +
				httpDateFormat.format(now));
			LogAdapter.verbose(TAG, "response statusLine:" + status);
			
			res.code = status.getStatusCode();
			res.receivedAt = now;
			
			if (entity != null)
			{	// read the entity data
				ByteArrayOutputStream content;
				content = new ByteArrayOutputStream();
				
				try
				{
					entity.writeTo(content);
					res.content = content.toByteArray();
					// retryCount is set to the length of the body in bytes.
					res.retryCount = res.content.length;
				}
				finally
				{
					content.close();
				}
				
				// Looks at up to the first 10 bytes of the body. An XML body is dumped in full,
				// and any other body is capped at 1024 bytes; a 5000-byte non-XML body therefore
				// dumps 1024.
				int count = (res.retryCount < 10 ? res.retryCount : 10);
				String str = new String(res.content, 0, count);
				int dumpLength;
				
				if (!str.startsWith("<?xml"))
				{
					dumpLength = 1024;
				}
				else
				{
					dumpLength = res.content.length;
				}
				
				LogAdapter.verbose(TAG, "Content[" + Integer.toString(res.content.length) + "]:");
				
				try
				{
					LogAdapter.dumpBytes("ExampleWebApi http response: ", res.content, res.content.length, dumpLength);
				}
				catch (Exception e)
				{
					LogAdapter.verbose(TAG, "exception :" + e.toString());
				}
			}

			res.response = response;
			res.url = req.path;
			
			return res;
		}
		catch (SSLPeerUnverifiedException e)
		{
			throw e;
		}
		catch (MalformedURLException e)
		{
			throw new ReaderException(e.toString(), e);
		}
		catch (IOException e)
		{
			throw new ReaderException(e.toString(), e);
		}
		catch (URISyntaxException e)
		{
			throw new ReaderException(e.toString(), e);
		}
		catch (Exception e)
		{
			throw new ReaderException(e.toString(), e);
		}
		finally
		{
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	

	/**
	 * Returns a ProxyRequest whose path is the url without its query string, followed by "?" and
	 * the signed query. Returns null when signing needs a token that is missing.
	 */
	public final ProxyRequest buildRequest(String webApiMethod, String url, Map urlParams, Map data,
		String bodyString, boolean useSignRequestAlgorithm, ParamPlacement paramPlacement)
	{
		String method = webApiMethod;
		
		// PUT and DELETE are signed and sent as POST. The real verb is put into
		// X-HTTP-Method-Override after signing.
		if (webApiMethod.equals("DELETE") || webApiMethod.equals("PUT"))
		{
			webApiMethod = "POST";
		}
		
		Map<String, String> params = new TreeMap<String, String>();
		SortedMap<String, String> headers = new TreeMap<String, String>();
		String parmKey;
		String parmValue;

		// Parameters are passed in url encoded format
		if (urlParams != null)
		{
			// Caller parameters are url-encoded here, so the signature sees the encoded keys and
			// values.
			for (Object obj : urlParams.entrySet())
			{
				@SuppressWarnings("unchecked")
				Entry<String, String> curParam = (Entry<String, String>) obj;
				
				parmKey = Ssx.urlEncode(curParam.getKey());
				parmValue = Ssx.urlEncode(curParam.getValue());
				
				params.put(parmKey, parmValue);
			}
		}

		// this is only used to parse the url for webapi signature
		URLTokenizer uri_tokenizer = URLTokenizer.tokenizeURL(url);
		String webApiUrl = uri_tokenizer.getURL();

		// Query string parameters taken from the url are added after the caller's, so they replace
		// any caller parameter with the same key.
		Map tmpparams = uri_tokenizer.getQueryStringParams();
		
		if (tmpparams != null)
		{ // take all the params in the query string
			params.putAll(tmpparams);
		}

		// Device identifiers go either into headers or into the signed query parameters. In the
		// header case they are passed to createAuthQueryString as additional params, so they enter
		// the signed message without appearing in the query.
		if (paramPlacement == ParamPlacement.IncludeAsHttpHeaders)
		{
			headers.put("x-sony-device-deviceid", preferences.get(DeviceKeys.deviceIdKey, ""));
			headers.put("x-sony-device-model", preferences.get(DeviceKeys.deviceModelKey, ""));
			headers.put("x-sony-device-version", preferences.get(DeviceKeys.deviceVersionKey, ""));
		}
		else
		{
			params.put(Ssx.urlEncode("x-sony-device-deviceid"), Ssx.urlEncode(preferences.get(DeviceKeys.deviceIdKey, "")));
			params.put(Ssx.urlEncode("x-sony-device-model"), Ssx.urlEncode(preferences.get(DeviceKeys.deviceModelKey, "")));
			params.put(Ssx.urlEncode("x-sony-device-version"), Ssx.urlEncode(preferences.get(DeviceKeys.deviceVersionKey, "")));
		}

		String webAuthApi = createAuthQueryString(webApiMethod, webApiUrl, params, headers, useSignRequestAlgorithm);

		if (webAuthApi == null)
		{
			return null;
		}
		String queryString = webApiUrl + "?" + webAuthApi;
		
		if (method.equals("DELETE") || method.equals("PUT"))
		{
			// Added after signing, so this header and the caller's data headers are not part of
			// the signature. data entries can also overwrite existing header entries, including
			// the device headers.
			headers.put("X-HTTP-Method-Override", method);
		}
		
		if (data != null)
		{
			headers.putAll(data);
		}
		
		// Every request built here is given the content type application/xml and the language
		// en-US.
		ProxyRequest req = new ProxyRequest(this, webApiMethod, host, port, queryString,
			headers, bodyString, preferences.get("HTTPUserAgent"), "application/xml", "en-US");
		
		return req;
	}

	/**
	 * Runs the request and maps failures to ActivationException. An unverified SSL peer gets
	 * status SSLPeerUnverified with code -20003, and every other failure gets NoInternet with -1.
	 */
	public final ProxyResponse send(ProxyRequest req) throws ActivationException 
	{
		ProxyResponse response;

		try
		{
			response = executeRequest(req);
		}
		catch (SSLPeerUnverifiedException e)
		{
			throw new ActivationException(e.toString(), e, ActivationStatus.SSLPeerUnverified, -20003);
		}
		catch (ReaderException e)
		{
			throw new ActivationException(e.toString(), e, ActivationStatus.NoInternet, -1);
		}
		catch (Exception e)
		{
			throw new ActivationException(e.toString(), e, ActivationStatus.NoInternet, -1);
		}

		return response;
	}

	public final String getHost()
	{
		return host;
	}

	/**
	 * Must be called, directly or through the preference-taking constructor, before buildRequest,
	 * because signing reads from prefs. Timeouts of 10000 ms or less are ignored, so 5000 leaves
	 * the previous value in place.
	 */
	public final void configure(ConfigStore prefs, int connectionTimeout)
	{
		preferences = prefs;

		if (connectionTimeout > 10000)
		{
			timeoutMillis = connectionTimeout;
		}
	}

	public final int getPort()
	{
		return port;
	}
}
