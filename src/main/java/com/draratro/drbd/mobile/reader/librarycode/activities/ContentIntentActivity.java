package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.util.ContentSchemeHandler;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * When the client has an file explorer it will call the content URI, then this method will decide
 * how to parse the content and will route it to the reader.
 * 
 */
public class ContentIntentActivity extends SonyActivity {

    private static final String logTag = ContentIntentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAdapter.debug(logTag, "onCreate");

        Intent intent = getIntent();
        String scheme = intent.getScheme();
        Uri uri = intent.getData();

        // Only content-scheme intents with data are forwarded. Anything else reaches finish()
        // without starting RouterActivity.
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) && uri != null) {
        
            ContentSchemeHandler csh = new ContentSchemeHandler(this);
            csh.parseUri(uri);

            Uri fileData = csh.getFileData();
            if (fileData != null) { // Intent contained file information
                // A URI without a scheme, such as a bare path, goes as the string extra "intent"
                // with the data cleared. Otherwise it replaces the data. The incoming intent is
                // reused either way, so its action and extras carry over.
                if (fileData.getScheme() == null) {  // No scheme: pass it as an intent extra
                    // Replace the data with a non-uri
                    intent.setData(null);
                    intent.putExtra("intent", fileData.toString());
                    LogAdapter.debug(logTag, "Starting RouterActivity with fileData in intent extra: "
                            + fileData.toString());
                } else {
                    // Replace the data with the file uri
                    intent.setData(fileData);
                    LogAdapter.debug(logTag, "Starting RouterActivity with fileData in intent data: "
                            + fileData.toString());
                } //end of if-else (fileData.getScheme() == null)
                
                intent.setClass(this, RouterActivity.class);
                startActivity(intent);                
            } else {
                // If no fileData, intent must contain the content
                String filePath = csh.saveContentData(uri);

                if (filePath != null) {
                    // Replace the data with a non-uri
                    intent.setData(null);
                    intent.putExtra("intent", filePath);
                    intent.setClass(this, RouterActivity.class);
                    startActivity(intent);
                    LogAdapter.debug(logTag, "Started RouterActivity with filePath: " + filePath);
                } //end of if (filePath != null)
            } //end of if-else (fileData != null)
        } //end of if (ContentResolver.SCHEME_CONTENT.equals(scheme) && uri != null)
        // Always finishes, whether or not anything was forwarded.
        finish();
    }
}
