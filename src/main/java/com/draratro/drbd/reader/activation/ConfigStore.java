/*
 * Abstract key-value configuration source: subclasses supply the raw get, getSecured and delete,
 * and the public helpers add defaults, boolean parsing and presence checks on top of them. The
 * authorize, deauthorize and download hooks do nothing here until a subclass overrides them. A
 * single shared date format is created the first time it is asked for.
 */
package com.draratro.drbd.reader.activation;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public abstract class ConfigStore {
   /**
    * Null until the first getDateFormat call creates it with the default pattern and locale; later
    * calls return that same instance.
    */
   static SimpleDateFormat dateFormat = null;

   public static SimpleDateFormat getDateFormat() {
	   if(dateFormat == null) {
		   dateFormat = new SimpleDateFormat();
	   }
	   return dateFormat;
   }

   protected abstract String get(String key);

   protected abstract String getSecured(String key);

   protected abstract void delete(String key);

   protected HashMap adobeAuthorize(HashMap at) {
      return null;
   }

   protected HashMap adobeDeauthorize(HashMap at) {
      return null;
   }

   public void downloadContent(HashMap at) {
   }

   public void deleteSecure(String key) {
      delete(key);
   }

   /**
    * A null or empty stored value falls back to the default. A null default gives null, a
    * RuntimeException is thrown, a String is returned as is, and anything else is returned through
    * toString().
    */
   public String get(String key, Object defaultObject) {
      String s = get(key);
      if ((s == null) || (s.length() == 0)) {
         if (defaultObject == null) {
            s = null;
         } else {
            if (defaultObject instanceof RuntimeException) {
               throw (RuntimeException) defaultObject;
            } else if (defaultObject instanceof String) {
               s = (String) defaultObject;
            } else {
               s = defaultObject.toString();
            }
         }
      }
      return s;
   }

   /**
    * Only a null stored value uses the default, so a stored empty string gives false. A Boolean
    * default is returned directly, and any other default goes through the text test below, e.g.
    * Integer 0 becomes "0" and gives false.
    */
   public boolean getBoolean(String key, Object defaultObject) {
      String s = get(key);
      if (s == null) {
         if (defaultObject == null) {
            return false;
         }
         if (defaultObject instanceof RuntimeException) {
            throw (RuntimeException) defaultObject;
         } else if (defaultObject instanceof Boolean) {
            return ((Boolean) defaultObject).booleanValue();
         } else {
            s = defaultObject.toString();
         }
      }
      // Any text except empty, false, NO, null or 0 (case-insensitive) counts as true, so "yes"
      // and "2" both give true.
      return (s.length() != 0) && (s.compareToIgnoreCase("false") != 0) && (s.compareToIgnoreCase("NO") != 0)
            && (s.compareToIgnoreCase("null") != 0) && (s.compareToIgnoreCase("0") != 0);
   }

   public boolean getBooleanSecure(String k, Object defaultObject) {
      return getBoolean(k, defaultObject);
   }

   /**
    * Unlike get(String, Object), a String default is returned through toString() and a null
    * default gives null.
    */
   public String getSecured(String key, Object defaultObject) {
      String s = getSecured(key);
      if ((s == null) || (s.length() == 0)) {
         if (defaultObject instanceof RuntimeException) {
            throw (RuntimeException) defaultObject;
         }
         s = (defaultObject == null) ? null : defaultObject.toString();
      }
      return s;
   }

   public boolean hasValue(String key) {
      String i = get(key);
      if ((i == null) || (i.length() <= 0)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean hasValueSecure(String key) {
      return hasValue(key);
   }
}
