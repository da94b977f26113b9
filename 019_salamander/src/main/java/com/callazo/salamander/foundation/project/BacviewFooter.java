/*
 * Holds up to four screens, one per softkey, and builds footer markup. asXML returns a newly
 * created footer element with no children, and no method in this class reads the softkey fields.
 * addLink appends a bacview_link input like the one in Bacview, but it sets id to the
 * unabbreviated link text rather than the softkey and adds no style attribute.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;

import org.dom4j.Element;

/**
 * Footer elements for a screen
 */
public class BacviewFooter {
    private BacviewScreen softkey1;
    private BacviewScreen softkey2;
    private BacviewScreen softkey3;
    private BacviewScreen softkey4;

    public BacviewScreen getSoftkey1() {
        return softkey1;
    }

    public void setSoftkey1(BacviewScreen softkey1) {
        this.softkey1 = softkey1;
    }

    public BacviewScreen getSoftkey2() {
        return softkey2;
    }

    public void setSoftkey2(BacviewScreen softkey2) {
        this.softkey2 = softkey2;
    }

    public BacviewScreen getSoftkey3() {
        return softkey3;
    }

    public void setSoftkey3(BacviewScreen softkey3) {
        this.softkey3 = softkey3;
    }

    public BacviewScreen getSoftkey4() {
        return softkey4;
    }

    public void setSoftkey4(BacviewScreen softkey4) {
        this.softkey4 = softkey4;
    }

    public Element asXML() {
        Element footerElement = Dom4JUtility.createDocument("footer");

        return footerElement;
    }

    /**
     * For example, ("home", "Home", "F1", false, false) yields id "Home", assign_to_softkey "F1"
     * and value "[Home]"; with abbreviate true, link_text and value use the shortened text while
     * id keeps the full text.
     */
    public Element addLink(Element parentElement, String linkToScreen, String linkText, String assignToSoftKey, boolean previousScreen, boolean abbreviate){
        Element inputElement = parentElement.addElement("input");

        inputElement.addAttribute("control", "bacview_link");
        inputElement.addAttribute("link_to_screen", linkToScreen);

        String actualLinkText = linkText;
        if (abbreviate) {
            actualLinkText = StringUtility.abbreviate(linkText, 10);
        }

        inputElement.addAttribute("link_text", actualLinkText);
        inputElement.addAttribute("id", linkText);
        inputElement.addAttribute("assign_to_softkey", assignToSoftKey);
        inputElement.addAttribute("previous_screen", Boolean.toString(previousScreen));
        inputElement.addAttribute("value", "[" + actualLinkText + "]");
        inputElement.addAttribute("onclick", "top.gotoScreen('" + linkToScreen + "')");

        return inputElement;
    }
}
