/*
 * Builds the HTML cell that shows a discovered device's state in the CCN discovery table. The
 * constructor turns the state into localized text, hover text, CSS classes and an icon once, and
 * generateHtml and generateProgressHtml wrap these in the same opening markup from prefix, the
 * second adding a percent and a bar.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;

import java.util.Locale;

/**
 * The cell of a discovered device's state in the CCN discovery table: an icon and the state's text
 * (StaticText), with the state's explanation as hover text.
 */
public class CcnDiscoveryStateHtml {
    /**
     * Kept so prefix can write the state's enum name into the cell's state attribute.
     */
    private final UICcnDiscoveryState state;
    private String text = "";
    private String hover = "";
    /**
     * Each case appends a second class after a space, e.g. NEW gives "stateText stateAction".
     */
    private String textStyle = "stateText";
    /**
     * Kept when a case sets no icon, so every cell still has an img element.
     */
    private String iconUrl = "/_common/lvl5/graphics/main/blank.gif";

    public CcnDiscoveryStateHtml(UICcnDiscoveryState state, Locale locale) {
        this.state = state;
        PropertyResource staticText = new PropertyResource(locale, "StaticText");
        // Cases that set no text or hover leave them "", e.g. EXISTING shows only the check icon,
        // and DOWNLOAD_REQUIRED and DOWNLOAD_FAILED get no hover.
        switch (state) {
            case NEW:
                text = staticText.lookup("New_Equipment");
                hover = staticText.lookup("New_Hover");
                textStyle += " stateAction";
                break;
            case EXISTING:
                iconUrl = "/_common/lvl5/graphics/icons/check.gif";
                hover = staticText.lookup("Existing_Hover");
                break;
            // NO_COMM falls through, so both states give the same cell.
            case NO_COMM:
            case UNPLUGGED:
                text = staticText.lookup("No_Communications");
                hover = staticText.lookup("No_Comm_Hover");
                textStyle += " stateError";
                iconUrl = "/_common/lvl5/graphics/icons/download/failure.png";
                break;
            case MISMATCH:
                text = staticText.lookup("Model_Mismatch");
                hover = staticText.lookup("Mismatch_Hover");
                textStyle += " stateResolve";
                break;
            case EQ_DEF_MISMATCH:
                text = staticText.lookup("New_Version_Applied");
                hover = staticText.lookup("Eq_Def_Mismatch_Hover");
                textStyle += " stateResolve";
                break;
            case TYPE_MISMATCH:
                text = staticText.lookup("Classification_Mismatch");
                hover = staticText.lookup("Classification_Mismatch_Hover");
                textStyle += " stateResolve";
                break;
            case RESCAN_REQUIRED:
                text = staticText.lookup("Rescan_Required");
                hover = staticText.lookup("Rescan_Required_Hover");
                textStyle += " stateResolve";
                break;
            case DOWNLOAD_REQUIRED:
                text = staticText.lookup("Download_Required");
                textStyle += " stateResolve";
                break;
            case DOWNLOADING:
                text = staticText.lookup("Downloading_in_progress");
                hover = staticText.lookup("Downloading_changes");
                textStyle += " stateActive";
                iconUrl = "/_common/lvl5/graphics/icons/download/download.png";
                break;
            case DOWNLOAD_FAILED:
                text = staticText.lookup("Download_Failed");
                textStyle += " stateError";
                iconUrl = "/_common/lvl5/graphics/icons/download/failure.png";
                break;
            // Any other state keeps empty text, the blank icon and the plain style, with only the
            // unknown hover.
            default:
                hover = staticText.lookup("Unknown_Hover");
        }
        // A lookup may give null; this keeps null out of the cell's text and title.
        if (text == null) text = "";
        if (hover == null) hover = "";
    }

    /** @param columnClass the class of the table's column the cell is in */
    public String generateHtml(String columnClass) {
        // Closes the span, nobr and div that prefix opens.
        return prefix(columnClass) + CJIO.html(text) + "</span></nobr></div>";
    }

    /** The cell with the percent done and a bar of that width. */
    public String generateProgressHtml(String columnClass, int percent) {
        // The percent is written as given, e.g. 40 gives "40% " before the text and a bar div
        // styled width:40%.
        return prefix(columnClass) + percent + "% " + CJIO.html(text) + "</span></nobr></div>"
                + "<div class=\"TableCtrl-State-bar\"><div class=\"TableCtrl-State-pct\" style=\"width:" + percent + "%;\"></div></div>";
    }

    /**
     * Opens the div (column class plus TableCtrl-State-text, hover as title, state name), the icon
     * and the styled span, leaving all three for the caller to close.
     */
    private String prefix(String columnClass) {
        return "<div class=\"" + columnClass + " TableCtrl-State-text\" title=\"" + CJIO.html(hover) + "\" state=\"" + state.name()
                + "\"><nobr><img class=\"stateImg\" src=\"" + iconUrl + "\"/><span class=\"" + textStyle + "\">";
    }
}
