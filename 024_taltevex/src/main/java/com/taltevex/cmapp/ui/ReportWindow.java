/*
 * Wraps a report's own view in a panel that adds a title, a notes area with a print toggle, and
 * Create Report, OK and Cancel buttons, and serves as a savable window for CMWindow. The
 * constructor builds the widgets first, then asks the report for its view and embeds that view's
 * widget in the upper half of a vertical split. reloadData copies the report's title, notes and
 * print flag into the widgets and then delegates to the view. hasUnsavedData and save compare or
 * write those same fields back before delegating, and save then persists the whole session.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.model.Report;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.clientmanager.ui.ReportView;
import com.taltevex.clientmanager.ui.UIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class ReportWindow
        extends JPanel
        implements CMWindow.Savable {

    /**
     * _initGUI must run first because it creates the content panel that the view's widget is
     * embedded into; before it runs, content is still null.
     */
    public ReportWindow(Report report) {
        _initGUI();
        _report = report;
        _view = _report.createView();
        UIUtils.embedWidget(content, _view.getWidget());
    }

    @Override
    public JComponent getWidget() {
        return this;
    }

    @Override
    public String getTitle() {
        return _view.getTitle();
    }

    @Override
    public Dimension getInitialSize() {
        // The height is raised on the Dimension the view returns, leaving room for the title row,
        // notes pane and button row around the view; for example, a 600x400 view gives a 600x700
        // window.
        Dimension d = _view.getInitialSize();
        d.height += 300;
        return d;
    }

    @Override
    public void reloadData() {
        // The title is only shown in a label, not edited, so hasUnsavedData and save do not look
        // at it.
        title.setText(_report.getTitle());
        notes.setText(_report.getNotes());
        printNotes.setSelected(_report.getPrintNotes());
        _view.reloadData();
    }

    @Override
    public boolean hasUnsavedData() {
        // The window is dirty if the notes text or print flag differs from the report, or if the
        // view reports its own changes; for example, notes "abc" in the report and "abcd" in the
        // text area returns true without consulting the view.
        if (!_report.getNotes().equals(notes.getText())) return true;
        if (_report.getPrintNotes() != printNotes.isSelected()) return true;
        if (_view.hasUnsavedData()) return true;
        return false;
    }

    @Override
    public void save()
            throws SaveFailedException {
        // Widget state is written into the report and the view saves its part before the session
        // is written, so the session file gets every change at once.
        _report.setNotes(notes.getText());
        _report.setPrintNotes(printNotes.isSelected());
        _view.save();
        try {
            Session s = _report.getSession();
            s.save();
        } catch (IOException e) {
            ErrorMessages.showCouldntSaveSession(e);
            throw new SaveFailedException(e);
        }
    }

    /**
     * OK and Cancel differ only in the flag passed to CMWindow.close; any exception is logged
     * instead of escaping into the Swing event handler.
     */
    private void _ok() {
        try { CMWindow.close(this, true); }
        catch (Exception e) { CMLogger.logException(e); }
    }
    private void _cancel() {
        try { CMWindow.close(this, false); }
        catch (Exception e) { CMLogger.logException(e); }
    }

    /**
     * Saving first means the exporter sees the current notes and print flag.
     */
    private void _createReport() {
        try { save(); }
        catch (SaveFailedException ex) { CMLogger.logException(ex); }
        catch (Exception ex) { ErrorMessages.showCouldntSaveSession(ex); }

        // Export runs whether or not the save succeeded, writing into the client's storage
        // directory for the report's game.
        UIUtils.export(
            _report.createExporter(),
            _report.getClient().getStorageDir(_report.getGame()));
    }

    /**
     * Builds a four-column grid: row 0 holds the title, row 1 the separator, row 2 the split pane
     * that takes all extra space, and row 3 the buttons followed by a spacer.
     */
    private void _initGUI() {

        this.setLayout(new java.awt.GridBagLayout());
        // Making the panel a focus cycle root keeps Tab traversal among this panel's components.
        this.setFocusCycleRoot(true);

        title = new JLabel();
        title.setFont(new java.awt.Font("Sans", java.awt.Font.BOLD, 16));
        title.setText("Title");
        GridBagConstraints titleConstraints = new GridBagConstraints();
        titleConstraints.gridwidth = 4;
        titleConstraints.anchor = GridBagConstraints.LINE_START;
        titleConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        titleConstraints.gridy = 0;
        titleConstraints.gridx = 0;
        this.add(title, titleConstraints);

        JSeparator separator = new JSeparator();
        GridBagConstraints separatorConstraints = new GridBagConstraints();
        separatorConstraints.gridwidth = 4;
        separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
        separatorConstraints.weightx = 1;
        separatorConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        separatorConstraints.gridy = 1;
        separatorConstraints.gridx = 0;
        this.add(separator, separatorConstraints);

        JSplitPane splitPane = new JSplitPane();
        // With a resize weight of 0.65, the top (report view) gets 65% of any extra height and the
        // notes get 35%.
        splitPane.setResizeWeight(0.65);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        GridBagConstraints splitPaneConstraints = new GridBagConstraints();
        splitPaneConstraints.gridwidth = 4;
        splitPaneConstraints.fill = GridBagConstraints.BOTH;
        splitPaneConstraints.weighty = 1;
        splitPaneConstraints.weightx = 1;
        splitPaneConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        splitPaneConstraints.gridy = 2;
        splitPaneConstraints.gridx = 0;
        this.add(splitPane, splitPaneConstraints);

        content = new JPanel();
        // In a vertical split the "left" component is the top one; the constructor later embeds
        // the view's widget here.
        splitPane.setLeftComponent(content);
        content.setLayout(new GridBagLayout());

        JPanel notesPanel = new JPanel();
        splitPane.setRightComponent(notesPanel);
        notesPanel.setLayout(new GridBagLayout());

        JLabel notesLabel = new JLabel();
        // Together with setLabelFor below, the N mnemonic on the label moves focus to the notes
        // text area.
        notesLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        notesLabel.setText("Notes:");
        GridBagConstraints notesLabelConstraints = new GridBagConstraints();
        notesLabelConstraints.anchor = GridBagConstraints.WEST;
        notesLabelConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        notesLabelConstraints.gridy = 0;
        notesLabelConstraints.gridx = 0;
        notesPanel.add(notesLabel, notesLabelConstraints);

        printNotes = new JCheckBox();
        printNotes.setMnemonic(KeyEvent.VK_P);
        printNotes.setText("Print Notes");
        GridBagConstraints printNotesConstraints = new GridBagConstraints();
        printNotesConstraints.anchor = GridBagConstraints.EAST;
        printNotesConstraints.gridy = 0;
        printNotesConstraints.gridx = 1;
        printNotesConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        notesPanel.add(printNotes, printNotesConstraints);

        JScrollPane scrollPane = new JScrollPane();
        GridBagConstraints notesScrollConstraints = new GridBagConstraints();
        notesScrollConstraints.fill = GridBagConstraints.BOTH;
        notesScrollConstraints.gridwidth = 2;
        notesScrollConstraints.gridy = 1;
        notesScrollConstraints.gridx = 0;
        notesScrollConstraints.weighty = 1;
        notesScrollConstraints.weightx = 1;
        notesScrollConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        notesPanel.add(scrollPane, notesScrollConstraints);

        notes = new JTextArea();
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notesLabel.setLabelFor(notes);
        scrollPane.setViewportView(notes);

        JButton createReportButton = new JButton();
        createReportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _createReport();
            }
        });
        createReportButton.setMnemonic(KeyEvent.VK_R);
        createReportButton.setText("Create Report...");
        GridBagConstraints createReportConstraints = new GridBagConstraints();
        createReportConstraints.anchor = GridBagConstraints.WEST;
        // Columns 0 and 3 both have weightx 1, so extra width is divided between them, while OK
        // and Cancel in columns 1 and 2 keep their preferred width.
        createReportConstraints.weightx = 1;
        createReportConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        createReportConstraints.gridy = 3;
        createReportConstraints.gridx = 0;
        this.add(createReportButton, createReportConstraints);

        JButton okButton = new JButton();
        GridBagConstraints okConstraints = new GridBagConstraints();
        okConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        okConstraints.gridy = 3;
        okConstraints.gridx = 1;
        this.add(okButton, okConstraints);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _ok();
            }
        });
        okButton.setText("OK");

        JButton cancelButton = new JButton();
        GridBagConstraints cancelConstraints = new GridBagConstraints();
        cancelConstraints.gridy = 3;
        cancelConstraints.gridx = 2;
        cancelConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        this.add(cancelButton, cancelConstraints);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _cancel();
            }
        });
        cancelButton.setText("Cancel");

        // The empty spacer occupies column 3 only to take its share of the extra width.
        JPanel spacerPanel = new JPanel();
        spacerPanel.setLayout(new GridBagLayout());
        GridBagConstraints spacerConstraints = new GridBagConstraints();
        spacerConstraints.anchor = GridBagConstraints.EAST;
        spacerConstraints.weightx = 1;
        spacerConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        spacerConstraints.gridy = 3;
        spacerConstraints.gridx = 3;
        this.add(spacerPanel, spacerConstraints);
    }

    /**
     * Both are assigned once in the constructor and used by every Savable method.
     */
    private Report _report;
    private ReportView _view;

    private JCheckBox printNotes;
    private JPanel content;
    private JLabel title;
    private JTextArea notes;

}
