/*
 * Maps the device's default locale language to one of six content language codes, falling back to
 * English for any language without an entry.
 */
package app.helpers;

import java.util.HashMap;
import java.util.Locale;

public final class LanguageMapper {
    public static final HashMap<String, String> languageMap = new HashMap<>();

    private static final String CODE_EN = "en";
    private static final String CODE_DE = "de";
    private static final String CODE_RU = "ru";
    private static final String CODE_ES = "es";
    private static final String CODE_EU = "eu";
    private static final String CODE_FR = "fr";

    static {
        languageMap.put("de", CODE_DE);
        languageMap.put("en", CODE_EN);

        languageMap.put("ru", CODE_RU);
        // Several other languages, such as be, kk, ro and uk, are all served the Russian code.
        languageMap.put("be", CODE_RU);
        languageMap.put("kk", CODE_RU);
        languageMap.put("ky", CODE_RU);
        languageMap.put("ro", CODE_RU);
        languageMap.put("uk", CODE_RU);
        languageMap.put("uz", CODE_RU);

        languageMap.put("es", CODE_ES);
        languageMap.put("eu", CODE_EU);
        languageMap.put("fr", CODE_FR);
    }

    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        String languageCode = languageMap.get(language);
        // Example: default language "it" has no entry, so "en" is returned.
        return languageCode != null ? languageCode : CODE_EN;
    }
}
