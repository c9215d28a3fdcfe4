/*
 * Copies a certificate bundled in the app's assets into a "cert" folder under the app's data
 * directory. loadCert replaces any earlier copy on each call, then streams the asset across and
 * reports through its boolean result whether the copy completed.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;

import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CertLoader {
	private static final String logTag = CertLoader.class.getSimpleName();

	private Context context = null;

	public CertLoader(Context context) {
		this.context = context;
	}

	/**
	 * Returns true only after the whole asset has been copied; any I/O failure is logged and gives
	 * false, with the output stream still closed in the finally block.
	 */
	public boolean loadCert() {
		OutputStream out = null;
		String certFilePath = context.getApplicationInfo().dataDir + "/cert/";
		File certFileDir = new File(certFilePath);
		
		// The mkdir result is not checked here; if the folder cannot be made, createNewFile below
		// throws and the method returns false through the IOException branch.
		if (!certFileDir.exists()) {
			certFileDir.mkdir();
		}
		
		certFilePath = certFilePath + "ebooks.connect.com.crt";
		File certFile = new File(certFilePath);
		// An existing copy is deleted first, so each call writes the current asset afresh rather
		// than keeping a stale file.
		if (certFile.exists()) {
			LogAdapter.verbose(logTag, certFilePath + " already exists.");
			certFile.delete();
		}
		
		try {
			certFile.createNewFile();
			out = new FileOutputStream(certFile);
			InputStream in = context.getAssets().open("ebooks.connect.com.crt");
			FileSystem.copy(in, out);
		} catch (FileNotFoundException e) {
			LogAdapter.error(logTag, "File not found : " + certFilePath);
			return false;
		} catch (IOException e) {
			LogAdapter.error(logTag, "IO exception is happened");
			return false;
		} finally {
			// out stays null if the file could not be created or opened, so only a stream that was
			// actually opened gets closed.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					LogAdapter.error(logTag, "IO exception occurred while closing stream");
				}
			}
		}
		
		LogAdapter.verbose(logTag, "File created : " + certFilePath);
		return true;
	}
}
