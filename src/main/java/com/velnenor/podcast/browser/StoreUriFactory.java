/*
 * Builds the store page address by filling the default locale, as a lowercase language-country
 * tag, into the part after #/mobile/.
 */
package com.velnenor.podcast.browser;

import java.util.Locale;

class StoreUriFactory {

    private static final String URI_WEBSTORE
            = "https://cdn.podcast-store.example/podcast/clients/mobile-3.0/#/mobile/%s";

    /**
     * Create URI for the store
     *
     * @return The URL of the store
     */
    static String getStoreUri() {
        return String.format(Locale.US, URI_WEBSTORE, getLocaleString());
    }

    private static String getLocaleString() {
        Locale locale = Locale.getDefault();
        // Lowercases with Locale.US so locale case rules can't change the result; en_US gives
        // "en-us", and a locale with no country gives "en-".
        String language = locale.getLanguage().toLowerCase(Locale.US);
        String country = locale.getCountry().toLowerCase(Locale.US);
        return language + "-" + country;
    }

}
