package com.callazo.green.common.foundation;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;

/**
 * Shows the pages of an HTML help: a page is named by its address under the help's prefix address
 * (a folder or site), with ".html" added.
 */
public class HTMLViewer {
    private final String prefixAddress;

    /**
     * @param prefixAddress the address the help's pages lie under, ending in "/"
     */
    public HTMLViewer(String prefixAddress) {
        this.prefixAddress = prefixAddress;
    }

    /**
     * Shows the page over the parent window; a page that can't be read is told as such.
     */
    public void displayPageUnderPrefixAddress(String page, Window parent) {
        String address = prefixAddress + page + ".html";
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        try {
            pane.setPage(new URL(address));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, "No help page at " + address, "Help", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JDialog dialog = new JDialog(parent, page, Dialog.ModalityType.MODELESS);
        dialog.getContentPane().add(new JScrollPane(pane));
        dialog.setSize(600, 500);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }
}
