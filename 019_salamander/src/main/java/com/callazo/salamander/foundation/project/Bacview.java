/*
 * Builds the screen model for a BACview display and exports it as XML. createScreens drives
 * everything in a fixed order: it fetches template screens from the connection, fills them with
 * the equipment's and selected ICEs' text, and keeps only screens that got content. It then adds
 * the admin and home footers and the home link list, the standard footers, the four fixed system
 * previews, and finally runs unit conversion. The footer and navigation helpers index into the
 * shared screens list, so they depend on that list already being filtered. asXML serializes only
 * that list, and getBacviewAsStream encodes the result.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.green.common.CJTrace;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.units.HtmlUnitConverter;
import com.callazo.salamander.foundation.units.Units;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

/**
 * Encapsulates data structure for bacview display.
 */
public class Bacview extends Instance {
    private static final CJTrace trace = new CJTrace(Bacview.class);

    /**
     * Screens in display order, rebuilt by each createScreens call; getNextScreen and the footer
     * code walk it by index.
     */
    private List<BacviewScreen> screens = new Vector<BacviewScreen>();
    private SalConnection connection;
    /**
     * Written by asXML as the password attribute of the bacview root.
     */
    private String adminPassword;

    /**
     * The four previews are held apart from screens, so asXML does not export them and
     * createStandardFooters never touches them; createScreens rebuilds each one.
     */
    private BacviewScreen userpwScreenPreview;
    private BacviewScreen alarmScreenPreview;
    private BacviewScreen clocksetScreenPreview;
    private BacviewScreen keypadScreenPreview;

    public Bacview(SalConnection connection) {
        this.connection = connection;
    }

    /**
     * Case-insensitive lookup that returns the first matching screen, or null when none matches;
     * label must not be null because equalsIgnoreCase is called on it.
     */
    public BacviewScreen getScreen(String label){
        for(BacviewScreen screen : screens){
            if(label.equalsIgnoreCase(screen.getName())){
                return screen;
            }
        }

        return null;
    }

    //Replaces the screen with the given name, if it is found, with the given screen
    public void setBacviewScreen(String label, BacviewScreen bacviewScreen){
        // A null replacement is ignored, and the list is left unchanged when no screen has the
        // name.
        if(bacviewScreen != null){
            boolean found = false;

            Iterator<BacviewScreen> iterator = screens.iterator();

            while(iterator.hasNext() && !found){
                BacviewScreen screen = iterator.next();

                if(label.equalsIgnoreCase(screen.getName())){
                    // List.set is not a structural change, so replacing in place while the
                    // iterator is live does not cause a ConcurrentModificationException; found
                    // stops the loop after the first match.
                    int index = screens.indexOf(screen);
                    screens.set(index, bacviewScreen);
                    found = true;
                }
            }
        }
    }

    public InputStream getBacviewAsStream() throws UnsupportedEncodingException {
        // Serializes a freshly built asXML tree on every call, encoded as UTF-8.
        return new ByteArrayInputStream(asXML().asXML().getBytes("UTF-8"));
    }

    /**
     * Builds the bacview screens for the equipment from its own and its selected ICEs' bacview text,
     * then adds the footers and the system screen previews.
     */
    public void createScreens(Equipment equipment, boolean makeMetric) {
        // Clearing first makes createScreens repeatable, discarding screens from an earlier run.
        screens.clear();

        List<BacviewScreen> bacviewScreens = connection.getBacviewScreens(equipment.getType(), equipment.getVersion());
        for(BacviewScreen bacviewScreen : bacviewScreens){
            String label = bacviewScreen.getName();

            BacviewText equipmentBacviewText = equipment.getBacviewText(label);

            if (isValidBacviewText(equipmentBacviewText)) {
                bacviewScreen.addBacviewText(equipmentBacviewText);
            }

            // Fetched inside the loop, so the selected ICE list is requested once per template
            // screen, and each ICE's text is appended after the equipment's own text.
            List<ICE> selectedIces = equipment.getSelectedIces(true);
            for (ICE ice : selectedIces) {
                BacviewText iceBacviewText = ice.getBacviewText(label);
                if (isValidBacviewText(iceBacviewText)) {
                    bacviewScreen.addBacviewText(iceBacviewText);
                }
            }
        }

        // Only screens that received text are kept; for example, a template with neither equipment
        // nor ICE text is dropped here and so gets no footer and no home link.
        for(BacviewScreen bacviewScreen : bacviewScreens){
            if(bacviewScreen.hasContent()){
                screens.add(bacviewScreen);
            }
        }

        // adjust admin and home pages
        BacviewScreen adminScreen = getScreen("admin");
        if (adminScreen != null) {
            addFooterToAdminScreen(adminScreen);
        }

        BacviewScreen homeScreen = getScreen("home");
        if (homeScreen != null) {
            // The link list is built from screens as already filtered, so it names exactly the
            // non-system screens kept above.
            homeScreen.addBacviewText(addScreenLinksForHomeScreen());
            addFooterToHomeScreen(homeScreen, adminScreen);

            setBacviewScreen("home", homeScreen);
        }

        // createStandardFooters calls setFooter on every non-system screen, including admin or
        // home if either one is not a system screen.
        createStandardFooters();
        createPasswordScreenPreview();
        // The alarm preview reads the equipment's current alarm list each time createScreens runs.
        createAlarmScreenPreview(equipment);
        createClocksetScreenPreview();
        createKeypadScreenPreview();

        // Conversion runs over a new asXML tree, so screens, their footers and the password must
        // already be in place.
        HtmlUnitConverter unitConverter = new HtmlUnitConverter(equipment.getConnection(), Units.DisplayType.bacview);
        unitConverter.convert(this.asXML(), makeMetric);
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public BacviewScreen getAlarmScreenPreview() {
        return alarmScreenPreview;
    }

    public BacviewScreen getUserpwScreenPreview() {
        return userpwScreenPreview;
    }

    public BacviewScreen getClocksetScreenPreview() {
        return clocksetScreenPreview;
    }

    public BacviewScreen getKeypadScreenPreview() {
        return keypadScreenPreview;
    }

    /**
     * Returns the screen after currentIndex, recursing forward past system screens, and wraps to
     * home from the last index. For example, with [A, S, B] where S is a system screen,
     * getNextScreen(0) skips S and returns B, and getNextScreen(2) returns home, or null if no
     * screen is named home. Any exception, such as an index outside the list, also falls back to
     * home.
     */
    private BacviewScreen getNextScreen(int currentIndex){
        try {
            BacviewScreen nextScreen;

            if (currentIndex == screens.size()-1) {
                nextScreen = getScreen("home");
            }
            else {
                nextScreen = screens.get(currentIndex+1);
                if (nextScreen.isSystemScreen())
                    nextScreen = this.getNextScreen(currentIndex+1);
            }
            return nextScreen;
        }
        catch (Exception e) {
            return getScreen("home");
        }
    }

    /**
     * Returns the screen before currentIndex, wrapping from index 0 to the last screen and
     * recursing backward past system screens other than home. For example, with [home, A, B],
     * index 0 gives B and index 1 gives home even if home is a system screen. Any exception falls
     * back to getScreen("home").
     */
    private BacviewScreen getPreviousScreen(int currentIndex){
        BacviewScreen previousScreen;

        try{
            if(currentIndex == 0) {
                currentIndex = screens.size();
            }

            previousScreen = screens.get(currentIndex - 1);
            if (previousScreen.isSystemScreen() && !"home".equals(previousScreen.getName()))
                previousScreen = this.getPreviousScreen(currentIndex-1);
        }
        catch (Exception e) {
            previousScreen = getScreen("home");
        }

        return previousScreen;
    }

    /**
     * Gives each non-system screen a footer with F1 Home, F2 Prev, F3 Next (to whatever
     * getNextScreen(i) returns) and F4 ALARM. F3 is left out when getNextScreen yields null.
     */
    private void createStandardFooters() {
        for (int i=0; i<screens.size(); i++) {
            BacviewScreen currentScreen = screens.get(i);
            if (!currentScreen.isSystemScreen()) {
                Element footerElement = Dom4JUtility.createDocument("footer");

                addLink(footerElement, "home", "Home", "F1", false, false);
                footerElement.add(getPreviousFooterElement("F2"));

                BacviewScreen nextScreen = getNextScreen(i);
                if (nextScreen != null)
                    addLink(footerElement, nextScreen.getName(), "Next", "F3", false, false);

                addLink(footerElement, "ALARM", "ALARM", "F4", false, false);

                BacviewText footerText = new BacviewText(currentScreen.getName(), footerElement);
                currentScreen.setFooter(footerText);
            }
        }
    }

    /**
     * Each non-system screen contributes a spacer span, a link that uses its name as both target
     * and text with an empty softkey id, and a br; the result is labelled home.
     */
    private BacviewText addScreenLinksForHomeScreen() {
        Element linksRoot = Dom4JUtility.createDocument("div");

        for (BacviewScreen bacviewScreen : screens) {
            if (!bacviewScreen.isSystemScreen()) {
                linksRoot.add(Dom4JUtility.loadXMLDocumentFromString("<span style='margin-left:150px'>           </span>"));
                addLink(linksRoot, bacviewScreen.getName(), bacviewScreen.getName(), "", false, false);
                linksRoot.addElement("br");
            }
        }

        return new BacviewText("home", linksRoot);
    }

    /**
     * F1 holds Admin when an admin screen exists, F2 always holds a placeholder, F3 holds Next or
     * a placeholder, and F4 holds ALARM, so this footer always has four inputs in key order.
     */
    private void addFooterToHomeScreen(BacviewScreen homeScreen, BacviewScreen adminScreen) {
        if (homeScreen != null) {
            Element footerElement = Dom4JUtility.createDocument("footer");

            if (adminScreen != null)
                addLink(footerElement, "admin", "Admin", "F1", false, false);
            else
                footerElement.add(getFooterPlaceholder());

            // F2 is left empty
            footerElement.add(getFooterPlaceholder());

            // Starts from home's own index, so if home is the last screen, Next wraps back to home
            // itself.
            int homeIndex = screens.indexOf(homeScreen);
            BacviewScreen nextScreen = getNextScreen(homeIndex);
            if (nextScreen != null)
                addLink(footerElement, nextScreen.getName(), "Next", "F3", false, false);
            else
                footerElement.add(getFooterPlaceholder());

            addLink(footerElement, "ALARM", "ALARM", "F4", false, false);

            BacviewText footerText = new BacviewText(homeScreen.getName(), footerElement);

            homeScreen.setFooter(footerText);
        }
    }

    private void addFooterToAdminScreen(BacviewScreen adminScreen) {
        Element footerElement = Dom4JUtility.createDocument("footer");

        addLink(footerElement, "home", "Home", "F1", false, false);

        BacviewText footerText = new BacviewText(adminScreen.getName(), footerElement);

        adminScreen.setFooter(footerText);
    }

    /**
     * Appends an input to parentElement and returns it. Both id and assign_to_softkey take the
     * softkey name, value shows the text in brackets, and onclick calls top.gotoScreen with the
     * target. For example, ("home", "Home", "F1") yields value "[Home]" and onclick
     * top.gotoScreen('home'). Every call in this class passes false for previousScreen and
     * abbreviate.
     */
    private Element addLink(Element parentElement, String linkToScreen, String linkText, String assignToSoftKey, boolean previousScreen, boolean abbreviate){
        Element inputElement = parentElement.addElement("input");

        inputElement.addAttribute("control", "bacview_link");
        inputElement.addAttribute("link_to_screen", linkToScreen);

        String actualLinkText = linkText;
        // When abbreviate is set, the text is shortened by StringUtility.abbreviate with a limit
        // of 10, and the shortened text feeds both link_text and value.
        if(abbreviate) {
            actualLinkText = StringUtility.abbreviate(linkText, 10);
        }

        inputElement.addAttribute("link_text", actualLinkText);
        inputElement.addAttribute("id", assignToSoftKey);
        inputElement.addAttribute("assign_to_softkey", assignToSoftKey);
        inputElement.addAttribute("previous_screen", Boolean.toString(previousScreen));
        inputElement.addAttribute("value", "[" + actualLinkText + "]");
        inputElement.addAttribute("style", "cursor:pointer");
        inputElement.addAttribute("onclick", "top.gotoScreen('" + linkToScreen + "')");

        return inputElement;
    }

    /**
     * Parses a fixed Prev link on the given key that steps the browser history back two entries
     * instead of naming a screen; CLOCKSET writes the same markup inline.
     */
    private Element getPreviousFooterElement(String fKey) {
        return Dom4JUtility.loadXMLDocumentFromString("<input control='bacview_link' id='" + fKey + "' link_text='Prev' assign_to_softkey='" + fKey + "' previous_screen='true' value='[Prev]' style='cursor:pointer' onclick='javascript:history.go(-2);'/>");
    }

    /**
     * An empty text input that fills a footer slot where there is no link.
     */
    private Element getFooterPlaceholder() {
        return Dom4JUtility.loadXMLDocumentFromString("<input value='' type='text'/>");
    }

    /**
     * Valid only when non-null and the root has child elements or text that StringUtility.isEmpty
     * does not reject; for example, an empty div is rejected and a div holding plain text is
     * accepted.
     */
    private boolean isValidBacviewText(BacviewText bacviewText){
        boolean isValid = false;

        if(bacviewText != null){
            Element root = bacviewText.getText();
            if(root.elements().size() > 0 || !StringUtility.isEmpty(root.getText())){
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Builds a new tree on each call. Each screen gets a screen element with its name, and when
     * the screen has a footer, footer_count is set to 1 and the footer is placed before the body
     * div.
     */
    public Element asXML() {
        Element bacviewElement = Dom4JUtility.createDocument("bacview");
        bacviewElement.addAttribute("password", getAdminPassword());

        for (BacviewScreen screen : screens) {
            Element screenElement = bacviewElement.addElement("screen");
            screenElement.addAttribute("name", screen.getName());

            Element divElement = screen.getTextAsXML();

            if (screen.hasFooter()) {
                screenElement.addAttribute("footer_count", "1");
                Element footerElement = screen.getFooterAsElement(true);

                screenElement.add(footerElement);
            }

            screenElement.add(divElement);
        }

        return bacviewElement;
    }

    //===============================================================
    // ALARMS, Clockset, etc..
    //===============================================================

    private void createAlarmScreenPreview(Equipment equipment) {
        alarmScreenPreview = new BacviewScreen("ALARM", true);

        // Alarm descriptions are concatenated into this markup unescaped and the whole string is
        // then parsed, so each description is read as markup; an empty list yields a "None in
        // buffer" line instead.
        StringBuffer alarmScreenText = new StringBuffer("<div>Module Event History (100 most recent)<br/>");
        alarmScreenText.append("========== ACTIVE ALARMS ==============<br/>");

        List<ViewRendererAPI.GenericBacviewAlarm> bacviewAlarms = equipment.buildBacviewAlarmList();
        if(bacviewAlarms.isEmpty()){
            alarmScreenText.append("  None in buffer.<br/>");
        }
        else {
            for(ViewRendererAPI.GenericBacviewAlarm bacviewAlarm : bacviewAlarms){
                alarmScreenText.append(bacviewAlarm.getDescription());
                alarmScreenText.append("<br/>");
            }
        }
        alarmScreenText.append("</div>");

        Element screenElement = Dom4JUtility.loadXMLDocumentFromString(alarmScreenText.toString());

        BacviewText bacviewText = new BacviewText(alarmScreenPreview.getName(), screenElement);
        alarmScreenPreview.addBacviewText(bacviewText);

        Element footerElement = Dom4JUtility.loadXMLDocumentFromString("<footer></footer>");
        footerElement.add(getPreviousFooterElement("F1"));

        BacviewText footerText = new BacviewText(alarmScreenPreview.getName(), footerElement);
        alarmScreenPreview.setFooter(footerText);
    }

    /**
     * Fixed sample text; the footer has Prev on F1 and a DST button on F2 with an empty id and no
     * onclick.
     */
    private void createClocksetScreenPreview(){
        clocksetScreenPreview = new BacviewScreen("CLOCKSET", true);

        StringBuffer clocksetScreenText = new StringBuffer("<div>  Set Current Time/Date (24 hr clock)<br/>");
        clocksetScreenText.append("  Time (hh:mm:ss):   [22]: 02 : 12<br/>");
        clocksetScreenText.append("  Date (dd-mmm-yy):   01 - Nov - 05<br/></div>");

        Element screenElement = Dom4JUtility.loadXMLDocumentFromString(clocksetScreenText.toString());

        BacviewText bacviewText = new BacviewText(clocksetScreenPreview.getName(), screenElement);
        clocksetScreenPreview.addBacviewText(bacviewText);

        Element footerElement = Dom4JUtility.loadXMLDocumentFromString("<footer><input control='bacview_link' id='F1' assign_to_softkey='F1' previous_screen='true' value='[Prev]' style='cursor:pointer' onclick='javascript:history.go(-2);'/><input control='bacview_link' id='' assign_to_softkey='F2' previous_screen='false' value='[DST]'/></footer>");

        BacviewText footerText = new BacviewText(clocksetScreenPreview.getName(), footerElement);
        clocksetScreenPreview.setFooter(footerText);
    }

    /**
     * Fixed sample text with only a Prev link on F1, as in the KEYPAD preview.
     */
    private void createPasswordScreenPreview(){
        userpwScreenPreview = new BacviewScreen("USERPW", true);

        StringBuffer passwordScreenText = new StringBuffer("<div>View/Set User<br/>");
        passwordScreenText.append("Password: [    ]</div>");

        Element screenElement = Dom4JUtility.loadXMLDocumentFromString(passwordScreenText.toString());

        BacviewText bacviewText = new BacviewText(userpwScreenPreview.getName(), screenElement);
        userpwScreenPreview.addBacviewText(bacviewText);

        Element footerElement = Dom4JUtility.loadXMLDocumentFromString("<footer></footer>");
        footerElement.add(getPreviousFooterElement("F1"));

        BacviewText footerText = new BacviewText(userpwScreenPreview.getName(), footerElement);
        userpwScreenPreview.setFooter(footerText);
    }

    private void createKeypadScreenPreview(){
        keypadScreenPreview = new BacviewScreen("KEYPAD", true);

        StringBuffer keypadScreenText = new StringBuffer("<div>--------- Keypad Configuration ---------<br/>");
        keypadScreenText.append("   Inactivity Timeout:[ 10]  minutes<br/>");
        keypadScreenText.append("   BACnet Write Priority:  0</div>");

        Element screenElement = Dom4JUtility.loadXMLDocumentFromString(keypadScreenText.toString());

        BacviewText bacviewText = new BacviewText(keypadScreenPreview.getName(), screenElement);
        keypadScreenPreview.addBacviewText(bacviewText);

        Element footerElement = Dom4JUtility.loadXMLDocumentFromString("<footer></footer>");
        footerElement.add(getPreviousFooterElement("F1"));

        BacviewText footerText = new BacviewText(keypadScreenPreview.getName(), footerElement);
        keypadScreenPreview.setFooter(footerText);
    }
}
