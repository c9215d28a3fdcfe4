package com.draratro.drbd.java.net;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class tokenizes a URL and provides access to the URL's base and query of string parameters.
 */
public class URLTokenizer {
	private String url = null;
	/**
	 * TreeMap keeps names sorted. A repeated name keeps its last value.
	 */
	private SortedMap queryStringParams = null;
	
	private URLTokenizer() {
		
	}

	private URLTokenizer(String url, SortedMap queryStringParams) {
		this.url = url;
		this.queryStringParams = queryStringParams;
	}
	
	/**
	 * @param url
	 * @return the URL's base and its query string parameters, if any
	 */
	public static URLTokenizer tokenizeURL(String url) {
		// expected query string parameter "?param1=value1&param2=value2"
		int posQMark = url.indexOf("?");
		
		if (posQMark >= 0) {
			// parse query string parameters 
			SortedMap queryStringParams = new TreeMap();
			int posEqSign = posQMark + 1;
			// Starts at the '?', so the first name begins right after it.
			int posAmp = posQMark;
			
			for ( ; ; ) {
				posEqSign = url.indexOf("=", posEqSign);
				
				if (posEqSign >= 0) {
					// The name runs from after the previous '&' (or the '?') up to the '='.
					String paramName = url.substring(posAmp + 1, posEqSign);
					posAmp = url.indexOf("&", posEqSign);
					
					int posEnd = (posAmp >= 0) ? posAmp : url.length();
					
					String paramValue = url.substring(posEqSign + 1, posEnd);					
					queryStringParams.put(paramName, paramValue);
					
					if (posAmp < 0) break; // we are done
					
					posEqSign = posEnd;
				}
				else {
					break;
				}
			}
			
			return new URLTokenizer(url.substring(0,  posQMark), queryStringParams);
		}
		else {
			// With no '?', the params are null, not an empty map.
			return new URLTokenizer(url, null);
		}
	}
	
	public SortedMap getQueryStringParams() {
		return queryStringParams;
	}
	
	public String getURL() {
		return url;
	}
}
