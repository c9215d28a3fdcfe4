/*
 * Builds and matches content URIs for the annotations provider. uriMatcher sends the bare
 * annotations path to code 0, annotations/filepath/<segment> to 1, and annotations/id/<number> to
 * 2. Each getURI overload builds one of these same shapes with a request_sync query parameter of
 * "true" or "false". A key of 0 or less, or a null or empty path, falls back to the bare
 * annotations URI.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.UriMatcher;
import android.net.Uri;

public class AnnotationDbContentDescriptor {
    static public final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.annotationsdb", "annotations", 0);
        // The * wildcard matches one path segment; getURI can still take a full file path because
        // appendPath encodes it, so "/sdcard/a.epub" becomes the single segment
        // "%2Fsdcard%2Fa.epub".
        uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.annotationsdb", "annotations/filepath/*", 1);
        // The # wildcard matches digits only, so negative keys could not match, and getURI never
        // builds them.
        uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.annotationsdb", "annotations/id/#", 2);

    }

    private static Uri.Builder createBaseUriBuilder() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("com.draratro.drbd.mobile.reader.librarycode.db.annotationsdb");
        builder.path("annotations");
        return builder;
    }

    public static Uri getURI(int primaryKey , boolean s) {
        Uri uri = null;
        if (primaryKey > 0) {
            Uri.Builder builder = createBaseUriBuilder();
            builder.appendPath("id");
            builder.appendPath(String.valueOf(primaryKey));
            if (s) {
                builder.appendQueryParameter("request_sync", "true");
            } else {
                builder.appendQueryParameter("request_sync", "false");
            }
            uri = builder.build();
        } else {
            uri = getURI(s);
        }
        return uri;
    }

    public static Uri getURI(String filePath, boolean s) {
        Uri uri = null;
        if (filePath != null && filePath.length() > 0) {
            Uri.Builder builder = createBaseUriBuilder();
            builder.appendPath("filepath");
            builder.appendPath(filePath);
            if (s) {
                builder.appendQueryParameter("request_sync", "true");
            } else {
                builder.appendQueryParameter("request_sync", "false");
            }
            uri = builder.build();
        } else {
            uri = getURI(s);
        }
        return uri;
    }

    /**
     * All three overloads end here or follow the same pattern, so every URI they build carries
     * request_sync.
     */
    public static Uri getURI(boolean s) {
        Uri.Builder builder = createBaseUriBuilder();
        if (s) {
            builder.appendQueryParameter("request_sync", "true");
        } else {
            builder.appendQueryParameter("request_sync", "false");
        }
        return builder.build();
    }
}
