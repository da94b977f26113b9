package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.Dom4JUtility;

import org.dom4j.Element;

/**
 * The BACview (keypad display) content that an equipment, ICE or option adds to one screen,
 * kept as an XHTML element.
 */
public class BacviewText {
    private final String screenName;
    private final Element text;

    public BacviewText(String screenName, Element text) {
        this.screenName = screenName;
        this.text = text;
    }

    /**
     * Parses the text (an XHTML fragment, wrapped in a div when it has several top elements);
     * text that does not parse gives null.
     */
    public static BacviewText createBacviewText(String screenName, String text) {
        try {
            return new BacviewText(screenName, Dom4JUtility.convertStringToElement(text));
        } catch (Exception e) {
            return null;
        }
    }

    public String getScreenName() {
        return screenName;
    }

    public Element getText() {
        return text;
    }
}
