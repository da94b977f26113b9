/*
 * Holds the data for one common header button: its type, its display text, an optional warning and
 * the types of buttons to disable when it is pressed. CommonHeaderInfo reads these getters to
 * write the button as JSON.
 */
package com.callazo.green.web.commonheader;

import java.util.Collections;
import java.util.List;

/**
 * This class represents a button to be created in the common header
 * button panel.
 */
public class CommonHeaderButton {
    String text;
    /**
     * Stays null unless a warning is passed, and CommonHeaderInfo leaves the warning key out when
     * it is null.
     */
    String warning;
    Type type;
    List<Type> disableOnAction;

    /**
     * Each constant pairs a key with a text. Several constants share the same text, for example
     * the four download types, so only the key tells them apart in the JSON output and in disable
     * lists.
     */
    public enum Type {
        DOWNLOAD("ch_Download", "Download"),
        DOWNLOAD_SCHED("ch_Download_Sched", "Download"),
        DOWNLOAD_PARAMETERS("ch_Download_Parm", "Download"),
        DOWNLOAD_ALL("ch_Download_All", "Download"),
        UPLOAD("ch_Upload", "Upload"),
        UPLOAD_PARAMETERS("ch_Upload_Parm", "Upload"),
        DETAILS("ch_Details", "Details"),
        DETAILS_PARAMETERS("ch_Details_Parm", "Details"),
        DETAILS_ERROR("ch_Details_Error", "Details"),
        DETAILS_FAILURE("ch_Details_Fail", "Details"),
        IMPORT("ch_Import", "Import"),
        IMPORT_PARAMETERS("ch_Import_Parm", "Import"),
        EXPORT("ch_Export", "Export"),
        EXPORT_SCHED("ch_Export_Sched", "Export"),
        EXPORT_PARAMETERS("ch_Export_Parm", "Export"),
        EXPORT_ALL("ch_Export_All", "Export"),
        RESOLVE("ch_Resolve", "Details"),
        CANCEL("ch_Cancel", "Cancel");

        private String key;
        private String text;

        Type(String key, String text) {
            this.key = key;
            this.text = text;
        }

        String getKey() {
            return key;
        }

        String getText() {
            return text;
        }
    }

    public CommonHeaderButton(Type type, String text) {
        this.type = type;
        this.text = text;
        this.disableOnAction = Collections.EMPTY_LIST;
    }
    
    public CommonHeaderButton(Type type, String text, String warning) {
        this.type = type;
        this.text = text;
        this.warning = warning;
        this.disableOnAction = Collections.EMPTY_LIST;
    }

    public CommonHeaderButton(Type type, String text, String warning,
                              List<Type> disableOnAction) {
        this.type = type;
        this.text = text;
        this.warning = warning;
        // A null list is replaced with an empty one. As a result, all three constructors leave
        // getDisableOnAction non-null, and callers can take its size without checking.
        if (disableOnAction == null) {
            disableOnAction = Collections.emptyList();
        }
        this.disableOnAction = disableOnAction;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getWarning() {
        return warning;
    }

    public List<Type> getDisableOnAction() {
        return disableOnAction;
    }
}
