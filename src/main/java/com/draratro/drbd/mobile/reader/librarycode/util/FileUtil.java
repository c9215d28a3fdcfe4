package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.os.Environment;

import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

import java.io.File;
import java.io.IOException;

/** Class: FileUtil.java
 * general file utilities
 * 
 */
public class FileUtil {
	
	/** listFilesRecursively(File): for each file in the directory, recursively descend into subdirectories and list also the files there.
	 * @param dir - the directory of primary interest
	 */
	private static void listFilesRecursively(File dir) {
		if(dir == null || !dir.exists() || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		for(int f=0; f < files.length; f++) {
			File file = new File(dir, files[f].getName());
			// A directory whose listing returns null is logged as a file instead of being entered.
			if (file.isDirectory() && file.listFiles() != null) {
				listFilesRecursively(file);
			} else {
				LogAdapter.debug("FileUtil", "Listing file: " + file.getName());
			}
		}
		// The directory name is logged after its contents, so the log shows children first.
		LogAdapter.info("FileUtil", "Listing directory " + dir.getName());
	}
	
	/**
	 * Test whether the DCIM folder in external storage is writable.
	 *
	 * @return true, if the DCIM folder and probe file can be written, else false
	 */
	private static boolean probeDcimWritable() {
		String dcimPath =
			Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File dcimDir = new File(dcimPath);
		// DCIM is created if missing. If it neither exists nor can be made, storage counts as not
		// writable.
		if (!dcimDir.isDirectory() && !dcimDir.mkdirs()) {
			return false;
		}
		File probe = new File(dcimPath, ".probe");

		try {
			// A leftover probe is deleted first. Otherwise createNewFile would return false for
			// the existing file and writable storage would read as not writable.
			if (probe.exists() && !probe.delete()) {
				LogAdapter.warning("FileUtil", "Stale file could not be deleted: "
						+ probe.getName());
			}

			// Writability is judged only by creating the probe. The result of deleting it
			// afterwards is ignored.
			boolean createdFile = probe.createNewFile();
			if (createdFile) {
				probe.delete();
				return true;
			}
		}
		catch (IOException e) {
			// Assume not writable
		}
		return false;
	}
	
	/**
	 * Convert a path string to something like this: Reader/Books/abc.epub
	 *
	 * @param pathToConvert - full path from external storage
	 * 
	 * @return the path from "Reader/" on, or the unchanged path if it has no "Reader/".
	 */
	public static String convertPathToReaderRelative(String pathToConvert){
		
		String convertedPath = pathToConvert;
		
		try {
			
			// This matches the first "Reader/" anywhere and is case sensitive. For example,
			// "/sdcard/Reader/Books/a.epub" becomes "Reader/Books/a.epub". A null path throws, is
			// caught, and null is returned.
			int indexReader    = pathToConvert.indexOf("Reader/");
			// if "Reader/" found remove all before this string
			if (indexReader != -1){
				
				int indexStringEnd = indexReader;
				String pathReader = pathToConvert.substring(indexStringEnd);
				convertedPath = pathReader;
			}
			return convertedPath;
						
		} catch (Exception e){
			LogAdapter.error("FileUtil", "Exception: "+e.getMessage());
			return convertedPath;
		}
		
	}
	
	/**
	 * Convert a path string to one relative to the storage root directory.
	 *
	 * @param pathToConvert - full path from external storage
	 * 
	 * @return the root relative path, or the unchanged path if it cannot be converted.
	 */
	public static String convertPathToRootRelative(String pathToConvert){
		
		String convertedPath = pathToConvert;
		
		try {
			
			String rootDir = StorageUtils.getSdCardDir();
			File root = new File(rootDir);
			File path = new File(pathToConvert);
			
			// Canonical paths resolve links, so a linked path that lands under the root needs no
			// prefix swap. A path that does not exist always goes to the prefix swap.
			if (!path.exists() || !path.getCanonicalPath().startsWith(root.getCanonicalPath())){
				
				// Test if this path starts with "/mnt/sdcard" or "/mnt/storage". 
				// If so, then we try to replace that prefix with the storage root directory.
			
				String originalPath = null;			
				if (convertedPath.startsWith("/mnt/sdcard")){
					originalPath = "/mnt/sdcard";
				}
				else if (convertedPath.startsWith("/mnt/storage")){
					originalPath = "/mnt/storage";
				}
				if (originalPath == null){
					return convertedPath;
				}
				
				// replace swaps every occurrence of the prefix text, not only the leading one.
				String newPath = convertedPath.replace(originalPath, rootDir);
				path = new File (newPath);
				
				if (!path.exists()){	
					return convertedPath;
				}
			}
					
			String pathOnExt = path.getCanonicalPath();
			// The root plus "/" is removed. With root "/storage/emulated/0",
			// "/storage/emulated/0/Reader/a.epub" becomes "Reader/a.epub". A path equal to the
			// root itself stays absolute.
			String replacedRoot = pathOnExt.replace(root.getCanonicalPath() + "/", "");
			convertedPath = replacedRoot;
			
			return convertedPath;
						
		} catch (Exception e){
			LogAdapter.error("FileUtil", "Exception convertPathToRootRelative(): "+e.getMessage());
			return convertedPath;
		}
		
	}
	
	/**
	 * Convert a Reader relative path to an absolute path
	 *
	 * @param pathToConvert Relative (to the storage root directory) path
	 * @return absolute path.
	 */
	public static String convertReaderRelativeToAbsolute(String pathToConvert){
		String rootPath = StorageUtils.getSdCardDir();
		
		// The input is not normalised, so a leading slash gives a double slash.
		return rootPath+"/"+pathToConvert;
	}
	
	/** copyFile(source, destination,)
	 * 	copies the source file to a destination file that does not exist yet
	 * @param source - source file
	 * @param destination - destination file
	 * @return - true if a file was actually copied - false if not.
	 * @throws IOException
	 */
	public static boolean copyFile(File source, File destination) throws IOException {
		boolean didCopy = false;
		
		// An existing destination is never overwritten, and false is returned.
		if(!destination.exists()) {
			boolean created = destination.createNewFile();
			if(!created) {
				LogAdapter.warning("FileUtil", "Failed to create new destination file: " + destination.getName());
			} else {
				didCopy = FileSystem.copy(source, destination);
				LogAdapter.verbose("FileUtil", " copyFile done source: " + source.getCanonicalPath() + ", dest " + destination.getCanonicalPath());
			}
		} else {
			LogAdapter.warning("FileUtil", "destination file already exists: " + destination.getName());
		}
		return didCopy;
	}
	
	
	/**
	 * Removes all directories and files under given
	 * applicationPath-directory. lib-directory is
	 * not removed.
	 * 
	 * @param applicationPath  Path /data/data/com.foo.bar for example
	 */
	public static void deleteApplicationDataFiles(String applicationPath) {
		LogAdapter.debug("FileUtil", "deleteApplicationDataFiles: path: " + applicationPath);

		File parent = new File(applicationPath);
		
		if (!parent.exists()) {
			LogAdapter.warning("FileUtil", "Parent directory does not exist");
		    return;
		}
		if (!parent.isDirectory()) {
			LogAdapter.warning("FileUtil", "Parent directory is not a directory");
		    return;
		}
		
		String[] list = parent.list();
		
		if (list != null) {
		  for (int i=0; i<list.length; ++i) {
 
			  File file = new File(parent, list[i]);
		 
			  if (file.isDirectory()) {
				  boolean skip = false;
				  // Only a top-level directory named "lib" is kept. A plain file named lib is
				  // deleted, and delete results are ignored.
				  if (file.getName().equals("lib")) {
					  skip = true;
				  }
				  if (!skip) {
					  FileSystem.deleteDirectory(file);
				  }
			  }
			  else {
				  file.delete();
			  }
		  }
		}
		
	}
	
	public static boolean deleteFile(String absoluteFileName) {
		boolean deleted = false;
		try {
			deleted = FileSystem.deleteFile(absoluteFileName);
		}catch (Exception ex) {
			LogAdapter.error("FileUtil", "Delete File exception" + ex.getMessage());
		}
		if (deleted) {
			LogAdapter.debug("FileUtil", "File " + absoluteFileName + " is deleted.");
		} else {
			LogAdapter.debug("FileUtil", "File " + absoluteFileName + " failed to delete");
		}
		return deleted;
	}

	
	/** hasStorage(): ensure that there is an external storage medium, writable if required
	 * 
	 * @return true if external storage media is available (and writeable, if write access is required)
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		boolean ok = false;
		
		String state = Environment.getExternalStorageState();
		
		// MEDIA_MOUNTED alone is not taken as proof of write access, so writing is probed.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			if (requireWriteAccess) {
				ok = probeDcimWritable();
			}
			else {
				ok = true;
			}
		} else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Debug method for listing the application data files.
	 * 
	 * Prints files to log.
	 */
	public static void listApplicationDataDirectory(Context context) {
		String applicationPath = context.getApplicationInfo().dataDir;
   	    listApplicationDataFiles(applicationPath);
    }
	
	/**
	 * This is a debug method that can be used to inspect application
	 * private files installed.
	 * 
	 * Prints files  of given directory to log.
	 * 
	 * Listing is done from top-most directory the given
	 * path contains.
	 */
	public static void listApplicationDataFiles(String path) {
		LogAdapter.debug("FileUtil", "Listing directory: " + path);
		
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		for(int f=0; f < files.length; f++) {
			File file = new File(dir, files[f].getName());
			if (file.isDirectory() && file.listFiles() != null) {
				listFilesRecursively(file);
			} else {
				LogAdapter.debug("FileUtil", "Listing file: " + file.getName());
			}
		}
	}

	public static String listFilesInPath(String path) {
		
		File directory = new File(path);
		
		File[] files = directory.listFiles();
		if (files == null) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		
		for (File file: files) {
			if (file.isDirectory()) {
				
				sb.append(listFilesInPath(file.getAbsolutePath()));
				
			}
			else {
				String filePath = file.getAbsoluteFile().getAbsolutePath();
				// The Reader directory prefix is shortened to "R". Each file goes on its own line,
				// starting with a newline.
				filePath = filePath.replace(StorageUtils.getReaderDir(), "R");
				sb.append("\n"+filePath);
			}
		}
		
		return sb.toString();
		
		
	}
	
}
