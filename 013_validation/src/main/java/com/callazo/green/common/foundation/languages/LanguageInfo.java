package com.callazo.green.common.foundation.languages;

import javax.swing.ImageIcon;
import javax.swing.UIManager;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * One language of the application: its locale and the texts of a resource bundle in it. A text
 * that the bundle lacks is given as its key.
 */
public class LanguageInfo {
    /** The base name of the application's bundle, read where the class path has it (the logic builder's). */
    private static final String APPLICATION_BUNDLE = "LogicBuilderText";

    private final Locale locale;
    private final ResourceBundle bundle;
    private final ResourceLookup resourceLookup;

    /** The application's language in the locale: the texts of its bundle, or none where there is no bundle. */
    public LanguageInfo(Locale locale) {
        this(locale, applicationBundle(locale));
    }

    private static ResourceBundle applicationBundle(Locale locale) {
        try {
            return locale == null ? null : ResourceBundle.getBundle(APPLICATION_BUNDLE, locale);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public LanguageInfo(Locale locale, ResourceBundle bundle) {
        this.locale = locale;
        this.bundle = bundle;
        this.resourceLookup = new ResourceLord();
    }

    /** The language of the font relation, its resources found through the lookup. */
    public LanguageInfo(ResourceLookup resourceLookup, LanguageFontRelation languageFontRelation) {
        this.locale = languageFontRelation.getLocale();
        this.bundle = null;
        this.resourceLookup = resourceLookup;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getText(String key) {
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                // the key stands in for the missing text
            }
        }
        return key;
    }

    /** The text with its {0}, {1}... placeholders filled from the arguments. */
    public String getText(String key, Object[] arguments) {
        return new MessageFormat(getText(key), locale).format(arguments);
    }

    /** The text with its {0} placeholder filled from the argument. */
    public String getText(String key, Object argument) {
        return getText(key, new Object[]{argument});
    }

    /** The text with its {0} and {1} placeholders filled from the arguments. */
    public String getText(String key, Object argument0, Object argument1) {
        return getText(key, new Object[]{argument0, argument1});
    }

    /**
     * The image of the given name from the class path; an image that can't be had gets a blank
     * 16x16 placeholder.
     */
    public ImageIcon getImageIcon(String name) {
        URL url = name == null ? null : LanguageInfo.class.getClassLoader().getResource(name);
        if (url != null)
            return new ImageIcon(url);
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * @return where the language's resources are found (a ResourceLord, whose language packs
     *         give the language's fonts)
     */
    public ResourceLookup getResourceLookup() {
        return resourceLookup;
    }

    /** The font the language's texts are shown in: the menus' font of the look and feel. */
    public Font getFont() {
        return UIManager.getFont("MenuItem.font");
    }
}
