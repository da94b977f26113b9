package com.callazo.logicbuilder.userinterface.graphical;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The status bar at the foot of the window: tells the user what the last command did.
 */
public class StatusBarLord {
    private final JLabel message = new JLabel(" ");

    public StatusBarLord() {
        message.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    }

    public JComponent getComponent() {
        return message;
    }

    public void setMessage(String text) {
        message.setText(text == null || text.isEmpty() ? " " : text);
    }

    public String getMessage() {
        return message.getText();
    }
}
