/*
 * Base for the collectors that supply header messages and buttons on pages for a piece of
 * equipment or a device. Each instance keeps two info containers, one for polled messages and one
 * for one-time messages. It also holds localized text resources taken from the session's locale
 * and option values such as button color and page type. Callers pass options through setOptions,
 * which stores the shared keys and then hands the whole map to the subclass's initializeCollector.
 * Subclasses implement process, button handling and task reset, getInfo returns the items of both
 * containers together, and close marks the collector invalid.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.discovery.bacnet.UIState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class HeaderItemCollector {
    private static final CJTrace trace = new CJTrace(HeaderItemCollector.class);

    /**
     * Messages gathered by polling; getInfo lists these before the one-time items.
     */
    InfoItemsContainer polledInfoItems = new InfoItemsContainer();
    /**
     * Messages shown once; either load method empties both containers before adding, so after a
     * load the other container is empty.
     */
    InfoItemsContainer oneTimeInfoItems = new InfoItemsContainer();

    /**
     * Locale-bound resources built only when the constructor gets a session, so without one they
     * stay null and createButton, which reads buttonText, needs a session-built collector.
     */
    protected PropertyResource buttonText;
    protected PropertyResource staticText;
    protected PropertyResource networkMessagesText;
    protected PropertyResource messageLangResources;

    boolean firstTimeThru = true;
    /**
     * Starts true and is cleared by close through setIsValid; getIsValid reports it.
     */
    boolean isValid = true;
    UserSession us = null;
    boolean exclude = false;
    String buttonColor = null;
    String pageType = null;
    boolean checkModuleOffline = false;
    /**
     * Stays false until setSkipParmMismatch receives a non-null value.
     */
    boolean skipParmMismatch = false;

    /**
     * All four resources use the operator's user locale; with a null session nothing is built and
     * us stays null.
     */
    HeaderItemCollector(UserSession us) {
        this.us = us;

        if (this.us != null) {
            buttonText = new PropertyResource(us.getOperator().getUserLocale(), "ButtonText");
            staticText = new PropertyResource(this.us.getOperator().getUserLocale(), "StaticText");
            networkMessagesText = new PropertyResource(this.us.getOperator().getUserLocale(), "network-messages");
            messageLangResources = new PropertyResource(this.us.getOperator().getUserLocale(), "MessageLanguageResource");
        }
    }

    /**
     * Finds the equipment the node is at or under, falling back to its device. Equipment wins when
     * both exist because findMyEquipment is tried first. If both lookups throw
     * CoreNotFoundException, a single CJException is thrown instead, so callers handle one
     * exception type.
     */
    static CoreNode getEquipmentOrDevice(CoreNode locationNode) throws CJException {
        try {
            locationNode = locationNode.findMyEquipment();

            if (trace.verbose) {
                trace.info("locationNode is at or under an equipment " + locationNode.getPath());
            }
        } catch (CoreNotFoundException ex) {
            try {
                locationNode = locationNode.findMyDevice();

                if (trace.verbose) {
                    trace.info("locationNode is at or under a device " + locationNode.getPath());
                }
            } catch (CoreNotFoundException ex2) {
                throw new CJException("Cannot create HeaderItemCollector: headerItem is not an equipment or a device");
            }
        }
        return locationNode;
    }

    abstract boolean process();

    abstract FollowUpAction processButtonAction(CommonHeaderButton.Type type);

    abstract void initializeCollector(Map<String, String> options);

    abstract void resetTasks();

    /**
     * Only clears the validity flag; the info containers keep their items.
     */
    void close() {
        setIsValid(false);
    }

    void setIsValid(boolean valid) {
        isValid = valid;
    }

    boolean getIsValid() {
        return isValid;
    }

    /**
     * Builds a new list on each call, polled items first and then one-time items, so adding to or
     * removing from the result leaves the containers' own lists as they were.
     */
    List<CommonHeaderInfo> getInfo() {
        List<CommonHeaderInfo> newInfoItems = new ArrayList<CommonHeaderInfo>();

        newInfoItems.addAll(polledInfoItems.getInfo());
        newInfoItems.addAll(oneTimeInfoItems.getInfo());
        return newInfoItems;
    }

    /**
     * The key read for the page type is spelled pagetype. Both keys are read before
     * initializeCollector runs, so the subclass already sees them; a missing key yields null,
     * which the setters ignore, keeping any earlier value.
     */
    void setOptions(Map<String, String> options) {
        setButtonColor(options.get("buttonColor"));
        setPageType(options.get("pagetype"));
        initializeCollector(options);
    }

    /**
     * Clears both containers first, so the new polled message replaces any polled or one-time
     * message held before.
     */
    void loadPolledMessage(String message) {
        clearAllInfoContainers();
        polledInfoItems.addInfo(message);
    }

    /**
     * Same clearing as loadPolledMessage, but the message goes to the one-time container.
     */
    void loadOneTimeMessage(String message) {
        clearAllInfoContainers();
        oneTimeInfoItems.addInfo(message);
    }

    void clearAllInfoContainers() {
        oneTimeInfoItems.clearInfo();
        polledInfoItems.clearInfo();
    }

    /**
     * Null leaves the current color unchanged, so an options map without the key does not reset
     * it.
     */
    void setButtonColor(String buttonColor) {
        if (buttonColor != null) {
            this.buttonColor = buttonColor;
            if (trace.verbose)
                trace.info("setting buttonColor = " + this.buttonColor);
        }
    }

    /**
     * Null is ignored here too, keeping the previous page type.
     */
    void setPageType(String pageType) {
        if (pageType != null) {
            this.pageType = pageType;
            if (trace.verbose)
                trace.info("setting pageType = " + this.pageType);
        }
    }

    /**
     * Matches the text true in any case: "TRUE" gives true, "yes" or "" gives false, and null
     * keeps the current value.
     */
    void setSkipParmMismatch(String skipParmMismatch) {
        if (skipParmMismatch != null) {
            this.skipParmMismatch = skipParmMismatch.equalsIgnoreCase("true");
            if (trace.verbose)
                trace.info("setting skipParmMismatch = " + this.skipParmMismatch);
        }
    }

    /**
     * Shorthand for the overload below with no warning text.
     */
    public CommonHeaderButton createButton(CommonHeaderButton.Type type, boolean disableOnAction) {
        return createButton(type, null, disableOnAction);
    }

    /**
     * The label is the ButtonText lookup of the type's text key. With disableOnAction true the
     * button's disable list holds only its own type; with false the constructor without a list is
     * used.
     */
    public CommonHeaderButton createButton(CommonHeaderButton.Type type, String warning, boolean disableOnAction) {
        if (disableOnAction) {
            return new CommonHeaderButton(type, buttonText.lookup(type.getText()), warning, Arrays.asList(type));
        }else {
            return new CommonHeaderButton(type, buttonText.lookup(type.getText()), warning);
        }
    }

    /**
     * No warning; the caller's list of types becomes the disable list.
     */
    public CommonHeaderButton createButton(CommonHeaderButton.Type type, List<CommonHeaderButton.Type> disableOnAction) {
        return new CommonHeaderButton(type, buttonText.lookup(type.getText()), null, disableOnAction);
    }

    public CommonHeaderButton createButton(CommonHeaderButton.Type type, String warning, List<CommonHeaderButton.Type> disableOnAction) {
        return new CommonHeaderButton(type, buttonText.lookup(type.getText()), warning, disableOnAction);
    }

    /**
     * Writes a catalog of localized texts for the session's locale to standard output, each
     * message filled with bracketed arguments such as <details> where runtime values would go.
     * Sections come in this order: discovery header messages, status column texts, info popup
     * texts, error popup texts, then CCN discovery texts.
     */
    public static void printAllMessages(UserSession us) {
        System.out.println("");
        System.out.println("Messages that show up in header of pages for equipment or devices");
        // The header section comes from the discovery collector built for the same session.
        new DiscoveryHeaderItemCollector(us).printMessages();

        PropertyResource networkMessagesText = new PropertyResource(us.getOperator().getUserLocale(), "network-messages");
        PropertyResource staticText = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");


        System.out.println("");
        System.out.println("Messages that show up in the Download / Actions table as text and hover text on the status column");
        // One line per state: short text, a dash, then detail text; BUSY is skipped.
        for (UIState state : UIState.values()) {
            if (state != UIState.BUSY) {
                System.out.println(networkMessagesText.lookup("controller_status_short_" + state.getKey()) + " - " + networkMessagesText.lookup("controller_status_detail_" + state.getKey()));
            }
        }

        System.out.println("");
        System.out.println("Informational messages that show up in the popup when the little \"i\" button is clicked on the Download / Actions page.");
        // Device argument passed to the log messages below.
        String device = "<Display Path> (<net>:<id>)";
        for (UIState state : UIState.values()) {
            // Only states whose isVerbose is false get a log line; the branches pick the argument
            // list each message key expects.
            if (!state.isVerbose()) {
                if (state == UIState.DOWNLOAD_FAILED) {
                    // The task argument is the localized name of the MEMORY_BBMD task set, looked
                    // up under the TaskSet_ prefix.
                    String taskString = networkMessagesText.lookup("TaskSet_" + TaskSet.MEMORY_BBMD);
                    System.out.println(networkMessagesText.lookup("controller_status_log_" + state.getKey(), new String[]{device, taskString, "<details>"}));
                } else if (state == UIState.MISSING_FILES) {
                    System.out.println(networkMessagesText.lookup("controller_status_log_" + state.getKey(), new String[]{device, "<files>"}));
                } else if (state == UIState.ERROR) {
                    // Here the task set's toString is passed directly, and a second line prints
                    // the network conflicts message with the same device.
                    System.out.println(networkMessagesText.lookup("controller_status_log_" + state.getKey(), new String[]{device, TaskSet.MEMORY_BBMD.toString(), "<details>"}));
                    System.out.println(networkMessagesText.lookup("controller_status_log_network_conflicts", new String[]{device, "<details>"}));
                } else {
                    // Single-argument form with only the device.
                    System.out.println(networkMessagesText.lookup("controller_status_log_" + state.getKey(), device));
                }
            }
        }

        System.out.println("");
        System.out.println("Error messages that show up in the popup when the little \"i\" button is clicked on the  Download / Actions page.");
        // Each of these error messages takes the device and a details argument; the last three
        // take no arguments.
        System.out.println(networkMessagesText.lookup("Discovery_Parameter_Upload_Failed", new String[]{device, "<detailed>"}));
        System.out.println(networkMessagesText.lookup("Discovery_Download_Failed", new String[]{device, "<detailed>"}));
        System.out.println(networkMessagesText.lookup("Discovery_Device_Creation_Failed", new String[]{device, "<details in english>"}));
        System.out.println(networkMessagesText.lookup("Failed_To_Assign_View", new String[]{device, "<details in english>"}));
        System.out.println(networkMessagesText.lookup("Discovery_Upload_System_Limit_Reached", new String[]{device, "<details in english>"}));
        System.out.println(networkMessagesText.lookup("Discovery_Upload_Device_Limit_Reached", new String[]{device, "<details in english>"}));
        System.out.println(networkMessagesText.lookup("Discovery_Upload_Equipment_Limit_Reached", new String[]{device, "<details in english>"}));
        System.out.println(networkMessagesText.lookup("Discovery_Upload_Failed", new String[]{device, "<details in english>"}));
        System.out.println(networkMessagesText.lookup("Discovery_Scan_Failed", new String[]{device, "<details in english>"}));
        System.out.println(networkMessagesText.lookup("Discovery_Router_is_not_on_ip_network"));
        System.out.println(networkMessagesText.lookup("Discovery_Router_has_wrong_vendor_id"));
        System.out.println(networkMessagesText.lookup("Discovered_Device_ID_is_not_configured"));

        System.out.println("");
        System.out.println("******************* CCN DISCOVERY *******************");
        System.out.println("");
        System.out.println("CCN discovery has its own set of text and hover text that shows up in the table");
        // Status text and hover text pairs; rows shown as a check mark or left blank print <check>
        // or <blank> instead of a text lookup.
        System.out.println(staticText.lookup("No_Communications") + " - " + staticText.lookup("No_Comm_Hover"));
        System.out.println(staticText.lookup("Model_Mismatch") + " - " + staticText.lookup("Mismatch_Hover"));
        System.out.println("<check> - " + staticText.lookup("Existing_Hover"));
        System.out.println("<blank> - " + staticText.lookup("Unknown_Hover"));
        System.out.println(staticText.lookup("New_Equipment") + " - " + staticText.lookup("New_Hover"));
        System.out.println(staticText.lookup("New_Version_Applied") + " - " + staticText.lookup("Eq_Def_Mismatch_Hover"));
        System.out.println(staticText.lookup("Classification_Mismatch") + " - " + staticText.lookup("Classification_Mismatch_Hover"));
        System.out.println(staticText.lookup("Rescan_Required") + " - " + staticText.lookup("Rescan_Required_Hover"));
        System.out.println(staticText.lookup("Downloading_in_progress") + " - " + staticText.lookup("Downloading_changes"));
        System.out.println(staticText.lookup("Download_Failed") + " - " + "<details in english>");

        System.out.println("");
        System.out.println("CCN discovery also has messages that appear while discovering");
        // Progress messages take X or bracketed names as arguments; those with two or three values
        // pass an array.
        System.out.println(staticText.lookup("Stop_Scan_Message", "X"));
        System.out.println(staticText.lookup("Device_Discovery_Message", "<equipment name>"));
        System.out.println(staticText.lookup("Device_Not_Discoverd_Message"));
        System.out.println(staticText.lookup("Failed_to_complete_device_scan"));
        System.out.println(staticText.lookup("point_limit_exceeded"));
        System.out.println(staticText.lookup("found_num_equipment", "X"));
        System.out.println(staticText.lookup("Attempting_Message", "<dev addr>"));
        System.out.println(staticText.lookup("Discovery_Terminated_Abnormally_Message", "X"));
        System.out.println(staticText.lookup("System_Device_Limit_Reached", new Object[]{"<address>", "<limit>"}));
        System.out.println(staticText.lookup("Integrator_Device_Limit_Reached", new Object[]{"<address>", "<limit>"}));
        System.out.println(staticText.lookup("Integrator_Equipment_Limit_Reached", new Object[]{"<address>", "<limit>"}));
        System.out.println(staticText.lookup("Skipped_Device_At", "<address>"));
        System.out.println(staticText.lookup("Starting_Table_Discovery", "<address>"));
        System.out.println(staticText.lookup("Discovered_Table_Message", new Object[]{"<table>", "<address>"}));
        System.out.println(staticText.lookup("Failed_Table_Discovery", new Object[]{"<address>", "<details>"}));
        System.out.println(staticText.lookup("Completed_Table_Discovery", "<address>"));
        System.out.println(staticText.lookup("Discovery_Change_Failure"));
        System.out.println(staticText.lookup("Discovery_Initialization_Failure"));
        System.out.println(staticText.lookup("Skip_Bus_Request", "<bus>"));
        System.out.println(staticText.lookup("Skip_Element_Request", new Object[]{"<element>", "<bus>"}));
        System.out.println(staticText.lookup("changed_control_program", new String[]{"<address>", "<oldeq>", "<neweq>"}));
        System.out.println(staticText.lookup("No_Devices_Found_In_System"));
        System.out.println(staticText.lookup("Bad_Comm_State_Message_Not_Avail"));
        System.out.println(staticText.lookup("Bad_Comm_State_Message_Connecting"));
        System.out.println(staticText.lookup("Connection_Available"));
        System.out.println(staticText.lookup("Bad_Comm_State_Message_In_Use_Downloading"));
        System.out.println(staticText.lookup("Bad_Comm_State_Message_Not_Avail"));
        System.out.println(staticText.lookup("Initializing_System_Components"));


    }

    // Prints each info message followed by the texts of its buttons.
    protected void dumpResults(InfoItemsContainer infoItems) {

        // The button part uses each type's raw text key, not the localized ButtonText label.
        // Example: message Offline with buttons of keys A and B prints "Offline -  [A] [B]",
        // because the dash separator and each bracket add their own spaces. A message with no
        // buttons prints alone.
        List<CommonHeaderInfo> allInfo = infoItems.getInfo();
        for (CommonHeaderInfo info : allInfo) {
            String dump = info.getMessage();
            if (info.getButtons().size() > 0) {
                dump = dump + " - ";
            }
            for (CommonHeaderButton button : info.getButtons()) {
                dump = dump + " [" + button.getType().getText() + "]";
            }
            System.out.println(dump);
        }


    }
}
