/*
 * Shows a read-only text dialog whose contents are read line by line from a resource found through
 * the system class loader. Both constructors pass the owner and title to JDialog and then call the
 * same loader. The loader builds, sizes, centres and shows the dialog before returning. If reading
 * throws an IOException, it is logged and the dialog is never made visible; the OK button only
 * hides it.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ui.UIUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextResourceDialog
        extends JDialog {

    public TextResourceDialog(Dialog owner, String winTitle, String resourceName) {
        super(owner, winTitle);
        _init(resourceName);
    }

    public TextResourceDialog(Frame owner, String winTitle, String resourceName) {
        super(owner, winTitle);
        _init(resourceName);
    }

    private void _init(String resourceName) {

        BufferedReader r = null;
        StringBuffer sb = new StringBuffer();
        JTextArea textArea = new JTextArea();
        JButton okButton = new JButton("OK");
        Box box = Box.createVerticalBox();
        Box btnBox = Box.createHorizontalBox();

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                setVisible(false);
            }
        });

        try {
            // The resource name is resolved by the system class loader, not by this class's
            // loader.
            r = new BufferedReader(new InputStreamReader(
                ClassLoader.getSystemClassLoader().getResourceAsStream(
                    resourceName)));

            String line;
            while ((line = r.readLine()) != null) {
                // Every line is re-terminated with '\n', so CRLF endings become LF and any
                // non-empty text ends with a newline.
                sb.append(line).append('\n');
            }

            setSize(new Dimension(450, 450));

            UIUtils.centerWindow(this);

            textArea.setText(sb.toString());            
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
            textArea.setEditable(false);
            // Putting the caret at 0 makes the scroll pane open at the top of the text.
            textArea.getCaret().setDot(0);

            box.add(new JScrollPane(textArea));

            box.add(Box.createVerticalStrut(5));

            btnBox.add(Box.createHorizontalGlue());
            btnBox.add(okButton);
            btnBox.add(Box.createHorizontalGlue());

            box.add(btnBox);

            getContentPane().add(UIUtils.padLayout(box, 10));

            // As the default button, OK also responds to Enter.
            getRootPane().setDefaultButton(okButton);
            
            setVisible(true);

        }
        catch (IOException ex) {
            CMLogger.logException(ex);
        }
        finally {
            try {
                // The reader is closed whether or not reading succeeded, and any error while
                // closing is ignored.
                if (r != null) r.close();
            }
            catch (IOException ex) {
            }
        }
    }

}
