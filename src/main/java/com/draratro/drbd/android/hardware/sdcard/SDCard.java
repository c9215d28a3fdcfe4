package com.draratro.drbd.android.hardware.sdcard;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SDCard class
 * 
 * <p>Utility class for create filepath for uses as SDCard. This class also works for InternalStorage depending on devices.</p>
 */
public class SDCard {
    /**
     * Returns the path of the default application cache directory.
     * 
     * <p>The directory returned by this method can be used for the purpose of cache.</p>
     * 
     * <p>Returns the application's external cache directory when available, otherwise
     * {external_storage_directory}/Android/data/{package}/cache</p>
     * 
     * @param context The Context to get a path for the purpose of cache.
     * @return Returns the path of the default application cache directory.
     * @throws FileNotFoundException in case of SDCard was not mounted, or Memory Storage is not found.  
     */
    public static String getSDCardCacheDir(Context context) throws FileNotFoundException {
        // Read once and reused in the exception message, so the message reports the state seen at
        // entry.
        String state = Environment.getExternalStorageState();

        /* check if SDCard is currently mounted*/
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // This can return null even while storage is mounted, hence the fallback below.
            final File externalCacheDir = context.getExternalCacheDir();
            if(externalCacheDir != null){
                return externalCacheDir.getAbsolutePath();
            }
        }

        // Throws FileNotFoundException itself when storage is not mounted.
        String sdcardPath = getSDCardDir();

        /* check for invalid file path*/
        if (sdcardPath == null || sdcardPath.length() == 0) {
            /* raise an exception when SDCard is not mounted*/
            throw new FileNotFoundException("SDCard is not mounted. SDCard State currently is: " + state);
        } else {
            // For example, "/mnt/sdcard" and package "com.example.app" give
            // "/mnt/sdcard/Android/data/com.example.app/cache". The directory is not created here.
            final String deviceDefined = "/Android/data/" + context.getPackageName() + "/cache";
            return sdcardPath + deviceDefined;
        }
    }
    /**
     * Returns the external storage directory of the shared/external storage.
     * 
     * @return Returns the path of the external storage directory.
     * @throws FileNotFoundException in case of SDCard was not mounted, or Memory Storage is not found.  
     */
    public static String getSDCardDir() throws FileNotFoundException {
        String state = Environment.getExternalStorageState();
        // Stays null unless storage is mounted and a directory is returned, which leads to the
        // exception below.
        String sdcardPath = null;

        // check if SDCard is currently mounted
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get path to SDCard
            final File externalDir = Environment.getExternalStorageDirectory();            
            if(externalDir != null){
                sdcardPath = externalDir.getAbsolutePath();
            }
        }

        /* check for invalid file path*/
        if (sdcardPath == null || sdcardPath.length() == 0) {
            /* raise an exception when SDCard is not mounted */
            throw new FileNotFoundException("SDCard is not mounted. SDCard State currently is: " + state);
        }

        return sdcardPath;
    }

    /**
     * Returns Free size of SDCard in Byte.
     * 
     * @return Returns the free size of SDCard in Byte
     * @throws FileNotFoundException in case of SDCard was not mounted, or Memory Storage is not found.
     */
    @SuppressWarnings("deprecation")
    public static long getSDCardFreeSizeBytes() throws FileNotFoundException {

        String path = getSDCardDir();
        // check validity for sdcard path
        if (path == null || path.length() <= 0) {
            // throw an exception when sdcard is not mounted
            throw new FileNotFoundException("SDCard External Storage Path Not Found.");
        }

        // Get size of SDCard
        StatFs stat = new StatFs(path);
        // Both values are widened to long before multiplying, so large volumes do not overflow
        // int. For example, 4096 × 1,000,000 = 4,096,000,000 bytes, beyond the int range.
        long blockSize = stat.getBlockSize(); // ByteSize
        long blocks = stat.getAvailableBlocks(); // Free blocks

        // return number of free bytes in SDCard
        return blockSize * blocks;
    }

}
