/*
 * Looks up localized strings from one resource bundle, which is reloaded when the default locale
 * changes, and wraps them as left, centered or right aligned HTML for Swing labels.
 */
package com.galvovo.properties;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.SwingConstants;

public class Messages {
    
    private static final String BUNDLE_NAME = "com.galvovo.properties.messages";
    
	/**
	 * Not final because updateLocale replaces it; getString and getHtml always read whichever
	 * bundle is current.
	 */
	private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
    private Messages() 
    { 
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key gives the key between exclamation marks, e.g. "!AboutPanel.home!", so
            // the gap shows in the UI instead of an exception.
            return '!' + key + '!';
        }
    }

    public static void updateLocale(Locale locale) {
    	// getBundle without a locale argument uses the default locale, so the default must be set
    	// before the reload.
    	Locale.setDefault(locale);
		RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	}
    
    /**
     * replace "\n" by HTML linefeed
     */
    public static String getHtml(String key, int alignment) {
    	// Any alignment other than CENTER or RIGHT falls back to left.
    	String a = (alignment == SwingConstants.CENTER ? "center" :
    				(alignment == SwingConstants.RIGHT ? "right" : "left"));
		StringBuffer buffer = new StringBuffer().append("<html>").
									append("<p align='").append(a).append("'>").
									append(getString(key));
		int pos = 0;
		// Each pass replaces the first remaining newline, so "a\nb\nc" becomes "a<br>b<br>c" after
		// two passes; the loop ends when indexOf returns -1.
		while ((pos = buffer.indexOf("\n")) >= 0) {
			buffer.replace(pos, pos+1, "<br>");
		}
		buffer.append("</p>").append("</html>");
		return buffer.toString();
    }
    
}
