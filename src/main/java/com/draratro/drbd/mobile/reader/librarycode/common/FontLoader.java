/*
 * Prepares font files in the app's data directory from the "fonts" asset folder. Assets whose
 * names contain ".enc" are decrypted with AES into fonts/enc without that suffix, and the rest are
 * copied into fonts as they are. Each file is written to a ".tmp" name and renamed only after a
 * full copy, and files already in place are skipped. loadFont runs the copy and then deletes files
 * in the fonts folder whose names contain any of a fixed list.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;
import android.content.res.AssetManager;

import com.draratro.drbd.java.crypto.AesCrypto;
import com.draratro.drbd.reader.activation.DeviceKeys;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;
import com.draratro.drbd.reading2.android.ReadingConfig;
import com.draratro.drbd.reading2.android.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class FontLoader {
	private static final String logTag = FontLoader.class.getSimpleName();

	private Context context = null;

	public FontLoader(Context context) {
		this.context = context;
	}

	/**
	 * Reads the file's current mode through the native bridge, ORs in the given bits and writes
	 * the result back, returning what the native setter returns.
	 */
	private static int addFileMode(String file, int mode) {
		return ReaderServiceBridge.nativeSetFileMode(file, ReaderServiceBridge.nativeGetFileMode(file) | mode);						
	}

	/**
	 * Returns false if either folder cannot be made or a per-file copy hits an IOException; any
	 * other per-file exception is logged and the loop moves on, and an exception outside the loop
	 * is logged yet still yields true.
	 */
	private static boolean copyFontAssets(Context context) {
		LogAdapter.verbose(logTag, "copyFontAssets ");
		String destinationFolder = context.getApplicationInfo().dataDir + "/fonts/";
		String encryptedFontFolder = context.getApplicationInfo().dataDir + "/fonts/enc/";
		try {
			File destination = new File(destinationFolder);
			if (!destination.exists()) {
				if (!destination.mkdir()) {
					LogAdapter.error(logTag, "destination folder mkdir() returned false");
					return false;
				}
			}
			
			// Handling Encrypted Fonts
			File encryptedDestination = new File(encryptedFontFolder);
			if (!encryptedDestination.exists()) {
				if (!encryptedDestination.mkdir()) {
					LogAdapter.error(logTag, "destination folder mkdir() returned false");
					return false;
				}
			}
			
			// Extra mode bits are added to the fonts folder only; the enc folder's mode is left
			// unchanged.
			addFileMode(destination.getPath(), 365);
			
			AssetManager assetManager = context.getAssets();
			String[] fontArray = assetManager.list("fonts");
			if (destination.exists()) {
                if (fontArray != null) {
                    int arrayLength = fontArray.length;
                    for (int i = 0; i < arrayLength; i++) {
                    	String fileName = fontArray[i];
                        LogAdapter.verbose(logTag, "copyFontAssets asset: " + fileName);
                    	boolean encrypted = false;
                    	// Example: "Serif.ttf.enc" gives index 9, so its target is
                    	// fonts/enc/Serif.ttf; a name without ".enc" gives -1 and keeps the fonts
                    	// folder target.
                    	int index = fileName.lastIndexOf(".enc");
                    	File destinationFile = null;
                    	String destResPath = destinationFolder + fileName;
                    	// Encrypted fonts go to the enc folder without the ".enc" part
                    	if (index >= 0) {
                    		encrypted = true;
                            destResPath = encryptedFontFolder + fileName.substring(0, index);
                    	} 
                    		
                    	destinationFile = new File(destResPath);
                    	// An existing target is never overwritten, so a changed asset under the
                    	// same name is not copied again.
                    	if (destinationFile.exists()) {
                        	LogAdapter.verbose(logTag, "destination file already exists, skipping: " + fileName);
                    	 } else {
                    		 int bytesread;
                    		 // copy the file to the tmp location, then rename it
                    		 String destTmp = destResPath + ".tmp";
	                         // Writing to the ".tmp" name first means a copy cut short never
	                         // appears under the final name, so the exists check above only sees
	                         // finished files.
	                         File tmpFile = new File(destTmp);                        		 
                    		 LogAdapter.verbose(logTag, "Copying file to: " + destTmp);
                    		 InputStream in = null;
                    		 OutputStream out = null;
                    		 boolean copied = false;
                             try {                                  	
                            	 // A leftover temp file from an earlier run is removed; if
                            	 // deletion fails, createNewFile returns false and this font is
                            	 // skipped for this run.
                            	 if (tmpFile.exists()) {
                            		 if (!tmpFile.delete()) {
		                                LogAdapter.verbose(logTag, "File could not be deleted: " + destinationFile.toString());                                		 
                            		 }
                            	 }
	                             // When createNewFile returns false, nothing is opened, out stays
	                             // null and no rename happens.
	                             if (tmpFile.createNewFile()) {
	                        		 in = assetManager.open("fonts/" + fileName);
	                        		 
	                        		 // The mode bits are set on the temp file before any data is
	                        		 // written; encrypted assets are read through a
	                        		 // CipherInputStream keyed from DeviceKeys.appId, so
	                        		 // decryption happens during the copy.
	                        		 if (encrypted) {
	                        			 addFileMode(destTmp, 288);
	                        			 SecretKeySpec encryptionKey = new SecretKeySpec(AesCrypto.deriveKey(DeviceKeys.appId.getBytes()), "AES");
	                        			 Cipher cipher = Cipher.getInstance("AES");
	                        			 cipher.init(Cipher.DECRYPT_MODE, encryptionKey);
	                        			 in = new CipherInputStream(in, cipher);
	                        			 LogAdapter.verbose(logTag, "Decrypting file: " + fileName + " to " + destTmp);
	                        		 } else {
	                        		     addFileMode(destTmp, 292);
		                                LogAdapter.verbose(logTag, "Copying file to: " + destTmp);                                      
	                        		 }

	                                 out = new FileOutputStream(tmpFile);		                                 
	                        		 byte[] buffer = new byte[8192];
	                                 // read returns -1 only at end of stream, so the loop ends
	                                 // there; copied is set only after the last chunk is written.
	                                 while ((bytesread = in.read(buffer)) >= 0) {
                                         out.write(buffer, 0, bytesread);
	                                 }
	                                 copied = true;
	                             }
                             } catch (IOException e) {
                            	 LogAdapter.error(logTag, "Copying file: " + destTmp + " Exception: " + e.toString());
                            	 return false;
                             } catch (Exception e) {
                            	 LogAdapter.error(logTag, "Error in copyFontAssets: "+destTmp+" Exception: "+e.toString());
                             } finally {
                            	 if (in != null) {                                  
                            		 try {
                            			 in.close();
                            		 } catch (IOException e2) {
                            			 /* ignore */
                            		 }
                            	 }
                            	 // The rename is attempted only when out was opened, and it is
                            	 // skipped unless the whole stream was written.
                            	 if (out != null) {
                            		 try {
                            			 out.close();
                            			 // attempt to rename the file.
                            			 if (!copied || !tmpFile.renameTo(new File(destResPath))) {
			                        		 LogAdapter.verbose(logTag, "File could not be renamed from: " + destTmp + " to: " + destResPath);                                			
                            			 } else if(destResPath.endsWith("SDR-TsukuGoPr6N-M.otf")) {
                            			     // Use the copied Gothic font as the Japanese Gothic font.
                            			     ReadingConfig.setJapaneseGothicFontPath(destResPath);
				                         }
                            		 } catch (IOException e) {
		                                /* ignore */
                            		 }
                            	 }
                             }                                 
                    	}                   
                    }
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			LogAdapter.error(logTag, "Exception " + e.toString());
        	Utility.logStack(logTag, e);    			
		}
		return true;
	}

	/**
	 * The removal step runs only when the copy reported success; the method returns the copy's
	 * result either way.
	 */
	public boolean loadFont() {
		LogAdapter.verbose(logTag, "loading Font data()");
		
		// Copy the font assets, then remove the listed font files
		boolean bIsReady = copyFontAssets(context);		
		if (bIsReady) {
			String fontsDir = context.getApplicationInfo().dataDir + "/fonts/";
			File destination = new File(fontsDir);
			if (destination.exists()) {
				String[] fontFilesArray = destination.list();
				String[] deleteFilesArray = { "dnp2c.ttf", "dnp2d.ttf", "shuei-uni-for-sony-m.ttf" };
				for (String fontFile : fontFilesArray) {
					for (String deleteFile : deleteFilesArray) {
						// Matching uses indexOf, so any name containing a listed entry is deleted,
						// including a leftover ".tmp" copy of it; only the top-level fonts folder
						// is scanned.
						if (fontFile.indexOf(deleteFile) >= 0) {
							File fontFileToDelete = new File(fontsDir + fontFile);
							if (fontFileToDelete.delete()) {
								LogAdapter.verbose(logTag, "Deleted file : " + fontsDir + fontFile);
							} else {
								LogAdapter.verbose(logTag, "Failed deleting file : " + fontsDir + fontFile);
							}
						}
					}
				}
			}
		}
		return bIsReady;
	}
}
