/*
 * Fetches recommendations from the store service, parses the XML feed into Recommendation objects
 * with cover images, and saves the set to the database. The constructor does all the work: it
 * builds the query, sends the request, reports failures, and passes a usable response to
 * processRecommendations. That method compares the response etag with the stored
 * RECOMMENDATION_HASH preference so an unchanged feed is skipped. It then walks each entry,
 * downloads covers through downloadFromUrl, and writes the set only when it is non-empty.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.util.StringUtils2;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.ImageUtils;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.preferences.ConfigPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

public final class RecommendationHandler {

  /**
   * Set from StoreOpsFactory inside the constructor and set back to null when the constructor
   * finishes with it; no other method reads it.
   */
  private ActivationService service;
  /**
   * Created on first use and emptied at the start of each processRecommendations call, so it only
   * ever holds the entries of the latest feed.
   */
  private Set recommendations;

  /**
   * Does the whole fetch and save during construction, so creating an instance is what triggers a
   * refresh.
   */
  @SuppressWarnings("deprecation")
  public RecommendationHandler() {
     LogAdapter.verbose("HandleRecommendation", "HandleRecommendation");
    try {
      service = StoreOpsFactory.create();
      // A null service ends the constructor at once, with no request, no error report and no
      // session cleanup.
      if (service == null) {
        return;
      }
       LogAdapter.verbose("HandleRecommendation", "sendRecommendationStatus");
      // Example: with language en and region US the query is flds= followed by the encoded text,
      // then &languageCode=en&countryCode=US.
      String query = "flds=" + Ssx.urlEncode("{$tp=detailed}");
      String language = Locale.getDefault().getLanguage();
      String country = RegionSettings2.getInstance().getRegionCodeFromPreferences(SessionManager.getAppContext());
      if (language.length() != 0) {
        query += "&languageCode=" + language;
      }
      // A region value of "--" leaves countryCode out of the query.
      if (!country.equals("--")) {
        query += "&countryCode=" + country;
      }
       LogAdapter.verbose("HandleRecommendation", "contentID: , query: " + query + ", hash: " + ConfigPreferences.getInstance().getStringValue(
            "RECOMMENDATION_HASH", ""));
      // Request type 4 is sent with this query and fixed values for the other arguments; a null
      // reply is handled as a failure and explained by the service's last status.
      ProxyResponse response = service.sendRequest(4,
            "", query, 500, 1, "GET",
            "");
      if (response == null) {
        if (service != null) {
          ActivationStatus notice = service.getLastStatus();
           LogAdapter.verbose("HandleRecommendation", "checking if network error occurred - notice: " + notice);
          // No-internet and SSL peer failures are not reported; any other status goes to
          // ErrorActionHandler and to sendWebCallBackMsg, with the error count passed as the
          // status code and the store id as the message.
          if ((notice != ActivationStatus.NoInternet)
          && (notice != ActivationStatus.SSLPeerUnverified)) {
              new ErrorActionHandler().reportAction(service.getErrorCount(),
                  notice, service.getErrorType(), service.getStoreId());
              sendWebCallBackMsg(service.getErrorCount(),
                    notice, service.getErrorType(), service.getStoreId());
          }
        }
        // This return sits inside the try, so the constructor ends without reaching the
        // clearSession call at its end.
        return;
      }
      processRecommendations(response);
       LogAdapter.verbose("HandleRecommendation execute finish: ", "RT_FINISH_GET");
       LogAdapter.verbose("HandleRecommendation", "sendRecommendationStatus");
    }
    catch (Exception ex) {
       LogAdapter.errorWithException("HandleRecommendation", "Exception: " + ex.toString(), ex);
      // Any exception from building, sending or processing takes the same reporting path as a null
      // reply, then continues to the session cleanup below.
      ActivationStatus notice = service.getLastStatus();
       LogAdapter.verbose("HandleRecommendation", "checking if network error occurred - notice: " + notice);
      if ((notice != ActivationStatus.NoInternet)
      && (notice != ActivationStatus.SSLPeerUnverified)) {
          new ErrorActionHandler().reportAction(service.getErrorCount(),
              notice, service.getErrorType(), service.getStoreId());
          sendWebCallBackMsg(service.getErrorCount(), notice,
                service.getErrorType(), service.getStoreId());
      }
    }
    // Reached after a processed response or a caught exception; the session is cleared and the
    // service reference dropped.
    service.clearSession();
    service = null;
  }

  /**
   * Only writes logs: every branch emits the same verbose message. Codes -20003 and -20004 stop at
   * once, while -20011 logs and then also runs the default notice checks.
   */
  private static void sendWebCallBackMsg(int statusCode, ActivationStatus notice,
        AdobeErrorType errors, String err_msg) {
     LogAdapter.verbose("sendWebCallBackMsg: ", "statusCode: " + statusCode + "err_msg: " + err_msg + "notices: "
          + notice + ", errors: " + errors);
    switch (statusCode) {
      case -20003:
      case -20004:
        LogAdapter.verbose("HandleRecommendation", "sendRecommendationStatus");
        break;

      case -20011:
        LogAdapter.verbose("HandleRecommendation", "sendRecommendationStatus");
        // falls through to the notice checks

      default:
        if (notice != null) {
          if (notice == ActivationStatus.NoInternet) {
            LogAdapter.verbose("HandleRecommendation", "sendRecommendationStatus");
          }
          else if (notice == ActivationStatus.SystemError) {
            LogAdapter.verbose("HandleRecommendation", "sendRecommendationStatus");
          }
        }
        break;
    }
  }

  /**
   * Per-entry values are declared once, outside the entry loop. As a result category_term,
   * productID, creator_name and shortDesc keep the previous entry's value when an entry lacks
   * them, while productType and enhancedType are reset for each entry.
   */
  private void processRecommendations(ProxyResponse response) {
    String entry_id = "";
    String link_href = "";
    String entry_updated = "";
    String entry_title = "";
    String category_term = "";
    String productID = "";
    String productType = "";
    String enhancedType = "";
    String media_url = "";
    String creator_name = "";
    byte[] image_data = null;
    String book_file_size = "";
    String publisher = "";
    String type = "";
    String shortDesc = "";

    if (recommendations == null) {
      recommendations = new HashSet();
    }
    else {
      recommendations.clear();
    }

    // Reused for every entry and cleared at the end of each one, so creators never leak between
    // entries.
    Set authors = new LinkedHashSet();
    Recommendation recommendationsSet = null;
    Ssx ssx = SsxFactory.createSsx();
    try {
       LogAdapter.verbose("HandleRecommendation: ", "HTTP Response Code: " + response.code);
       LogAdapter.verbose("HandleRecommendation: ", "HTTP Response Body Length: " + response.retryCount);
      // A non-200 code, null content or a non-positive retryCount returns before the hash is
      // stored or the database is touched, leaving the set empty after the clear above.
      if ((response.code != 200) || (response.content == null)) {
        return;
      }
      if (response.retryCount <= 0) {
        return;
      }
      // retryCount is passed as the number of bytes to parse, starting at offset 0.
      Ssx.Xml xml = ssx.parse(response.content, 0, response.retryCount, "");
      if (xml == null) {
         LogAdapter.verbose("HandleRecommendation: ", "xml is null");
        return;
      }
      String hash = response.getHeader("etag");
       LogAdapter.verbose("HandleRecommendation etag: ", (hash == null) ? "null" : hash);
      if (!TextUtils.isEmpty(hash)) {
        // strip double quotes
        if ((hash.length() > 0) && (hash.charAt(0) == '"')) {
          if (hash.length() > 1) {
            hash = hash.substring(1);
            if (hash.charAt(hash.length() - 1) == '"') {
              if (hash.length() > 1) {
                hash = hash.substring(0, hash.length() - 1);
              }
              else {
                hash = "";
              }
            }
          }
          else {
            hash = "";
          }
        }
         LogAdapter.verbose("HandleRecommendation", "etag: " + hash);
        // *****************************************************
        // **** Store etag for use in future refresh queries ***
        // *****************************************************
        if (hash.equals(ConfigPreferences.getInstance().getStringValue(
              "RECOMMENDATION_HASH"))) {
          // reply same as last time, ignore processing
          return;
        }
      }

      // process recommendations
       LogAdapter.verbose("HandleRecommendation", "hash: " + hash);
      // The hash is saved before any entry is parsed, so a parse failure still records it and the
      // next reply with the same etag is skipped. An empty etag is saved too, but it never
      // matches, because the comparison is skipped for empty values.
      ConfigPreferences.getInstance().setStringValue("RECOMMENDATION_HASH", hash);
      Ssx.Xml item;
      Ssx.Xml prev_item = null;
      // prev_item stops the walk if nextSameName hands back the node just processed.
      for (item = xml.getNode("entry"); (item != null)
      && (prev_item != item); item = item.nextSameName()) {
        Ssx.Xml x;
         LogAdapter.verbose("HandleRecommendation: ", "item:" + item);

        entry_id = item.get("id");
        // The detail link is built by EntitlementHandler.getWebDetailUrl from the whole entry
        // node.
        link_href = EntitlementHandler.getWebDetailUrl(item);
        entry_updated = item.get("updated");
        entry_title = item.get("title");

        x = item.getNode("category");
        if (x != null) {
          // Only the first category node is read.
          category_term = x.get("@term");
        }

        String temp_ID = "";
        for (x = item.getNode("dc:identifier"); x != null; x = x
              .nextSameName()) {
          // productID takes the text of the last identifier whose cat:type is one of the two
          // accepted values; if there is none it keeps the previous entry's ID.
          temp_ID = x.get("@cat:type");
          if ((temp_ID != null)
          && (temp_ID.equals("sonyBookId") || temp_ID.equals("productId"))) {
            productID = x.get();
          }
        }

        productType = "";
        enhancedType = "";
        // Only the productEnhancedType and productType schemes are read, both lower-cased, and a
        // later node of the same scheme overwrites an earlier one.
        for (x = item.getNode("dc:format"); x != null; x = x.nextSameName()) {
          temp_ID = x.get("@cat:scheme");
          if (!TextUtils.isEmpty(temp_ID)) {
            if (temp_ID.equals("productEnhancedType")) {
              // ***************************************************
              // **** If the product has an enhanced type tag ***
              // **** then this is the enhanced type. ***
              // ***************************************************
              enhancedType = x.get();
              if (!TextUtils.isEmpty(enhancedType)) {
                enhancedType = enhancedType.toLowerCase();
              }
            }
            else if (temp_ID.equals("productType")) {
              productType = x.get();
              if (!TextUtils.isEmpty(productType)) {
                productType = productType.toLowerCase();
              }
            }
          }
        }

        // ****************************************************
        // **** Load dcCreator.. an entry can have multiple ***
        // **** creators ***
        // ****************************************************
        x = item.getNode("dc:creator");
        if (x != null) {
          creator_name = x.get(); // Store this away; if nothing
                                  // else, this is the first creator.
        }
        // Null names are kept as empty strings, and insertion order is preserved, so creators A,
        // B, A are stored as A then B.
        while (x != null) {
          String name = x.get();
          if (name == null) {
            name = "";
          }
          authors.add(name); // the set drops duplicate names
          x = x.nextSameName();
        }

        String temp = "";
        for (x = item.getNode("dc:description"); x != null; x = x
              .nextSameName()) {
          temp = x.get("@cat:type");

          // shortDesc ends up as the text of the last dc:description node, whatever its type; the
          // shortDesc check assigns that same text.
          shortDesc = x.get();
          if (!TextUtils.isEmpty(temp)) {
            if (temp.equals("shortDesc")) {
              shortDesc = x.get();
            }
          }
        }

        // ****************************************************
        // **** We want coverArtFullRes
        // ****************************************************
        String full_media_url = null;
        String high_media_url = null;
        String mid_media_url = null;

        // Each resolution takes cat:url and falls back to the plain url attribute; a later node of
        // the same type overwrites an earlier one.
        for (x = item.getNode("cat:media"); x != null; x = x.nextSameName()) {
          temp = x.get("@cat:type");
          if (!TextUtils.isEmpty(temp)) {
            if (temp.equals("coverArtFullRes")) {
              full_media_url = x.get("@cat:url");

              // **************************************
              // **** If the cat:url attribute is missing.. check url
              // **************************************
              if (TextUtils.isEmpty(full_media_url)) {
                full_media_url = x.get("@url");
              }
            }
            else if (temp.equals("coverArtHighRes")) {
              high_media_url = x.get("@cat:url");
              if (TextUtils.isEmpty(high_media_url)) {
                high_media_url = x.get("@url");
              }
            }
            else if (temp.equals("coverArtMidRes")) {
              mid_media_url = x.get("@cat:url");
              if (TextUtils.isEmpty(mid_media_url)) {
                mid_media_url = x.get("@url");
              }
            }
          }
        }

        // ***************************************************
        // **** Choose full res (JPEG only) first, then high, then mid.
        // **** Otherwise the previous entry's media_url is kept.
        // ***************************************************
        if (!TextUtils.isEmpty(full_media_url) && // is this a JPEG
            StringUtils2.isJpegFile(full_media_url)) {
           LogAdapter.verbose("HandleRecommendation", "processRecommendations: media_url: (coverArtFullRes) " + full_media_url);
          media_url = full_media_url;
        }
        else if (!TextUtils.isEmpty(high_media_url)) {
           LogAdapter.verbose("HandleRecommendation", "processRecommendations: media_url: (coverArtHighRes) " + high_media_url);
          media_url = high_media_url;
        }
        else if (!TextUtils.isEmpty(mid_media_url)) {
           LogAdapter.verbose("HandleRecommendation", "processRecommendations: media_url: (coverArtMidRes) " + mid_media_url);
          media_url = mid_media_url;
        }

        // These values are read from child elements on every entry, so unlike the fields above
        // they never carry over.
        book_file_size = item.get("cat:fileSize");

        publisher = item.get("dc:publisher");
        type = item.get("dc:subject");

        // The Recommendation is constructed with entry_id and then gets each parsed field through
        // its setters.
        recommendationsSet = new Recommendation(entry_id);

        recommendationsSet.setEntry_id(entry_id);
        recommendationsSet.setLink_href(link_href);
        recommendationsSet.setEntry_title(entry_title);
        recommendationsSet.setCategory_term(category_term);
        recommendationsSet.setProductID(productID);
        recommendationsSet.setProductType(productType);
        recommendationsSet.setEnhancedContent(enhancedType);
        recommendationsSet.setCreator_name(creator_name);

        // Creators are joined with newlines, so A and B become "A\nB". With no dc:creator node the
        // set is empty and creator_name is used, which may be the previous entry's value.
        if (authors.size() > 0) {
          try {
            recommendationsSet.setAllCreators_name(TextUtils.join("\n",
                  authors));
          }
          catch (Exception ex) {
             LogAdapter.errorWithException("HandleRecommendation", "processRecommendations", ex);
          }
        }
        else {
          recommendationsSet.setAllCreators_name(creator_name);
        }

        recommendationsSet.setMedia_url(media_url);


         LogAdapter.verbose("HandleRecommendation", ", entry_id: " + entry_id + ", link_href: " + link_href
              + ", entry_updated: " + entry_updated + ", entry_title: "
              + entry_title + ", category_term: " + category_term
              + ", productID: " + productID + ", productType: " + productType
              + ", enhancedType: " + enhancedType + ", creator_name: "
              + creator_name + ", media_url: " + media_url);

        // Reset so that an entry whose download fails stores no cover rather than the previous
        // entry's bytes.
        image_data = null;
        if (!TextUtils.isEmpty(media_url)) {
          try {
            image_data = downloadFromUrl(media_url);
            Bitmap.CompressFormat c_format = ImageUtils .getCompressFormat(image_data); 

            // PNG covers go through ImageUtils.getSampledBitmap with 480, 640 and RGB_565 and are
            // re-encoded as JPEG at quality 95; covers in other formats keep the downloaded bytes.
            if (c_format == Bitmap.CompressFormat.PNG) {
              Bitmap cover = ImageUtils.getSampledBitmap(image_data,
                  480,
                  640,
                  Bitmap.Config.RGB_565);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    cover.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    cover.recycle();
                    image_data = out.toByteArray();
                } finally {
                    out.close();
                }
            }
          }
          catch (Exception e) {
            // Any exception while downloading or converting leaves this entry's cover null.
            image_data = null;
          }
          String image_data_type;
          // Used only for the log line: the text from the last dot onward, so cover.jpg gives .jpg
          // and a URL with no dot gives an empty string.
          int endofLastSegment = media_url.lastIndexOf(".");
          if (endofLastSegment >= 0) {
            image_data_type = media_url.substring(endofLastSegment);
          }
          else {
            image_data_type = "";
          }
           LogAdapter.verbose("HandleRecommendation", "image_data: " + ((image_data == null) ? "null" : (image_data
                .length / 1000) + ", KB")
                + ", type: \"" + image_data_type + "\"");
        }
        recommendationsSet.setFrontcover(image_data);

        recommendationsSet.setBook_file_size(book_file_size);
        recommendationsSet.setPublisher(publisher);
        recommendationsSet.setBook_type(type);
        recommendationsSet.setBook_short_description(shortDesc);

         LogAdapter.verbose("HandleRecommendation", ", book_file_size: " + book_file_size + ", publisher: " + publisher
              + ", book_type: " + type + ", book_short_description: "
              + shortDesc);
        // Entries are added one at a time, so those parsed before an exception stay in the set and
        // are still written below.
        recommendations.add(recommendationsSet);
        try {
          authors.clear();
        }
        catch (Exception ex) {
           LogAdapter.errorWithException("HandleRecommendation", "processRecommendations: clear authors Exception: ", ex);
        }

        prev_item = item;
      }
    }
    catch (Exception ex) {
       LogAdapter.errorWithException("HandleRecommendation", "processRecommendations", ex);
    }


     LogAdapter.verbose("HandleRecommendation", "processRecommendations: Fresh recommendation count: "
          + recommendations.size());
    // An empty set is never written, and the database listeners fire only when
    // updateNewRecommendationSet returns true.
    if (recommendations.size() > 0) {
       boolean isUpdated = RecommendationDbOperation.getInstance().updateNewRecommendationSet(recommendations);
          if(isUpdated)
          {
              RecommendationDbOperation.getInstance().fireDBListener();
          }
      }
    }

  /**
   * Reads the whole body one byte at a time through a 32 KB buffered stream into a buffer that
   * starts at 1024 bytes and grows. Connect and read each time out after 5000 ms, and redirects
   * are followed. Any IOException, including an HTTP error status raised by getInputStream, is
   * logged and results in null.
   */
  private static byte[] downloadFromUrl(String imageURL) {
    byte[] imageData =null;

    try {
      URL url = new URL(imageURL); 
      HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
      ucon.setConnectTimeout(5000);
      ucon.setReadTimeout(5000);    
      ucon.setInstanceFollowRedirects(true);
      InputStream inputStream = ucon.getInputStream();
      BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 32768);
      ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(1024);
      int current = 0;
      while ((current = bufferedInputStream.read()) != -1) {
        byteArrayBuffer.append((byte)current);
      }
      imageData = byteArrayBuffer.toByteArray();

    }
    catch (IOException e) {
       LogAdapter.debug("HandleRecommendation", "DownloadFromUrl: Error: " + e.toString());
    }
    return imageData;
  }

}
