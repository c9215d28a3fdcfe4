/*
 * Fetches the system configuration XML through the reader store web API and passes the parsed
 * values to the platform. The constructor sends one GET request and hands the response to
 * processSystemConfiguration. That method saves the response's etag as the configuration hash and
 * gathers URI patterns, embedded page URLs, a proxy URL and an NTP server. It then packs them into
 * a ContentItem for PlatformInterface.updateSystemConfig. Errors from the request or from parsing
 * are logged, not thrown.
 */
package com.draratro.drbd.reader.servicenwif;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.Ssx.Xml;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;
import com.draratro.drbd.reader.settings.ContentItem;
import com.draratro.drbd.reader.settings.PreferenceStore;

import java.util.ArrayList;

public class HandleSystemConfiguration {
    private ReaderWebApiCallBack readerWebApiCallBack;

    /**
     * All work happens in the constructor; any exception from the request or from processing is
     * logged and dropped.
     */
    public HandleSystemConfiguration (int dummy) {

    	try {
            readerWebApiCallBack = new ReaderWebApiCallBack();
    		ProxyResponse httpResponse = readerWebApiCallBack.getReaderStoreWebApi().sendRequest(5, "", "", 500, 1, "GET", "");
	        LogAdapter.verbose("HandleSystemConfiguration " + "http_req: " + "GET", " httpResponse: "+httpResponse);

	        processSystemConfiguration(httpResponse);
	        readerWebApiCallBack = null;

    	} catch (Exception e) {
    		LogAdapter.verbose("HandleSystemConfiguration Exception: ", e.toString());
    	}

    }

    private static void processSystemConfiguration (ProxyResponse httpResponse ) {
		ArrayList<String> threeg_whitelists = new ArrayList<String>();
		ArrayList<String> threeg_blacklists = new ArrayList<String>();
		ArrayList<String> hook_whitelists = new ArrayList<String>();
		ArrayList<String> hook_blacklists = new ArrayList<String>();
		ArrayList<String> embedded_uris = new ArrayList<String>();

		String proxy_url = null;
		String server_url =null;
		String emebedded_store_url = null;
		String emebedded_help_url = null;
		String emebedded_myaccount_url = null;
		String emebedded_legal_url = null;
		String emebedded_home_url = null;

		// A null response does nothing: no hash is saved and the platform is not updated.
		if (httpResponse != null) {
			Ssx ssx  = SsxFactory.createSsx();

			try {

				Ssx.Xml xml= ssx.parse (httpResponse.content, 0, httpResponse.retryCount, "") ;

				Ssx.Xml elem = xml.getNode("threeG");

				// The etag is saved before any list is parsed, so it persists even if later
				// parsing throws. Its quotes are stripped, so an etag of "v1" with quotes is
				// stored as v1.
				String hash_value = httpResponse.getHeader("etag");
				LogAdapter.verbose("HandleSystemConfiguration.processSystemConfiguration etag hash: ", hash_value);

				if (hash_value != null) {
					hash_value = hash_value.replaceAll("\"", "");
					LogAdapter.verbose("HandleSystemConfiguration.processSystemConfiguration hash: ", hash_value);

					PreferenceStore preferenceStore = PreferenceStore.getInstance();
					preferenceStore.saveString("systemconfighash", hash_value);
				}


				if (elem != null) {

					// whitelisted uri patterns
					if(elem.getNode("whitelist")!=null)
					{
						// getNode returns the first uri child and nextSameName walks its siblings,
						// skipping any uri without a pattern attribute; the same loop shape
						// repeats for each list below.
						Ssx.Xml uriElem = elem.getNode("whitelist/uri");
						while(uriElem != null){
							String elem_wl=uriElem.get("@pattern");
							if (elem_wl != null) {
								threeg_whitelists.add(elem_wl );
							}
							uriElem = uriElem.nextSameName();
						}
					}

					// blacklisted uri patterns
					if(elem.getNode("blacklist")!=null)
					{
						Ssx.Xml uriElem = elem.getNode("blacklist/uri");
						while(uriElem != null){
							String elem_bl=uriElem.get("@pattern");
							if (elem_bl != null) {
								threeg_blacklists.add(elem_bl );
							}
							uriElem = uriElem.nextSameName();
						}
					}
				}

				Ssx.Xml hooksElem = xml.getNode("hooks");
				if (hooksElem != null) {

					// whitelisted uri patterns
					if(hooksElem.getNode("whitelist")!=null)
					{
						Ssx.Xml uriElem = hooksElem.getNode("whitelist/uri");
						while(uriElem != null){
							String elem_hl=uriElem.get("@pattern");
							if (elem_hl != null) {
								hook_whitelists.add(elem_hl );
							}
							uriElem = uriElem.nextSameName();
						}
					}

					// blacklisted uri patterns
					if(hooksElem.getNode("blacklist")!=null)
					{
						Ssx.Xml uriElem = hooksElem.getNode("blacklist/uri");
						while(uriElem != null){
							String elem_wl=uriElem.get("@pattern");
							if (elem_wl != null) {
								hook_blacklists.add(elem_wl );
							}
							uriElem = uriElem.nextSameName();
						}
					}
				}

				Ssx.Xml embeddedURIs_elem = xml.getNode("embeddedUris");
				if (embeddedURIs_elem != null) {
					// Only the names store, help, myAccount, legal and homeURL are kept; other
					// names are ignored, and a repeated name keeps the last element's text.
					Ssx.Xml uriElem = embeddedURIs_elem.getNode("uri");
					while(uriElem != null){
						String elem_bl=uriElem.get("@name");
						if (elem_bl != null) {
							if (elem_bl.equals("store")) {
								emebedded_store_url = uriElem.get();
							} else if (elem_bl.equals("help")) {
								emebedded_help_url = uriElem.get();
							} else if (elem_bl.equals("myAccount")) {
								emebedded_myaccount_url = uriElem.get();
							} else if (elem_bl.equals("legal")) {
								emebedded_legal_url = uriElem.get();
							} else if (elem_bl.equals("homeURL")) {
								emebedded_home_url = uriElem.get();
							}
						}

						uriElem = uriElem.nextSameName();
					}

				}

				Ssx.Xml proxies_xml= xml.getNode("proxies");
				if (proxies_xml!= null) {
					// Only the first proxy element's http href is read.
					Ssx.Xml proxies2_elem = proxies_xml.getNode("proxy");
					if (proxies2_elem != null) {
					proxy_url = proxies2_elem.get("http@href");
					}
				}

				server_url = xml.get("ntp@server");

			} catch (Exception e) {
				LogAdapter.verbose("ProcessSystemConfiguration Exception: ", e.toString());
			}

				// After a parse exception the ContentItem is still built and sent with whatever
				// was gathered before the failure; values not reached stay null or as empty lists.
				ContentItem sysConfig = new ContentItem();

				// Configuration values go into ContentItem fields under other names: the store URL
				// in title, the proxy URL in coverUrl and the 3G whitelist in sections, for
				// example. Code that reads the item has to follow this mapping.
				sysConfig.setReviews(embedded_uris);
				sysConfig.setAuthor(emebedded_help_url);
				sysConfig.setPublishDate(emebedded_home_url);
				sysConfig.setLanguage(emebedded_legal_url);
				sysConfig.setIsbn(emebedded_myaccount_url);
				sysConfig.setTitle(emebedded_store_url);
				sysConfig.setContributors(hook_blacklists);
				sysConfig.setCategories(hook_whitelists);
				sysConfig.setCoverUrl(proxy_url);
				sysConfig.setDescription(server_url);
				sysConfig.setLinks(threeg_blacklists);
				sysConfig.setSections(threeg_whitelists);

				LogAdapter.verbose("HandleSystemConfiguration ",
						"embedded_uris:: " + embedded_uris.size() + "\n" +
						"emebedded_help_url:: " + emebedded_help_url + "\n" +
						"emebedded_home_url:: " + emebedded_home_url + "\n" +
						"emebedded_legal_url:: " + emebedded_legal_url + "\n" +
						"emebedded_myaccount_url:: " + emebedded_myaccount_url + "\n" +
						"emebedded_store_url:: " + emebedded_store_url + "\n" +
						"hook_blacklists:: " + hook_blacklists.size() + "\n" +
						"hook_whitelists:: " + hook_whitelists.size() + "\n" +
						"proxy_url:: " + proxy_url + "\n" +
						"server_url:: " + server_url + "\n" +
						"threeg_blacklists:: " + threeg_blacklists.size() + "\n" +
						"threeg_whitelists:: " + threeg_whitelists.size() + "\n"

				);

				PlatformInterface platformInterface = PreferenceStore.getInstance().getPlatform();
				// An exception here is not caught in this method and reaches the constructor's
				// catch.
				platformInterface.updateSystemConfig(sysConfig);
		}

	}
}
