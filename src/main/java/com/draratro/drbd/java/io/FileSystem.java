package com.draratro.drbd.java.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystem {
	/**
	 * Bytes moved per read/write in copy(InputStream, OutputStream).
	 */
	private static int bufferSize = 1024;

/**
 * deletes a directory and its contents while not deleting the specified list
 * nor any directory containing one of them
 * @param dir
 * @param protectedPaths
 * @param deleted
 * @return true if no deletion failed
 */private static boolean deleteContents(File dir, File[] protectedPaths, DeleteParentPath deleted) {
		boolean res = true;  // tells whether we deleted everything
		// listFiles returns null when dir is not a directory or cannot be read. Then only dir
		// itself is tried.
		File[] files = dir.listFiles();
		
		if (files != null) {
			for (File file : files) {
				boolean doDelete = true;

				if (protectedPaths != null) {
					for (File protectedFile : protectedPaths) {
						// compareTo compares path strings, so a protected path must be spelled the
						// way listFiles builds it: dir's path plus the name.
						if (file.compareTo(protectedFile) == 0) {
							doDelete = false;
							deleted.deletable = false;
							break;
						}
					}					
				}
				
				if (doDelete) {
					if (file.isDirectory()) {
						// A fresh flag per subdirectory means one protected entry keeps only its
						// own ancestors, not its siblings.
						DeleteParentPath deletedParent = new DeleteParentPath(true); //  we are assuming parent is deletable
						if (! deleteContents(file, protectedPaths, deletedParent)) {
							res = false; // there was an error
						}
						
						if (! deletedParent.deletable) {
							deleted.deletable = false; // do not delete the parent of something protected down the hierarchy
						}
					}
					else if (! file.delete()) {
						res = false;
					}
				}
			}
		}
		
		// delete directory
		if (deleted.deletable) {
			// A directory that is already gone is not counted as a failure.
			if (dir.exists()) {
				if (! dir.delete()) {
					res = false;
				}
			}
		}
		return res;
	}

/**
 * Copy sourceFile to destFile
 * @param sourceFile
 * @param destFile
 * @return true
 * @throws IOException
 */public static boolean copy(File sourceFile, File destFile) throws IOException {
	 	InputStream inputStream = new FileInputStream(sourceFile);
	 	OutputStream outStream = new FileOutputStream(destFile);
	 	boolean res = false;
	 	try {
	 		res = copy(inputStream, outStream);	 		
	 	}
	 	finally {
	 		inputStream.close();
	 		outStream.close();
	 	}
	 	return res;
	}

/**
 * Copy stream to stream
 * @see #copy(File, File)
 * @param inputStream
 * @param outStream
 * @return true
 * @throws IOException
 */public static boolean copy(InputStream inputStream, OutputStream outStream) throws IOException {		 
	 	// Always true; read and write failures surface only as IOException.
	 	boolean res = true;
	 	byte[] buf = new byte[bufferSize];
			
	 	 int len;
	     // read returns -1 at end of stream.
	     while ((len = inputStream.read(buf)) > 0) {
	         outStream.write(buf, 0, len);
	     }
	    		
	     return res;
	}
	
/**
 * Delete dir and its contents
 * @param dir
 * @return true if no deletion failed
 */public static boolean deleteDirectory(File dir) {
		return deleteDirectory(dir, null);
	}

/**
 * Delete dir and its contents, except any path specified in protected_paths and the directories containing them
 * @param dir
 * @param protected_paths
 * @return true if no deletion failed
 */public static boolean deleteDirectory(File dir, File[] protected_paths) {
		return deleteContents(dir, protected_paths, new DeleteParentPath(true));
	}
	
/**
 * Delete the file if it exists
 * @param fname
 * @return true if the file existed and was deleted
 */public static boolean deleteFile(String fname) {
		boolean res = false;
		File file = new File(fname);
		// False for a missing file as well as for a failed delete.
		if (file.exists()) {
			res = file.delete();
		}
		
		return res;
	}
}
