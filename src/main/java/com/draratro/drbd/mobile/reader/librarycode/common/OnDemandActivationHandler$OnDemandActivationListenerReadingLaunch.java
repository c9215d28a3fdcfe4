package com.draratro.drbd.mobile.reader.librarycode.common;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

/**
 * The book, loan key and origin given to setActivationProperties come back with each activation
 * result, the origin as the last argument.
 */
public interface OnDemandActivationHandler$OnDemandActivationListenerReadingLaunch {
        /**
         * Called when an activation attempt has ended.
         *
         * @param result True if the activation was succesful, false otherwise
         */
        void onDemandActivationResult(boolean result, Book book, String key, int value);

        /**
         * @param book Book for which reading will be launched
         * @param loanKey The key associated to the loan
         */
        void launchBookReadingWithOnDemandActivationCheck(Book book, String loanKey, int source, boolean resumeLastPage);
    }
