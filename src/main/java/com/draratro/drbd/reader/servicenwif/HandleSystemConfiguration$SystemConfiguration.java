/*
 * Mutable holder for a Context and a Handler, both null until their setters run, plus a final
 * reference to the HandleSystemConfiguration given at construction.
 */
package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;

public class HandleSystemConfiguration$SystemConfiguration {


	Context context;
	Handler handler;
	final HandleSystemConfiguration configuration;

	public HandleSystemConfiguration$SystemConfiguration(HandleSystemConfiguration configuration) {
		this.configuration = configuration;
	}

	public Context getContext() {
		return context;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	


}
