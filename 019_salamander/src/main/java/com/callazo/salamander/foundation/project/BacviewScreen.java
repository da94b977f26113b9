package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.Dom4JUtility;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * One screen of an equipment's BACview: the texts added to it in order, and an optional footer
 * (the soft-key links). System screens (home, admin, alarm and the like) are not linked from the
 * home screen.
 */
public class BacviewScreen {
    private final String name;
    private final boolean systemScreen;
    private final List<BacviewText> texts = new ArrayList<BacviewText>();
    private BacviewText footer;

    public BacviewScreen(String name, boolean systemScreen) {
        this.name = name;
        this.systemScreen = systemScreen;
    }

    public String getName() {
        return name;
    }

    public boolean isSystemScreen() {
        return systemScreen;
    }

    public void addBacviewText(BacviewText bacviewText) {
        if (bacviewText != null)
            texts.add(bacviewText);
    }

    public List<BacviewText> getBacviewTexts() {
        return texts;
    }

    public boolean hasContent() {
        return !texts.isEmpty();
    }

    public void setFooter(BacviewText footer) {
        this.footer = footer;
    }

    public boolean hasFooter() {
        return footer != null;
    }

    /** A new div holding copies of all texts of the screen, in order. */
    public Element getTextAsXML() {
        Element div = Dom4JUtility.createDocument("div");
        for (BacviewText text : texts) {
            if (text.getText() != null)
                div.add(text.getText().createCopy());
        }
        return div;
    }

    /** A copy of the footer element (detached, so it can be added elsewhere), or null without a footer. */
    public Element getFooterAsElement(boolean copy) {
        if (footer == null || footer.getText() == null)
            return null;
        return copy ? footer.getText().createCopy() : footer.getText();
    }
}
