/*
 * Mutable holder for one download's settings, filled through its setters. serviceId and
 * accessToken start as empty strings, while the rest stay null until set. The fields are
 * package-private with no getters, so only classes in this package can read them.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.os.Handler;

import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;

public final class DownloadConfig {
	String downloadUrl;
	String actionTokenUrl;
	String serviceId;
	String accessToken;
	Handler handler;
	SessionManager readerApp;
	AuthenticationListener listener;

	public DownloadConfig() {
		serviceId = "";
		accessToken = "";
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	public final void setReaderApp(SessionManager SessionManager) {
		readerApp = SessionManager;
	}

	public final void setListener(AuthenticationListener listener) {
		this.listener = listener;
	}

	public final void setActionTokenUrl(String actionTokenUrl) {
		this.actionTokenUrl = actionTokenUrl;
	}

	public final void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public final void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public final void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
