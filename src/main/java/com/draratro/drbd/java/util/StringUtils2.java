/*
 * Small String helpers: a null-tolerant map lookup, building a string from code points, and a JPEG
 * test on a file name's extension.
 */
package com.draratro.drbd.java.util;

import java.util.Map;

/**
 * <p>Utilities of String</p>
 * 
 */
public final class StringUtils2 {
    /**
     * Gets value from a map by using key.
     * If no value for key, empty string is returned. 
     * 
     * @param key Key of a value
     * @param params Map of attributes and values
     * @return value if not empty string
     */
    public static String getValueOrEmpty(String key, Map params) {
        String ret = null;
        // Any exception, such as from a null map or a failing toString, is swallowed and treated
        // like a missing key, so the result is never null.
        try {
            Object val = params.get(key);
            if (val != null) {
                ret = val.toString();
            }
        }
        catch (Exception e) {
            // Do nothing
        }

        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * Gets string from code points
     * 
     * @param codePoints codePoints of character
     * @return string string from code points
     */
    public static String fromCodePoints(int... codePoints) {
        // Each int is one Unicode code point, so a supplementary character becomes two chars; an
        // invalid code point throws IllegalArgumentException.
        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * Determines whether a filename is jpeg.
     * The file is jpeg if extension is ".jpeg" or ".jpg"
     * 
     * @param fileName The filename to check.
     * @return true if the file name is jpeg. false otherwise.
     */
    public static boolean isJpegFile(String fileName) {
        boolean bRet = false;

        if (fileName != null && fileName.length() > 0) {
            int lastIndex = fileName.lastIndexOf(".");
            // The dot must exist and not be last: "photo.JPG" passes after lowercasing, while
            // "photo." and "a.jpg.zip" do not.
            if (lastIndex >= 0 && lastIndex + 1 < fileName.length()) {
                String extName = fileName.substring(lastIndex + 1).toLowerCase();
                if (extName.equals("jpeg") || extName.equals("jpg")) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }
}
