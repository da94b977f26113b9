/*
 * Builds a modal about box with the logo, title and build version on top, a tabbed pane below, and
 * an OK button that closes it. Subclasses supply the title and logo. The Java and licence tabs
 * come from CJAboutHelper, and the caller's extra tabs follow them in array order.
 */
package com.callazo.green.common;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

/**
 * The about box of a program: its logo and title, the product version, and tabs on the JVM, the
 * licence and whatever the program adds.
 */
public abstract class CJAboutDialog {
    /**
     * A tab of the about box.
     */
    public static class Tab {
        private final String title;
        private final JComponent component;

        public Tab(String title, JComponent component) {
            this.title = title;
            this.component = component;
        }

        public String getTitle() {
            return title;
        }

        public JComponent getComponent() {
            return component;
        }
    }

    private final Frame parent;
    /**
     * These tabs are added after the Java and License tabs; the array must not be null, since
     * showDialog loops over it.
     */
    private final Tab[] extraTabs;

    public CJAboutDialog(Frame parent, Tab[] extraTabs) {
        this.parent = parent;
        this.extraTabs = extraTabs;
    }

    protected abstract String getTitleString();

    protected abstract CJLogo getLogoId();

    /** Shows the about box until the user closes it. */
    public void showDialog() {
        // The dialog is modal on the parent, so setVisible at the end blocks until the OK button
        // disposes the dialog.
        final JDialog dialog = new JDialog(parent, getTitleString(), true);
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel(getLogoId().getImageIcon()), BorderLayout.NORTH);
        top.add(new JLabel(getTitleString() + " " + CJProduct.getBuildVersion()), BorderLayout.SOUTH);

        JTabbedPane tabs = new JTabbedPane();
        CJAboutHelper.JvmInfo jvmInfo = new CJAboutHelper.JvmInfo();
        tabs.addTab("Java", text(jvmInfo.getJvmInfoText()));
        CJAboutHelper.LicenseInfo licenseInfo = new CJAboutHelper.LicenseInfo();
        // Joins the owner line (or the unverified notice) and the version line with a line break.
        tabs.addTab("License", text(licenseInfo.getOwnerText() + "\n" + licenseInfo.getVersionAndDescText()));
        for (Tab tab : extraTabs)
            tabs.addTab(tab.getTitle(), tab.getComponent());

        JButton close = new JButton("OK");
        close.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(top, BorderLayout.NORTH);
        content.add(tabs, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // The size is set before setLocationRelativeTo so the dialog is centred at its final size.
        dialog.setSize(480, 400);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Wraps the text in a read-only area inside a scroll pane, so long JVM or licence text scrolls
     * instead of stretching the dialog.
     */
    private static JComponent text(String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        return new JScrollPane(area);
    }
}
