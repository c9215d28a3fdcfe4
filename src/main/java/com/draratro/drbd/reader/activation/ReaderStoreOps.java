/*
 * Base class for store activation: it builds web API requests through WebApiClient, sends them,
 * and turns the outcome into the status, code and message fields that the getters report. Key
 * reads and writes are routed by name to the per-call user data map, two preference stores, region
 * settings, the platform or the reader service. activate, updateAssociation and deactivate each
 * store their map in userData first, then hand off to the subclass's authenticate, doAssociate or
 * resetSession. Those subclass methods read credentials from userData through get and getSecured.
 */
package com.draratro.drbd.reader.activation;

import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.util.StringUtils2;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reader.java.store.ConsumerCredentials;
import com.draratro.drbd.reader.java.store.ServerConfig;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class ReaderStoreOps extends ConfigStore implements ActivationService {
   private final static String TAG = ReaderStoreOps.class.getSimpleName();
   
   /**
    * Created in the constructor and set to null by clearSession, after which getHttpClient returns
    * null.
    */
   private WebApiClient httpClient = null;
   /**
    * Map passed to activate, updateAssociation or deactivate. Credential keys are read from and
    * written to it rather than to preferences. A null argument is replaced by an empty map, so
    * after any of those calls it is not null.
    */
   private HashMap userData = null;
   /**
    * Set by updateAssociation and cleared by checkStatus. While it is true, reads of adobeUserName
    * ask the reader service for the Adobe id before using userData.
    */
   private boolean associating = false;
   protected int attempts = 0;
   
   public ReaderStoreOps(){
      httpClient = new WebApiClient(this); 
   }

   private ProxyResponse syncData2(int pathId, String subpath, String query, int pageIdx, int chunks,
                                                                                   String method, String body)
   {
      LogAdapter.verbose(TAG, "syncData");
      boolean security = false;
      // Cleared first so an error left over from an earlier call is not reported for this one.
      setStatus(ActivationStatus.AllGood, 0, 0);
      try {
         String uri = null;
         if (subpath == null)
            subpath = "";
         String requestName = "";
         if (query == null)
            query = "";
         Map<String, String> httpHeaders = null;
         
         // Paths 0–4 set security, which is passed to buildRequest; paths 5–7 leave it false.
         switch (pathId) {
         case 0:
            security = true;
            requestName = query + (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(pageIdx) + "&ridx=" + Integer.toString(chunks);
            uri = "https://" + get("webAPI") + "markups";
            break;
         case 1:
            security = true;
            requestName = query;
            uri = "https://" + get("webAPI") + "readingPositions";
            break;
         case 2:
            security = true;
            requestName = query + (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(pageIdx) + "&ridx=" + Integer.toString(chunks);
            uri = "https://" + get("webAPI") + "notes";
            break;
         case 3:
            // user inventory
            security = true;
            requestName = query + (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(pageIdx) + "&ridx=" + Integer.toString(chunks);
            uri = "https://" + get("webAPI") + "entitlements";
            break;
         case 4:
            // Get recommendation
            security = true;
            
            // A stored hash is sent as If-None-Match so the server can answer that the
            // recommendations have not changed.
            String recommendationHashKey = get("RECOMMENDATION_HASH", "");
            LogAdapter.verbose(TAG, "Recommendation HASH: " + recommendationHashKey);
            if(!TextUtils.isEmpty(recommendationHashKey)){
               httpHeaders = new HashMap<String, String>();
               httpHeaders.put("If-None-Match", recommendationHashKey);   
            }
            
            requestName = query + (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(pageIdx) + "&ridx=" + Integer.toString(chunks);
            uri = "https://" + get("webAPI") + "recommendations";
            break;
         case 5:
            // systemConfig
            requestName = query + (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(pageIdx) + "&ridx=" + Integer.toString(chunks);
            uri = "https://" + get("webAPI") + "systemConfig";
            break;
         case 6:
            // URI conversion
            requestName = query + (query.length() > 0 ? "&" : "") + "ipr=" + Integer.toString(pageIdx) + "&ridx=" + Integer.toString(chunks);
            uri = "https://" + get("webAPI") + "uriConversion";
            break;
         case 7:
            // custom URL
            uri = query;
            requestName = "";
            break;
         default:
            // Unknown path ids fail with SystemError and codes -1 before anything is sent.
            setStatus(ActivationStatus.SystemError, -1, -1);
            return null;
         }

         if (subpath.length() > 0)
            uri += "/" + subpath;

         if (requestName.length() > 0)
            uri += (uri.indexOf("?") >= 0 ? "&" : "?") + requestName;

         LogAdapter.verbose(TAG, "syncData calling createHttpRequest with:" + method + " " + uri);
         // The query map is null because the paging values are already in the URL. Other
         // parameters are placed as HTTP headers.
         ProxyRequest request = httpClient.buildRequest(method, uri, null, httpHeaders, body, security,
               ParamPlacement.IncludeAsHttpHeaders);
         LogAdapter.verbose(TAG, "SonyWebApi.createHttpRequest: return HTTPRequest.toString(): " + request.toString());

         ProxyResponse ret = null;
         try {
            // Transport failures arrive as ActivationException, which carries its own status and
            // error code.
            ret = httpClient.send(request);
         } catch (ActivationException e) {
            LogAdapter.errorWithException(TAG, "syncData: caught exception: ", e);
            setStatus(e.getStatus(), 0, e.getErrorCode());
            return null;
         }

         // Only 4xx and 5xx responses are treated as errors; any other code, including 3xx, is
         // returned to the caller.
         if ((ret.code >= 400) && (ret.code <= 599)) {
            // A 503 response maps to StoreDown without reading the body.
            if (ret.code == 503) {
               setStatus(ActivationStatus.StoreDown, ret.code, ret.code);
               ret = null;
            } else {
               String stringResponse = null;
               try {
                  // ret.retryCount is used as the byte length of content, both here and in the
                  // parse below.
                  stringResponse = new String(ret.content, 0, ret.retryCount);
                  LogAdapter.error(TAG, "syncData: service reported error, returned data:" + stringResponse);
               } catch (Exception ex) {
                  LogAdapter.errorWithException(TAG, "syncData: caught exception: ", ex);
               }
               // retrieve the error code from the document
               Ssx ssx = SsxFactory.createSsx();
               int errorCode = 0;

               try {
                  // Reads the code from the cor:error@code attribute of the response document. If
                  // parsing throws, errorCode stays 0 and the raw text is searched for known codes
                  // instead.
                  errorCode = ssx.parse(ret.content, 0, ret.retryCount, "").getInt("cor:error@code");
               } catch (Exception e) {
                  if (!TextUtils.isEmpty(stringResponse)) {
                     LogAdapter.error(TAG, "syncData: error_response:" + stringResponse);
                     // In this fallback path both clock codes are recorded as -20004, while the
                     // parsed path keeps the exact code.
                     if (stringResponse.contains("-20004") || stringResponse.contains("-20003")) {
                        LogAdapter.error(TAG, "callAuthApi: setting the clock error");
                        setStatus(ActivationStatus.ClockError, ret.code, -20004);
                        return null;
                     }
                     else if (stringResponse.contains("-20011")) {
                        setStatus(ActivationStatus.NeedAuthToken, ret.code, -20011);
                        return null;
                     }
                     else if (stringResponse.contains("40803")) {
                        setStatus(ActivationStatus.BookExpired, ret.code, -40803);
                        return null;
                     }
                  }
               }

               // Parsed codes -20003 and -20004 give ClockError, -20011 gives NeedAuthToken and
               // -40803 gives BookExpired. Any other value, including 0 after a failed parse whose
               // text matched nothing, gives ExpectedCodes. Example: a 401 with code -20011 sets
               // NeedAuthToken, with errorSubCode 401 and errorCode -20011.
               switch (errorCode) {
               case -20003:
               case -20004:
                  LogAdapter.error(TAG, "callAuthApi: setting the clock error");
                  setStatus(ActivationStatus.ClockError, ret.code, errorCode);
                  break;
               case -20011:
                  setStatus(ActivationStatus.NeedAuthToken, ret.code, errorCode);
                  break;
               case -40803:
                  setStatus(ActivationStatus.BookExpired, ret.code, errorCode);
                  break;
               default:
                  setStatus(ActivationStatus.ExpectedCodes, ret.code, errorCode);
                  break;
               }

               ret = null;
            }
         }

         return ret;
      } catch (Exception ex) {
         LogAdapter.verbose(TAG, "syncData exception: " + ex.toString());
         // Any unexpected exception becomes SystemError with both codes set to -1.
         setStatus(ActivationStatus.SystemError, -1, -1);
      }
      return null;
   }
   
   // Basic check: rejects values that contain obvious SQL keywords.
   private static boolean isSafeQuery(String query) {
      // A case-insensitive substring test, so any value that merely contains a listed word is
      // rejected, e.g. "Backdrop1" returns false because of "drop".
      String lc = query.toLowerCase();
      return !lc.contains("select")
             && !lc.contains("update")
             && !lc.contains("insert")
             && !lc.contains("delete")
             && !lc.contains("create")
             && !lc.contains("drop")
             && !lc.contains("trun")
             && !lc.contains("exec");
   }

   // ActivationService methods
   @Override
   public final ProxyResponse sendRequest(int pathId, String subpath, String query, int pageIdx, int chunks,
                                          String method, String body)
   {
      // reset clears status and errorCode. syncData2 then clears errorSubCode and the message
      // through its own AllGood setStatus call.
      reset();
      return syncData2(pathId, subpath, query, pageIdx, chunks, method, body);
   }

   @Override
   public final ProxyResponse authenticate(final String method, final String uri, final String userAgent) {
      try {
         // Sends to the client's own host and port, using uri as the path. A null userAgent falls
         // back to the user agent from preferences. If sending fails, the status is recorded and
         // null is returned.
         final ProxyRequest request = new ProxyRequest(Objects.requireNonNull(httpClient), method,
                 httpClient.getHost(), httpClient.getPort(), uri, null, null,
                 userAgent != null ? userAgent : NetworkPreferences.getInstance().getUserAgent(), null, null);
         return httpClient.send(request);
      }
      catch (final ActivationException e) {
         LogAdapter.errorWithException(TAG, "Caught Exception: ", e);
         setStatus(e.getStatus(), 0, e.getErrorCode());
      }
      return null;
   }

   @Override
   public final ActivationStatus activate(HashMap data) {
      LogAdapter.verbose(TAG, "authenticateUser: data: " + (data != null ? data.keySet() : null));
      
      // Stored before the checks because getSecured reads the user name and password from this
      // map.
      userData = data;
      if (userData == null)
         userData = new HashMap();
      
      String name = getSecured("eBSUserName");
      // If either credential contains a listed word, the status becomes BadIdOrPw and authenticate
      // is skipped. Otherwise the returned status is whatever authenticate leaves behind.
      if ((name != null) && (!isSafeQuery(name)))
         status = ActivationStatus.BadIdOrPw;
      
      name = getSecured("eBSPassword");
      if ((name != null) && (!isSafeQuery(name)))
         status = ActivationStatus.BadIdOrPw;

      if (status != ActivationStatus.BadIdOrPw)
         authenticate();
      
      return status;
   }

   @Override
   public final String getValue(String strUrl) {
      setStatus(ActivationStatus.AllGood, 0, 0);
      try {
         String path = get("homeAuth");
         if (TextUtils.isEmpty(path))
            path = "https://shop.example/auth";
         
         Map<String, String> queryMap = new HashMap<>();
         queryMap.put("dest_url", strUrl);
         String isRegistered = get("isRegistered");
         LogAdapter.verbose(TAG, "ReaderStoreOps: getStoreUrl: IS_REGISTERED: " + isRegistered);
         // An empty or missing isRegistered value is sent as false.
         queryMap.put("m_is_registered", isRegistered != null && isRegistered.length() > 0 ? isRegistered : "false");
         ProxyRequest request = httpClient.buildRequest("GET", path, queryMap, null, null,
                 true, ParamPlacement.IncludeAsHttpQueryParams);
         LogAdapter.verbose(TAG, "SonyWebApi.createHttpRequest: return HTTPRequest.toString(): " + request.toString());
         return request.path;
      } catch (Exception ex) {
         LogAdapter.verbose(TAG, "getStoreUrl exception:" + ex.toString());
      }
      return "";
   }
   // end ActivationService

   @Override
   public final boolean updateAssociation(HashMap data, boolean forRegistration) {
      LogAdapter.verbose(TAG, "associateUser: data: " + (data != null ? data.keySet() : null) + "\tskipAssociate: " + forRegistration);
      // Once set, this stays true until checkStatus runs. While it is true, get and getSecured ask
      // the reader service for the Adobe id.
      if (!associating) {
         // associating for the first time.
         associating = true;
      }
      userData = data;
      if (userData == null) {
         userData = new HashMap();
      }
      // The subclass performs the association using the credentials now held in userData.
      return doAssociate(forRegistration);
   }
   
   abstract protected boolean doAssociate(boolean forRegistration);

   @Override
   public final ActivationStatus deactivate(HashMap at) {
      userData = at;
      
      if (userData == null)
         userData = new HashMap();
      
      // Nothing here changes status, so the returned value is whatever resetSession leaves.
      resetSession();

      return status;
   }

   /**
    * Credentials go only to userData and are dropped if userData is null. uInfo and uInfo2 go to
    * ConfigPreferences, and every other key goes to NetworkPreferences. The value is returned
    * unchanged.
    */
   protected final String put(String key, String value) {
      LogAdapter.verbose(TAG, "put: key: " + key);
      
      if (key.equals("eBSPassword") || key.equals("adobePassword") // Credentials go to the user data map.
            || key.equals("eBSUserName") || key.equals("adobeUserName")) {
         if(userData != null) {
            userData.put(key, value);
         }
      }
      else if (key.equals("uInfo")) {
         ConfigPreferences.getInstance().setStringValue(key, value);
      }
      else if (key.equals("uInfo2")) {
         ConfigPreferences.getInstance().setStringValue(key, value);
      }
      else {
         NetworkPreferences.getInstance().setStringValue(key, value);
      }
      return value;
   }
  
   /**
    * The argument order differs from the field order: ec becomes errorSubCode and tc becomes
    * errorCode.
    */
   protected final void setStatus(ActivationStatus newStatus, int ec, int tc)
   {
      setStatus(newStatus, ec, tc, null, null);
   }
   
   /**
    * A null token or message keeps the previous one, but AllGood always empties the message.
    */
   protected final void setStatus(ActivationStatus newStatus, int ec, int tc, AdobeErrorType newToken, String st)
   {
      status = newStatus;
      errorCode = tc;
      errorSubCode = ec;
      if (newToken != null)
         token = newToken;
      if (st != null)
         errorMessage = st;
      if (newStatus == ActivationStatus.AllGood)
         errorMessage = "";
   }

   // ---------------------------------- ConfigStore methods --------------------------------
   @Override
   protected final HashMap adobeAuthorize(HashMap at) {
      LogAdapter.verbose(TAG, "adobeAuthorize");
      // With no map, each Adobe credential is used if it is non-empty and otherwise falls back to
      // its eBS counterpart, e.g. an empty adobePassword is replaced by eBSPassword.
      if (at == null) {
         // fall back to the stored credentials
         String authUserName = get("adobeUserName");
         String authPassword = get("adobePassword");
         String userName = !TextUtils.isEmpty(authUserName)? authUserName : get("eBSUserName");
         String password = !TextUtils.isEmpty(authPassword)? authPassword : get("eBSPassword");
         at = new HashMap<String, String>();
         at.put("adobeUserName", userName);
         at.put("adobePassword", password);
      }
      return ReaderServiceBinding.getInstance().requestService(1, at);
   }
   
   @Override
   public final ActivationStatus checkStatus() {
      // Clears the association flag after the reset, so later adobeUserName reads go straight to
      // userData.
      resetSession();
      associating = false;
      return status;
   }

   @Override
   protected final HashMap adobeDeauthorize(HashMap at) {
      LogAdapter.verbose(TAG, "adobeDeauthorize");

      return ReaderServiceBinding.getInstance().requestService(2, at);
   }

   @Override
   protected void delete(String key) {
      LogAdapter.verbose(TAG, "delete: key: " + key);
      // Removes the key from NetworkPreferences only; credentials in userData and the uInfo keys
      // in ConfigPreferences are left untouched.
      NetworkPreferences.getInstance().removeKey(key);
   }

   @Override
   public void downloadContent(HashMap at) {
      LogAdapter.verbose(TAG, "downloadContent");

      ReaderServiceBinding.getInstance().requestService(3, at);
   }
   
   @Override
   public final String getUserName() {
      return getSecured("adobeUserName");
   }
   
   /**
    * Every key goes through delete, so these are removed from NetworkPreferences only.
    */
   protected final void clearCredentials() {
      delete("eBSUserName");
      delete("eBSPassword");
      delete("adobeUserName");
      delete("adobePassword");
      delete("accessToken");
      delete("accessSecret");
      delete("adobeGUID");
      delete(DeviceKeys.tokenKey);
      delete("isRegistered");
   }
   
   @Override
   protected String get(String key) {
      LogAdapter.verbose(TAG, "get: key: " + key);
      
      String val = "";

      if (key.equals("adobeGUID")) {
         // A non-empty GUID from the service wins and is copied into preferences, while an empty
         // one falls back to the stored value. When the service replies null, preferences are read
         // without the null-to-empty step.
         HashMap resp = ReaderServiceBinding.getInstance().requestService(12, null);
         if (resp != null) {
            val = StringUtils2.getValueOrEmpty("adobeGUID", resp);
            if (TextUtils.isEmpty(val)) {
               val = NetworkPreferences.getInstance().getStringValue(key);
            } else {
               NetworkPreferences.getInstance().setStringValue(key, val); // update the content in prefs
            }
            if (val == null) {
               val = "";
            }
         } else {
            val = NetworkPreferences.getInstance().getStringValue(key);
         }
      } else if (key.equals("isAppRuning")) {
         // Reports true once NetworkPreferences holds a context.
         if (NetworkPreferences.getInstance().getContext() == null)
            val = "false";
         else
            val = "true";
      } else if (key.equals(DeviceKeys.deviceIdKey)) {
         PlatformInterface pf = ConfigPreferences.getInstance().getPlatform();
         if (pf != null)
            val = pf.getDeviceID();
         else
            val = "";
      } else if (key.equals(DeviceKeys.deviceModelKey)) {
         val = NetworkPreferences.getInstance().getDeviceModel();
      } else if (key.equals(DeviceKeys.deviceVersionKey)) {
         val = NetworkPreferences.getInstance().getAppVersion();
      } else if (key.equals("webAPI")) {
         val = RegionSettings2.getInstance().getSetting("webAPI");
      } else if (key.equals("HTTPUserAgent")) {
         val = NetworkPreferences.getInstance().getUserAgent();
      } else if (key.equals("homeAuth")) {
         val = RegionSettings2.getInstance().getSetting("homeAuth");
      } else if (key.equals("adobeUserName") && associating) {
         // return the Adobe id
         HashMap<String,String> hash = ReaderServiceBinding.getInstance().requestService(14, null);
         if (hash != null) {
            val = StringUtils2.getValueOrEmpty("adobeUID", hash);
            if (val == null) {
               val = "";
            }
         }
         // fall back to the user name from the user data
         if (TextUtils.isEmpty(val) || val.equals("urn:id:")) {
            if (userData != null) {
               try {
                  return (String) userData.get(key);
               } catch (Exception ex) {
               }
            }
            val = "";
         }
      } else if ((key.equals("eBSPassword") || key.equals("adobePassword")
            || key.equals("eBSUserName") || key.equals("adobeUserName"))) {
         if (userData != null) {
            val = (String) userData.get(key);
            if (val == null) {
               val = "";
            }
            LogAdapter.verbose(TAG, "get: val: " + (val.length() > 0 ? "<hidden>" : ""));
         }
      } else if (key.equals("connectedToNetwork")) {
         boolean val1 = false;
         PlatformInterface platform = ConfigPreferences.getInstance().getPlatform();
         if ((platform != null) && (platform.isNetworkAvailable())) {
            val1 = true;
         }
         val = val1 ? "true" : "false";
      } else if (key.equals(ConsumerCredentials.keyName)) {
         try {
            // Returned straight from the static field; if reading it throws, the empty default is
            // returned.
            val = ServerConfig.activeKey;
            return val;
         } catch (Exception ex) {
            LogAdapter.errorWithException(TAG, "Caught Exception: " + ex.toString(), ex);
         }
      } else if (key.equals(ConsumerCredentials.secretName)) {
         try {
            val = ServerConfig.activeSecret;
            return val;
         } catch (Exception ex) {
            LogAdapter.errorWithException(TAG, "Caught Exception: " + ex.toString(), ex);
         }
      } else if (key.equals("uInfo")) {
         val = ConfigPreferences.getInstance().getStringValue("uInfo");
      } else if (key.equals("uInfo2")) {
         val = ConfigPreferences.getInstance().getStringValue("uInfo2");
      } else if (key.equals("tokenExpired")) {
          // A boolean preference is returned as "true" or "false", which getBoolean parses back.
          val = String.valueOf(ConfigPreferences.getInstance().getBoolValue(key));
      } else if (key.equals("RECOMMENDATION_HASH")) {
         val = ConfigPreferences.getInstance().getStringValue("RECOMMENDATION_HASH");
      } else {
         val = NetworkPreferences.getInstance().getStringValue(key);
      }

      return val;
   }

   @Override
   protected String getSecured(String key) {
      LogAdapter.verbose(TAG, "getSecured: key: " + key + "\tisAssociationInProress: " + associating);
      String secureElement = "";
      if ((key.equals("adobeUserName")) && (associating)) {
         // return the Adobe id
         HashMap val = ReaderServiceBinding.getInstance().requestService(14, null);
         if (val != null) {
            secureElement = StringUtils2.getValueOrEmpty("adobeUID", val);
            if (secureElement == null) {
               secureElement = "";
            }
         }
         // fall back to the user name from the user data
         if ((TextUtils.isEmpty(secureElement)) || (secureElement.equals("urn:id:"))) {
            if (userData != null) {
               try {
                  return (String) userData.get(key);
               } catch (Exception ex) {
               }
            }
            secureElement = "";
         }
      } else if (key.equals("eBSPassword") || key.equals("adobePassword")
            || key.equals("eBSUserName") || key.equals("adobeUserName")) {
         if (userData != null) {
            secureElement = (String) userData.get(key);
            if (secureElement == null) {
               secureElement = "";
            }
            LogAdapter.verbose(TAG, "getSecured: val: " + (secureElement.length() > 0 ? "<hidden>" : ""));
         }
      } else {
         // else must be a secure string
         secureElement = NetworkPreferences.getInstance().getSecuredString(key);
      }

      return secureElement;
   }
   
   /**
    * Credentials go to userData and are dropped if it is null. Every other key goes to the secured
    * strings that getSecured reads.
    */
   protected final String putSecured(String key, String value) {
      LogAdapter.verbose(TAG, "putSecured: key: " + key);
      
      if (key.equals("eBSPassword") || key.equals("adobePassword")
            || key.equals("eBSUserName") || key.equals("adobeUserName")) {
         if(userData != null)
            userData.put(key, value);
      }
      else {
         NetworkPreferences.getInstance().setSecuredString(key, value);
      }
      return value;
   }

   /**
    * activate calls authenticate after its credential checks; deactivate and checkStatus call
    * resetSession.
    */
   protected abstract boolean authenticate();
   protected abstract boolean resetSession();

  /**
   * @return the errorCode
   */
   @Override
   public final int getErrorCount() {
      return errorCode;
   }
  /**
   * @return the error type
   */
   @Override
   public final AdobeErrorType getErrorType() {
      return token;
   }
  /**
   * @return the message
   */
   @Override
   public final String getStoreId() {
      return errorMessage;
   }

   @Override
   public final void reset() {
      status = ActivationStatus.AllGood;
      errorCode = 0;
   }   
   
   protected final WebApiClient getHttpClient() {
      return httpClient;
   }

   @Override
   public final void clearSession() {
      // The client is configured with null and 0 before being dropped. After this, authenticate's
      // Objects.requireNonNull throws NullPointerException, which its catch does not handle.
      if(httpClient != null) {
         httpClient.configure(null, 0);
      }
      httpClient = null;
   }
   
   @Override
   public final ActivationStatus getLastStatus() {
      return status;
   }
   
   /**
    * Null until the first setStatus or reset, so getLastStatus can return null before any call.
    */
   private ActivationStatus status;
   private int errorCode;
   private int errorSubCode;
   private AdobeErrorType token;
   private String errorMessage;
}
