/*
 * Declares a package-private final class that cannot be instantiated, since its only constructor
 * is private and it has no other members.
 */
package com.draratro.drbd.mobile.reader.librarycode.share;

final class ShareActivity$PrefsKeys {

   private ShareActivity$PrefsKeys() {
   }
}
