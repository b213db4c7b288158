package org.ta.easy.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the service's ISO country code ("ua", "IL") into the language code the geocoders ask for
 * ("uk", "he"). Countries with several languages take the one listed here; any other country
 * takes the language of a locale the device knows for it.
 */
public class CountryCodes {

    private final Map<String, String> mLanguages = new HashMap<>();

    public CountryCodes() {
        mLanguages.put("ua", "uk");
        mLanguages.put("ru", "ru");
        mLanguages.put("by", "ru");
        mLanguages.put("kz", "ru");
        mLanguages.put("kg", "ru");
        mLanguages.put("md", "ro");
        mLanguages.put("il", "he");
        mLanguages.put("az", "az");
        mLanguages.put("ge", "ka");
        mLanguages.put("am", "hy");
        mLanguages.put("uz", "uz");
        mLanguages.put("tj", "tg");
        mLanguages.put("tm", "tk");
        mLanguages.put("lv", "lv");
        mLanguages.put("lt", "lt");
        mLanguages.put("ee", "et");
        mLanguages.put("pl", "pl");
        mLanguages.put("de", "de");
        mLanguages.put("at", "de");
        mLanguages.put("ch", "de");
        mLanguages.put("be", "nl");
        mLanguages.put("ca", "en");
        mLanguages.put("us", "en");
        mLanguages.put("gb", "en");
        mLanguages.put("ie", "en");
        mLanguages.put("in", "en");
        mLanguages.put("es", "es");
        mLanguages.put("fr", "fr");
        mLanguages.put("it", "it");
        mLanguages.put("tr", "tr");
    }

    /**
     * Null or empty gives null, and so does a country no locale names; callers then use the
     * device's language.
     */
    public String returnCode(String isoCountry) {
        if (isoCountry == null || isoCountry.trim().isEmpty())
            return null;
        String country = isoCountry.trim().toLowerCase(Locale.ROOT);
        if (mLanguages.containsKey(country))
            return mLanguages.get(country);

        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().equalsIgnoreCase(country) && !locale.getLanguage().isEmpty())
                return locale.toLanguageTag().split("-")[0];
        }
        return null;
    }
}
