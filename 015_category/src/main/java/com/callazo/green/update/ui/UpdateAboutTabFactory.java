/*
 * Builds the text of the about box's Updates tab. For each update type, in the enum's declared
 * order, it lists that type's applied updates oldest first, one line each, and shows the text in a
 * read-only, scrollable text area.
 */
package com.callazo.green.update.ui;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.entries.UpdateInfo;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.io.IOException;
import java.util.List;

/**
 * Makes the about box's tab of the updates applied to the product, the releases first.
 */
public class UpdateAboutTabFactory {
    /**
     * Private, so the class is only used through createTab.
     */
    private UpdateAboutTabFactory() {
    }

    public static CJAboutDialog.Tab createTab() {
        StringBuilder text = new StringBuilder();
        try {
            for (UpdateType type : UpdateType.values()) {
                // getUpdateInfo reads every record again on each pass of the loop. A record that
                // can't be read, or that names an unknown type, jumps to the catch, whose message
                // is appended after any lines already written.
                List<UpdateInfo> updates = UpdateManagerFactory.getSingletonInstance().getUpdateInfo().getSortedUpdateInfoOfType(type);
                // Each line is the type name, the file name and the applied text in brackets.
                for (UpdateInfo update : updates)
                    text.append(type).append(' ').append(update.getFileName()).append(" (").append(update.getDateApplied()).append(")\n");
            }
            // Reached with empty text only when no type had an update.
            if (text.length() == 0)
                text.append("No updates applied");
        } catch (IOException e) {
            text.append("The updates applied can't be read: ").append(e.getMessage());
        }
        JTextArea area = new JTextArea(text.toString());
        area.setEditable(false);
        return new CJAboutDialog.Tab("Updates", new JScrollPane(area));
    }
}
