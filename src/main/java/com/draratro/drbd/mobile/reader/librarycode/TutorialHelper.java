package com.draratro.drbd.mobile.reader.librarycode;

import android.content.Context;
import android.content.res.AssetManager;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Methods for building the URLs of the help page and the tutorials (home,
 * reading and pictorial) for the current language.
 */
public final class TutorialHelper {

    /**
     * All four URLs, the tutorials included, use this one directory resource.
     */
    public final static int helpDirResId = StringIds.helpDirId;

    /** URL to help.html for the appropriate language. */
    public static String getHelpUrl(final Context context) {
        return getLocalizedBaseUrl(context, helpDirResId) + "/help.html";
    }

    /*
     * Returns the localized base URL for help or tutorial based on the given directory resource id. The asset directory
     * named by the resource (without its last character) holds one sub-directory per language code. If neither the full
     * locale nor its language is found there, the URL for "en" is returned.
     */
    public static String getLocalizedBaseUrl(Context context, int languageDirResId) {
        String iso3Language, langCodeStr;
        List<String> legalLangCodes;
        final Locale locale = context.getResources().getConfiguration().locale; // Install
                                                                                // lang.
        final AssetManager am = context.getAssets();
        final String fsLangLocalizationsDirName;

        langCodeStr = locale.toString(); // "zh_DA"
        iso3Language = locale.getLanguage(); // "en" or "zh"
        fsLangLocalizationsDirName = context.getString(languageDirResId);

        try {
            // The last character of the directory string is dropped to list the assets, while the
            // full string goes into the URL; e.g. "help/" lists "help" and yields base +
            // "help/en".
            legalLangCodes = Arrays.asList(am.list(fsLangLocalizationsDirName
                    .substring(0, fsLangLocalizationsDirName.length() - 1)));
        } catch (IOException exc) {
            // A failed listing counts as no languages, so every locale falls back to "en".
            legalLangCodes = new ArrayList<String>();
        }

        // The full locale is tried first, e.g. "pt_BR", then its language "pt", then "en"; "en"
        // itself is not checked against the list.
        if (!legalLangCodes.contains(langCodeStr)) {
            if (legalLangCodes.contains(iso3Language)) {
                langCodeStr = iso3Language;
            } else {
                final String nonSupportedLanguage = locale.getDisplayLanguage(Locale.US);
                final String errorStr = "unsupported language: " + nonSupportedLanguage + " ("
                        + langCodeStr + ")";
                LogAdapter.verbose("Tutorials", errorStr);
                langCodeStr = "en";
            }
        }
        // No separator is added between the parts, so the directory string has to end with one for
        // the language to form its own path segment.
        return context.getString(StringIds.baseUrl) + context.getString(languageDirResId)
                + langCodeStr;
    }

    /** URL to /tutorial_home.html localized. */
    public static String getTutorialHomeUrl(final Context context) {
        return getLocalizedBaseUrl(context, helpDirResId) + "/tutorial_home.html";
    }

    /** URL to /tutorial_reading.html localized. */
    public static String getTutorialReadingUrl(final Context context) {
        return getLocalizedBaseUrl(context, helpDirResId) + "/tutorial_reading.html";
    }

    /** URL to /tutorial_pictorial.html localized. */
    public static String getTutorialPictorialUrl(final Context context) {
        return getLocalizedBaseUrl(context, helpDirResId) + "/tutorial_pictorial.html";
    }
}
