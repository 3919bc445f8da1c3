package com.lorlador.android.utils;

import java.util.Locale;

/**
 * Builds locale headers for server requests.
 */
public class LocaleUtils {

    /**
     * "en-US,en;q=0.8" for en_US; "fr" for a locale without a country.
     */
    public static String generateAcceptLanguageHeader(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (country == null || country.isEmpty()) {
            return language;
        }
        return language + "-" + country + "," + language + ";q=0.8";
    }
}
