/*
 * Loads the native reader libraries, creates the native service object and connects it to an
 * EventListener and a PlatformInterface. Construction and init must run in that order, because
 * init passes the handle that construction stored. The static native methods take no handle. The
 * jni* methods are called from native code and forward each event to the listener. Before native
 * setup, the constructor exports paths, device identity and proxy settings as environment
 * variables.
 */
package com.draratro.drbd.reader.servicejniif;

import android.content.Context;

import com.draratro.drbd.java.util.StreamUtils;
import com.draratro.drbd.java.util.StringUtils2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.java.drm.MarlinMode;
import com.draratro.drbd.reader.network.UserAgent;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;
import com.draratro.drbd.reader.settings.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;

public class ReaderServiceBridge {
	
	/**
	 * Holds the value returned by nativeConstruct, which init passes to nativeInit; after Destroy
	 * it is zero.
	 */
	private int m_native_handle = 0;
	private boolean m_initialized = false;
	private EventListener eventListener=null;
	/**
	 * Points at the most recently constructed bridge, since each constructor overwrites it.
	 */
	private static ReaderServiceBridge instance=null;
	private PlatformInterface platform;
	
	
	/**
	 * These names are built from code points. The device-id and key names are exported only under
	 * Marlin DRM, and keyPrefix is joined to appKey.
	 */
	private final String deviceIdEnvName = StringUtils2.fromCodePoints(
			68, 69, 86, 73, 67, 69, 95, 73, 68);
	private final String keyEnvName = StringUtils2.fromCodePoints(
			68, 69, 86, 73, 67, 69, 95, 75, 69, 89, 95, 80, 65, 84, 72);
	private final String keyPrefix = StringUtils2.fromCodePoints(
			47, 99, 111, 110, 102, 105, 103, 115, 47);
	private final String appKey = "YOUR_APP_KEY";


	
	static {
		// Checked once, at class load, so the DRM type in effect when this class is first used
		// decides whether these extra libraries load.
		if(DrmManager.getInstance().getDrmType() == DrmType.MARLIN){
			System.loadLibrary("log");

			System.loadLibrary("png");
			System.loadLibrary("fsk");
			System.loadLibrary("ft2");
			System.loadLibrary("otf");
			System.loadLibrary("ttfdisp");
			
			System.loadLibrary("dotbook");
			System.loadLibrary("dotbook2");
		}

		// A missing gnustl_shared is tolerated, but the three core libraries below have no catch
		// and throw UnsatisfiedLinkError if absent.
		try {
			System.loadLibrary("gnustl_shared");
		} catch (UnsatisfiedLinkError e) {
			// optional library
		}

		System.loadLibrary("readercore-jg");
		System.loadLibrary("readercore");
		System.loadLibrary("readerservice");
	}


	/**
	 * The platform field must be assigned before setupEnvironmentVariables, which reads from it,
	 * and native setup is still incomplete until init is called.
	 */
	public ReaderServiceBridge(EventListener listener, PlatformInterface platformInterface) {
		m_native_handle = nativeConstruct();
		this.eventListener=listener;
		platform=platformInterface;

		instance = this;

		setupEnvironmentVariables();
	}


	/**
	 * Only clears the Java-side handle, so a second call, for example from finalize after
	 * ServiceCoreCallBack's op_code 0 handling, changes nothing.
	 */
	public void Destroy() {
		if (m_native_handle != 0) {
			m_native_handle = 0;
		}
	}

	@Override
	protected void finalize() {
		Destroy();
	}

	/**
	 * Must follow the constructor; ServiceCoreCallBack calls it immediately after constructing the
	 * bridge.
	 */
	public void init() {
		nativeInit(m_native_handle);
		m_initialized = true;
	}

	public native void nativeInit(int handle);	

	private static native int nativeConstruct();
	public static native void nativeDownload(String userid, String activeTicket, String ccid, String oid, String hash, long is_demo, String restore_data, String contentinfo);
	public static native int nativeCheckTimer(int ReaderServiceTimerType);
	public static native String nativeAuthorize(String userid, String userpass, String devicekey, String uniqid, String anonymous, String vendor, String sadata);
	public static native void nativeDeauthorize(String userid, String devicekey, String uniqid, String sadata);
	public static native void nativeReturnBook(String ccid, String transtype);
	public static native void nativeNextStep(String userid, String url, String protocol, String domain, String predata, String what_type, String what_data, String extra, String post_data, String extra2, String xtra3);
	public static native int nativeIsRegistered(String userId);
	public static native String nativeGetUserIDs();
	public static native String nativeGetUserID();
	public static native String nativeGetGUID();
	public static native String nativeGetDeviceID();
	public static native String nativeGetPwName(long UID);
	public static native long nativeGetUid();
	public static native void nativeConfirmed(Boolean accepted, String target);
	public static native int nativeGetFileMode(String filename);
	public static native int nativeSetFileMode(String filename, int bitmask);
	public static native void nativeSetenv(String name, String value);

	// C to JAVA support; event commands are returned as their ordinals
	public void jniOnConfirmEvent(int op_code) {
	}
	
	/**
	 * Returns the Command's ordinal, so native code receives 0 for C_CONTINUE, 1 for C_PAUSE and 2
	 * for C_CANCEL; reordering the enum constants changes these values.
	 */
	public int jniOnErrorEvent(int op_code, String error, int low_level_error, String info) {
		return eventListener.onErrorEvent(op_code, error, low_level_error, info).ordinal();
	}
	
	/**
	 * The listener's int is returned unchanged; ServiceCoreCallBack uses 0 for a hash appended, -1
	 * for an unsupported op_code and -2 for a missing hash.
	 */
	public int jniOnExecuteEvent(int op_code, StringBuffer buffer){
		return eventListener.onExecuteEvent(op_code, buffer);
	}

	public void jniOnFinishedEvent(int op_code, String arg_1, String arg_2, String arg_3, int is_success) {
		eventListener.onFinishedEvent(op_code, arg_1, arg_2, arg_3, is_success);
	}

	public void jniOnNextStepFinishedEvent(long t, int activeTicket, String s) {
		eventListener.onNextStepFinishedEvent(t, activeTicket, s);
	}

	public int jniOnProgressEvent(int op_code, int progress, String info_string) {
		return eventListener.onProgressEvent(op_code, progress, info_string).ordinal();
	}

	public int jniOnStartEvent(int op_code, String info_string) {
		return eventListener.onStartEvent(op_code, info_string).ordinal();
	}

	
	public boolean isNetworkAvailable() {
		return platform.isNetworkAvailable();
	}
	

	/**
	 * Exports nothing at all when PreferenceStore has no Context; every variable below is set
	 * through nativeSetenv.
	 */
	public void setupEnvironmentVariables() {
		// exports paths, device identity and proxy settings to the native core
		Context c=PreferenceStore.getInstance().getContext();
		if(c!=null){
			String privatePath = c.getApplicationInfo().dataDir;
			
			// HOME points into the app's private data directory, for example dataDir + "/adobe".
			String tmpValue = privatePath + "/adobe";
			nativeSetenv("HOME", tmpValue);
	
			nativeSetenv("ADOBE_DE_DOC_PARTITIONS", platform.getReaderContentPartitions());
			nativeSetenv("ADOBE_DE_DOC_FOLDER", platform.getReaderContentPath());
			nativeSetenv("TEMP", platform.getReaderTempPath());
	
			nativeSetenv("ADOBE_DE_MOBILE", "1");	
			nativeSetenv("ADEPT_DEVICE_TYPE", "mobile");
			
			// READER_DEVICE_ID is always the client id, whatever the Marlin branch below chooses.
			nativeSetenv("READER_DEVICE_ID", UserAgent.getInstance().getClientId());
			
			// Only the path is exported; nothing here checks that the certificate file exists.
			String tmpPathName = privatePath + "/cert/reader-store.example.crt";
			nativeSetenv("SSL_CERT_FILE_PATH", tmpPathName);
			
			String userAgent = UserAgent.getInstance().getUserAgent();
			nativeSetenv("USER_AGENT", userAgent);
			
			nativeSetenv("APP_PATH", privatePath);
			
			// Under Marlin, the device id comes from an override file on the SD card only when
			// logging is enabled and the file exists; every other path uses the client id.
			if(DrmManager.getInstance().getDrmType() == DrmType.MARLIN){
				String deviceIdVal = null;
				if (LogAdapter.loggingEnabled) {
					String filename = StorageUtils.getSdCardDir() + "/my_deviceid.txt";
					File file = new File (filename);
					if (file.exists()) {
						try {		
							// The file contents are left-padded with '0' characters, using 32
							// minus the content length as the count; if reading throws, the
							// exception is logged and deviceIdVal stays null.
							FileInputStream fis = new FileInputStream(file);
							String contents = StreamUtils.readString(fis);
							StringBuffer buff = new StringBuffer(contents);
							int num_zeros = 32 - buff.length();
							for(int i = 0; i < num_zeros + 1; i++){
								buff.insert(0,'0');
							}
							deviceIdVal = buff.toString();
						} catch (Exception e) {
							LogAdapter.verbose("AppNetworkPreferencesIf", "CAUGHT EXCEPTION: " + e.toString() );
						}
					} else {
						
						// no override file: use the client id
						deviceIdVal = UserAgent.getInstance().getClientId();
					}
				}
				else {
					
					// logging disabled: use the client id
					deviceIdVal = UserAgent.getInstance().getClientId();
				}
				// Online mode exports the id chosen above. Offline mode ignores any override file
				// and also exports the key path formed from keyPrefix and appKey.
				if(DrmManager.getInstance().getMarlinMode() == MarlinMode.MARLIN_ONLINE){
					nativeSetenv(deviceIdEnvName, deviceIdVal);
				}
				else{
					// offline mode always uses the real client id
					nativeSetenv(deviceIdEnvName, UserAgent.getInstance().getClientId());
					
					nativeSetenv(keyEnvName, keyPrefix + appKey);					
				}
			}
			
			// proxy settings
			try {
				// System.getProperty returns null for an unset property, and those nulls are
				// passed to nativeSetenv as they are; an exception skips the remaining proxy
				// variables and is only logged.
				String proxy_host = System.getProperty("http.proxyHost");
				String proxy_port = System.getProperty("http.proxyPort");
				LogAdapter.verbose("ReaderServiceBridge", "\tsetupEnvironmentVariables\thttp.proxyHost: " + proxy_host + "\t\thttp.proxyPort: " + proxy_port);
				nativeSetenv("HTTP_PROXY_HOST", proxy_host);
				nativeSetenv("HTTP_PROXY_PORT", proxy_port);
				
				proxy_host = System.getProperty("https.proxyHost");
				proxy_port = System.getProperty("https.proxyPort");
				LogAdapter.verbose("ReaderServiceBridge", "\tsetupEnvironmentVariables\thttps.proxyHost: " + proxy_host + "\t\thttps.proxyPort: " + proxy_port);
				nativeSetenv("HTTPS_PROXY_HOST", proxy_host);
				nativeSetenv("HTTPS_PROXY_PORT", proxy_port);
				
				String non_proxy_hosts = System.getProperty("http.nonProxyHosts");
				LogAdapter.verbose("ReaderServiceBridge", "\tsetupEnvironmentVariables\thttp.nonProxyHosts: " + non_proxy_hosts);
				if (non_proxy_hosts != null) {
					// The pipe separators in the Java property are turned into commas, so
					// "localhost|*.lan" is exported as "localhost,*.lan".
					String ipList = non_proxy_hosts.replaceAll("\\|", ",");
					LogAdapter.verbose("ReaderServiceBridge", "\tsetupEnvironmentVariables\thttp.nonProxyHosts: " + ipList);
					nativeSetenv("HTTP_NON_PROXY_HOSTS", ipList);
				} else {
				    nativeSetenv("HTTP_NON_PROXY_HOSTS", non_proxy_hosts);
				}
			} catch (Exception e) {
				LogAdapter.verbose("ReaderServiceBridge", "\tsetupEnvironmentVariables\tproxy exception: " + e.toString());
			}

			
		}
		
	}
}
