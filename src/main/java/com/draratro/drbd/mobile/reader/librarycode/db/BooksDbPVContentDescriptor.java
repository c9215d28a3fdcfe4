/*
 * Builds and recognises the content URIs of the book-settings provider. Every URI starts from the
 * same scheme, authority and bookSettings path and may add an id or filepath segment. It always
 * ends with a request_sync query parameter, which BooksDbPVContentProvider reads to decide whether
 * to queue sync work.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.UriMatcher;
import android.net.Uri;

public class BooksDbPVContentDescriptor {

    /**
     * Uri Matcher for book settings Uris: 0 for all books, 1 for a book
     * addressed by file path, 2 for a book addressed by id
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The plain path, code 0, matches the URIs from getURI(boolean); the query string plays no
        // part in matching.
        uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.bookspv", "bookSettings", 0);
        uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.bookspv", "bookSettings/filepath/*", 1);
        // # accepts digits only, and getURI(int, boolean) sends ids of zero or less to the plain
        // URI instead of this pattern.
        uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db.bookspv", "bookSettings/id/#", 2);
    }

    private static Uri.Builder createBaseUriBuilder() {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme("content");
        uri.authority("com.draratro.drbd.mobile.reader.librarycode.db.bookspv");
        uri.path("bookSettings");
        return uri;
    }

    public static Uri getURI(int bookId, boolean requestSync) {
        if (bookId > 0) {
            Uri.Builder uri = createBaseUriBuilder();
            uri.appendPath("id");
            uri.appendPath(String.valueOf(bookId));
            if (requestSync) {
                uri.appendQueryParameter("request_sync", "true");
            } else {
                uri.appendQueryParameter("request_sync", "false");
            }
            return uri.build();
        } else {
            return getURI(requestSync);
        }

    }

    public static Uri getURI(String filepath, boolean requestSync) {
        if (filepath != null && filepath.length() > 0) {
            Uri.Builder uri = createBaseUriBuilder();
            uri.appendPath("filepath");
            uri.appendPath(filepath);
            if (requestSync) {
                uri.appendQueryParameter("request_sync", "true");
            } else {
                uri.appendQueryParameter("request_sync", "false");
            }
            return uri.build();
        } else {
            return getURI(requestSync);
        }

    }

    public static Uri getURI(boolean requestSync) {
        Uri.Builder uri = createBaseUriBuilder();
        if (requestSync) {
            uri.appendQueryParameter("request_sync", "true");
        } else {
            uri.appendQueryParameter("request_sync", "false");
        }
        return uri.build();
    }
}
