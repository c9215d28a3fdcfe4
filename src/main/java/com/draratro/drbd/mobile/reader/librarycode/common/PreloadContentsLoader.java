/*
 * Copies the files in the app's "preload" asset folder into a language folder under the reader
 * directory on external storage, then starts a background scan of the preload directory unless the
 * session reports it is active. A second path, loadPreloadContentsForST, copies nothing and
 * instead renames ".data" files to ".epub" in per-language folders under
 * ReaderConstants.storagePath. loadPreloadContents creates the target folder before copyAssetsToSd
 * runs, and copyAssetsToSd writes into that same folder through getPreloadDirectory. The stored
 * Context supplies the assets and the localized folder name.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.mobile.reader.librarycode.ReaderConstants;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.SDScanUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class PreloadContentsLoader
{
    static final String TAG = PreloadContentsLoader.class.getSimpleName();
    private Context     context;
    /**
     * Each entry is tested as a prefix of the default locale string, in this order, and the first
     * match wins.
     */
    private final static String[] LANGUAGES = new String[] { "en", "fr", "de", "es", "it", "nl" };

    /**
     * Renames the ".data" files in the given directory to ".epub".
     * @param targetDirName The directory file name that has to be converted to epub.
     * @return false if renaming threw an exception, true otherwise.
     */
    private static boolean renameDataFiles(String targetDirName)
    {
        // The catch block is the only path that returns false; both other branches set this to
        // true first.
        boolean success = false;

        File targetDir = new File(targetDirName);
        if (targetDir.exists()) {
            File[] files = targetDir.listFiles();
            for (File sourceFile: files) {
                try {
                    if (sourceFile.isFile()) {
                        String oldName = sourceFile.getName();
                        if (oldName.endsWith(".data")) {
                            // Strips the five characters of ".data": "book.data" has length 9, so
                            // substring(0, 4) gives "book" and the new name is "book.epub".
                            String nameBody = oldName.substring(0, oldName.length() - 5);
                            String newName = nameBody + ".epub";
                            File destinationFile = new File(targetDirName + "/" + newName);
                            // When an ".epub" of the same name already exists, the ".data" file is
                            // left in place and not renamed.
                            if (!destinationFile.exists()) {
                                // A failed rename is only logged and does not change the result.
                                if(!sourceFile.renameTo(destinationFile))
                                    LogAdapter.debug(TAG, "rename failed");
                            }
                        }
                    }
                }
                catch (Exception e){
                    LogAdapter.debug(TAG, "exception during rename files: " + e);
                    // Returning here stops the loop, so files after the one that threw are not
                    // processed.
                    return success;
                }
            }
            success = true;
        }else{
            LogAdapter.warning(TAG, "There is no preload directory in the sd card(ST case).");
            // A missing directory counts as success, so callers see false only after an exception.
            success = true;
        }
        return success;
    }

    /**
     * Create a new instance.
     *
     * @param context
     * the context.
     */
    public PreloadContentsLoader(Context context)
    {
        this.context = context;
    }

    private String getPreloadDirectory()
    {
        // Fallback used only without a Context. It ends with a slash, so file names can be
        // appended straight onto the result.
        String langFolder = "preload/en/";
        if(context != null)
            langFolder = context.getResources().getString(StringIds.preload_folder);
        return StorageUtils.getReaderDir() + "/" + langFolder;
    }

    private boolean copyAssetsToSd()
    {
        LogAdapter.debug(TAG, "copyToSd()");
        boolean success = true;
        String[] assets = null;
        final AssetManager assetManager = context.getAssets();
        try
        {
            // Lists the entry names inside the "preload" asset folder. These names are later
            // reopened as "preload/" plus the name.
            assets = assetManager.list("preload");
        }
        catch (IOException e)
        {
            // The failure is only logged, and the method carries on with the assets value it
            // holds.
            LogAdapter.error(TAG, "" + e.getMessage());
        }
        for (String filename : assets)
        {
            try
            {
                final File outFile = new File(getPreloadDirectory() + filename);
                // Existing files are never overwritten, so a second run copies only assets that
                // are not yet on storage.
                if (!outFile.exists())
                {
                    InputStream in = assetManager.open("preload/" + filename);
                    outFile.createNewFile();
                    OutputStream out = new FileOutputStream(outFile);
                    FileSystem.copy(in, out);
                    in.close();
                    out.flush();
                    out.close();
                }
            }
            catch (Exception e)
            {
                LogAdapter.error(TAG, "" + e.getMessage());
                // One failing asset makes the result false, but the loop still tries the remaining
                // assets.
                success = false;
            }
        }
        return success;
    }

    public boolean loadPreloadContents()
    {
        LogAdapter.verbose(TAG, "loadPreloadContents");
        boolean success = false;
        LogAdapter.debug(TAG, "createFolder()");
        boolean folderCreated = false;
        // Only the MEDIA_MOUNTED state counts; read-only or any other state skips folder creation
        // and copying.
        boolean isMounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!isMounted)
        {
            LogAdapter.debug(TAG, "no sd card?");
            success = false;
        }
        else
        {
            File folder = new File(getPreloadDirectory());
            // The result of mkdirs is ignored and existence is checked instead, so a folder that
            // already existed also counts as created.
            folder.mkdirs();
            folderCreated = folder.exists();
            success = folderCreated;
        }

        if (folderCreated)
        {
            // The copy result replaces the folder result, and the scan below still starts when
            // some assets failed to copy.
            success = copyAssetsToSd();
            LogAdapter.debug(TAG, "scanPreloadContentsFolder()");
            // Skip the scan when an upgrade needs to happen
            if (!SessionManager.getInstance().isActive())
            {
                LogAdapter.debug(TAG, "scanPreloadContentsFolder() start");
                // The task runs in the background and is not awaited, so the returned value
                // reflects only folder creation and copying.
                new PreloadSDScanTask().execute((Object[]) null);
            }
            else
            {
                LogAdapter.debug(TAG, "scanPreloadContentsFolder() skipped as upgrade needs to happen");
            }
        }
        return success;
    }

    /**
     * Renames the preloaded ".data" files to ".epub" in the folder of the device language (one of LANGUAGES,
     * otherwise "en") and, if that language is not "en", also in the "en" folder.
     *
     * @return the result of the last rename pass.
     */
    public boolean loadPreloadContentsForST()
    {
        LogAdapter.verbose(PreloadContentsLoader.TAG, "loadPreloadContentsForST");
        // Locale strings look like "fr_FR", so "fr_FR" matches "fr", while "ja_JP" matches nothing
        // and stays "en".
        String lPath = Locale.getDefault().toString();
        String userLanguage = "en";
        for (int i = 0; i < LANGUAGES.length; i++)
        {
            if (lPath.startsWith(LANGUAGES[i]))
            {
                userLanguage = LANGUAGES[i];
                break;
            }
        }
        LogAdapter.verbose(PreloadContentsLoader.TAG, "renamePreloads");
        boolean ret = renameDataFiles(ReaderConstants.storagePath + userLanguage);

        if (!userLanguage.equalsIgnoreCase("en"))
        {
            // This overwrites the first result, so for "fr" the return value comes only from the
            // "en" folder pass.
            ret = renameDataFiles(ReaderConstants.storagePath + "en");
        }

        return ret;

    }

    /**
     * A non-static inner task whose only work is the scan in doInBackground; onPostExecute just
     * logs.
     */
    class PreloadSDScanTask extends AsyncTask<Object, Object, Object>
    {
        private PreloadSDScanTask()
        {
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            LogAdapter.debug(TAG, "SDScan doInBackground");
            // Storage is checked again because its state may change between scheduling the task
            // and running it.
            boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isMounted)
            {
                String path = StorageUtils.getPreloadDir() + "/";
                // The SDScanUtil instance is built with the application context and path and then
                // dropped.
                new SDScanUtil(SessionManager.getAppContext(), path);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            LogAdapter.debug(TAG, "SDScan onPostExecute");
        }
    }
}
