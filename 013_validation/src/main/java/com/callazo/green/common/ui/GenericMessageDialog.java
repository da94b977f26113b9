package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JOptionPane;
import java.awt.Component;

/**
 * Tells the user something in a small dialog over a window, titled in the application's language.
 */
public class GenericMessageDialog {
    private GenericMessageDialog() {
    }

    public static void displayMessage(Component parent, LanguageInfo languageInfo, String message) {
        JOptionPane.showMessageDialog(parent, message, languageInfo.getText("message-title"), JOptionPane.INFORMATION_MESSAGE);
    }
}
