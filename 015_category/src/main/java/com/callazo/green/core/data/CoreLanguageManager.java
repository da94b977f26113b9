package com.callazo.green.core.data;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The languages of the core, kept in the node store below {@value #LANGUAGES_PATH}: "known" lists
 * the languages the installation has (by their extensions such as "en" or "de_DE",
 * comma-separated; "en" when unset), "active" those offered to operators (the known ones when
 * unset), "systemlocale" the language of the system.
 */
public class CoreLanguageManager {
    public static final String LANGUAGES_PATH = "/trees/config/system/languages";
    private static final String DEFAULT_LANGUAGE = "en";

    private static final CoreLanguageManager instance = new CoreLanguageManager();

    private CoreLanguageManager() {
    }

    public static CoreLanguageManager getCoreLanguageManager() {
        return instance;
    }

    /** See LanguageManager.createLocaleFromString. */
    public static Locale createLocaleFromString(String localeString) {
        return LanguageManager.createLocaleFromString(localeString);
    }

    /** The system's language: the one set with setSystemLocale, else LanguageManager's. */
    public static Locale getSystemLocale() {
        String ext = setting("systemlocale");
        return ext == null || ext.trim().isEmpty() ? LanguageManager.getSystemLocale() : createLocaleFromString(ext);
    }

    /** The languages the installation has, in the order of the setting. */
    public List<LanguageManager.LangInfo> getKnownLanguages() {
        return list(setting("known"), DEFAULT_LANGUAGE);
    }

    /** The languages offered to operators. */
    public List<LanguageManager.LangInfo> getActiveLanguages() {
        return list(activeSetting(), DEFAULT_LANGUAGE);
    }

    /** The known language of that extension; null when there is none. */
    public LanguageManager.LangInfo findLangInfo(String ext) {
        for (LanguageManager.LangInfo info : getKnownLanguages()) {
            if (info.getLangExt().equals(ext))
                return info;
        }
        return null;
    }

    /**
     * The known language that best fits the locale: the same locale, else the same language;
     * the first known language when none fits.
     */
    public LanguageManager.LangInfo findLangInfoForLocale(Locale locale) {
        List<LanguageManager.LangInfo> known = getKnownLanguages();
        for (LanguageManager.LangInfo info : known) {
            if (info.getLangLocale().equals(locale))
                return info;
        }
        for (LanguageManager.LangInfo info : known) {
            if (locale != null && info.getLangLocale().getLanguage().equals(locale.getLanguage()))
                return info;
        }
        return known.get(0);
    }

    /** Offers the language to operators (adds it to the active languages). */
    public void activateLanguage(LanguageManager.LangInfo language) {
        List<String> active = new ArrayList<String>();
        for (String ext : activeSetting().split(","))
            if (!ext.trim().isEmpty())
                active.add(ext.trim());
        if (!active.contains(language.getLangExt()))
            active.add(language.getLangExt());
        CoreDatabaseServer.putNode(LANGUAGES_PATH + "/active", String.join(",", active));
    }

    /** Makes the language of that extension the system's (see getSystemLocale). */
    public void setSystemLocale(String ext) {
        CoreDatabaseServer.putNode(LANGUAGES_PATH + "/systemlocale", ext);
    }

    /** The "active" setting; when it is unset, the "known" one, and then the default language. */
    private static String activeSetting() {
        String active = setting("active");
        if (active == null || active.trim().isEmpty())
            active = setting("known");
        return active == null || active.trim().isEmpty() ? DEFAULT_LANGUAGE : active;
    }

    private static String setting(String name) {
        return CoreDatabaseServer.isDatabaseAvailable() ? CoreDatabaseServer.getNodeValue(LANGUAGES_PATH + "/" + name) : null;
    }

    private static List<LanguageManager.LangInfo> list(String setting, String defaultExt) {
        List<LanguageManager.LangInfo> languages = new ArrayList<LanguageManager.LangInfo>();
        for (String ext : (setting == null || setting.trim().isEmpty() ? defaultExt : setting).split(",")) {
            if (!ext.trim().isEmpty())
                languages.add(new LanguageManager.LangInfo(createLocaleFromString(ext.trim())));
        }
        return languages;
    }
}
