package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.util.Locale;

/**
 * Keeps the language the application currently runs in; it starts as the system locale.
 */
public class InternationalizationLord implements LanguageLocaleCorrelator {
    private LanguageInfo currentApplicationLanguageInfo;
    private final ResourceLord resourceLord = new ResourceLord();
    private final LanguageFontRelations languageFontRelations = new LanguageFontRelations();
    private final ObservableOverlord observableOverlord = new ObservableOverlord();

    public InternationalizationLord() {
        this(new LanguageInfo(LanguageManager.getSystemLocale()));
    }

    public InternationalizationLord(LanguageInfo languageInfo) {
        this.currentApplicationLanguageInfo = languageInfo;
    }

    public LanguageInfo getCurrentApplicationLanguageInfo() {
        return currentApplicationLanguageInfo;
    }

    public void setCurrentApplicationLanguageInfo(final LanguageInfo languageInfo) {
        this.currentApplicationLanguageInfo = languageInfo;
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((InternationalizationObserver) observer).languageInfoChanged(languageInfo);
            }
        });
    }

    /**
     * Tells the observer of each change of the application's language.
     * @param inEventQueue true to tell it on the AWT event thread
     */
    public void addInternationalizationObserver(InternationalizationObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    /**
     * Forgets every observer of the language: tests that build the lord once and reuse it drop
     * the observers earlier runs left behind.
     */
    public void removeObserversForTestingPurposes() {
        observableOverlord.removeAllObservers();
    }

    /** Where the application's resources are found. */
    public ResourceLord getResourceLord() {
        return resourceLord;
    }

    public LanguageFontRelations getLanguageFontRelations() {
        return languageFontRelations;
    }

    /** The language of a locale: its texts in the locale's bundle. */
    public LanguageInfo getLanguageInfo(Locale locale) {
        return new LanguageInfo(locale);
    }
}
