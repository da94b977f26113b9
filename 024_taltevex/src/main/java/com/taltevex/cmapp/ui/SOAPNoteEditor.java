/*
 * Provides a notes text area with keyboard jumps between fill-in blanks, plus an optional
 * checklist below it whose checked items can be appended to the notes. The constructor binds the
 * UIUtils forward and backward focus keys in the text area to actions that select the next or
 * previous blank, where a blank is a run of underscores or an angle-bracketed word such as <name>.
 * The checklist panel is shown only while a non-null model is set through setCheckboxModel, and
 * outside design time it starts hidden. Add to Notes walks the model in order, writes header
 * titles and checked items into the text, clears the checks and selects the first blank.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.ui.CheckboxListWidget;
import com.taltevex.clientmanager.ui.UIUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.Timer;

public class SOAPNoteEditor
        extends JPanel {

    public SOAPNoteEditor() {

        _initGUI();
        // The red hint stays hidden until Add to Notes is first pressed.
        _wBlankNotice.setVisible(false);

        UIUtils.unbindTab(_wNotes);

        InputMap inputMap = _wNotes.getInputMap();
        ActionMap actionMap = _wNotes.getActionMap();

        // The focus keys are mapped to named actions in the text area's own input map, so pressing
        // them runs the blank-navigation actions registered below.
        inputMap.put(UIUtils.FOCUS_FORWARD_KEY, "nextPlaceholder");
        inputMap.put(UIUtils.FOCUS_BACKWARD_KEY, "prevPlaceholder");

        actionMap.put("nextPlaceholder", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                _nextPlaceholder();
            }
        });
        actionMap.put("prevPlaceholder", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                _prevPlaceholder();
            }
        });

        // Beans.isDesignTime is true inside a GUI builder, where the bottom panel is left in
        // place; at run time it is removed and resize weight 1 gives the notes the full height
        // until a model is set.
        if (!java.beans.Beans.isDesignTime()) {
            _wSplitPane.setRightComponent(null);
            _wSplitPane.setResizeWeight(1);
        }

    }

    public void setInstructions(String instr) {
        _wInstructions.setText(instr);
    }
    public String getInstructions() {
        return _wInstructions.getText();
    }

    public void setText(String notes) {
        _wNotes.setText(notes);
        // Resetting the caret to 0 shows the start of the text and makes a later forward blank
        // search begin at the top.
        _wNotes.setCaretPosition(0);
    }
    public String getText() {
        return _wNotes.getText();
    }

    /**
     * A non-null model re-attaches the checklist panel and splits 50/50, a null model hides it
     * again except at design time. revalidate is called before setDividerLocation because a
     * proportional divider location is computed from the split pane's current size.
     */
    public void setCheckboxModel(ListModel model) {
        _wCheckboxes.setModel(model);

        if (model != null) {
            _wSplitPane.setRightComponent(_wBottomPanel);
            _wSplitPane.setResizeWeight(0.5);
            revalidate();
            _wSplitPane.setDividerLocation(0.5);
        }
        else if (!java.beans.Beans.isDesignTime()) {
            _wSplitPane.setRightComponent(null);
            _wSplitPane.setResizeWeight(1.0);
            revalidate();
            _wSplitPane.setDividerLocation(1.0);
        }
    }
    public ListModel getCheckboxModel() {
        return _wCheckboxes.getModel();
    }

    public List getSelectedCheckboxes() {
        return _wCheckboxes.getCheckedItems();
    }

    /**
     * Checked items are expected in model order: the scan below only moves to the next checked
     * item once the current one is matched, so an out-of-order item would stop later matches.
     * Example: model [header Pain, Mild, Severe, header Plan, Rest], checked [Severe, Rest], notes
     * "Hi" gives "Hi\n\nPain\n - Severe\n\nPlan\n - Rest\n".
     */
    private void _addCheckboxesToNotes() {
        String notes = getText();
        ListModel items = _wCheckboxes.getModel();
        List checkedItems = _wCheckboxes.getCheckedItems();

        Iterator iter = checkedItems.iterator();
        CheckboxListWidget.Header header = null;
        Object selItem = null;

        // With nothing checked, the notes, checks and caret are left unchanged.
        if (! iter.hasNext()) return;

        // Add a newline at the end of the existing notes, if need-be
        if (!notes.equals("") && !notes.endsWith("\n")) {
            notes += "\n";
        }

        selItem = iter.next();

        for (int i = 0; i < items.getSize(); i++) {
            Object testItem = items.getElementAt(i);

            // A header is remembered and written, after a blank line, only before the first
            // checked item beneath it; a header with no checked items is replaced by the next one
            // and never printed.
            if (testItem instanceof CheckboxListWidget.Header) {
                header = (CheckboxListWidget.Header)testItem;
            }
            else if (testItem.equals(selItem)) {
                String text = testItem.toString();

                if (header != null) {
                    notes += "\n";
                    notes += header.title() + "\n";
                    header = null;
                }

                // Single-line items get a " - " bullet, while multi-line items go in as they are;
                // either way a trailing newline is ensured.
                notes += (text.indexOf('\n') == -1) ? " - " : "";
                notes += text;
                notes += text.endsWith("\n") ? "" : "\n";

                // The scan ends once the last checked item has been written.
                if (! iter.hasNext()) break;
                selItem = iter.next();
            }
        }

        setText(notes);
        _clearCheckboxes();

        // The caret is moved to 0 before searching so that the first blank anywhere in the text,
        // not one after the old caret, gets selected.
        _wNotes.requestFocus();
        _wNotes.setCaretPosition(0);
        _nextPlaceholder();
    }

    private void _clearCheckboxes() {
        _wCheckboxes.setCheckedItems(new HashSet());
    }

    /**
     * The hint appears at most once per editor; a non-repeating 10000 ms timer hides it ten
     * seconds later.
     */
    private void _showBlankNotice() {
        if (!_blankNoticeShown) {
            Timer blankTimer = new Timer(10000, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    _wBlankNotice.setVisible(false);
                }
            });

            _wBlankNotice.setVisible(true);
            _blankNoticeShown = true;
            blankTimer.setRepeats(false);
            blankTimer.start();
        }
    }

    /**
     * Scans forward from the caret. An underscore run is selected whole. For '<' followed by a
     * letter or digit, the scan runs to the next '>' and the blank, including the '>', is selected
     * if the character before '>' is a letter or digit. For example, "a <name> b" with the caret
     * at 0 selects positions 2 to 8.
     */
    private void _nextPlaceholder() {
        char [] text = _wNotes.getText().toCharArray();
        int i = _wNotes.getCaretPosition();
        int start = -1;
        int end = -1;

        while (i < text.length) {
            if (text[i] == '_') {
                int j = i;
                start = i;
                while (j < text.length && text[j] == '_') {
                    j++;
                }
                end = j;
                break;
            }
            else if (text[i]== '<' && (i + 1) < text.length) {
                start = i;
                if (Character.isLetterOrDigit(text[i + 1])) {
                    int j = i + 1;
                    while (j < text.length && text[j] != '>') {
                        j++;
                    }
                    if (Character.isLetterOrDigit(text[j-1])) {
                        end = j +1;
                        break;
                    }
                }
            }
            i++;
        }

        // Selecting from start to end leaves the caret at the blank's end, so the next forward
        // search begins after it.
        if (start >= 0 && end >= 0) {
            _wNotes.setCaretPosition(start);
            _wNotes.setSelectionStart(start);
            _wNotes.setSelectionEnd(end);
        } else if (_wNotes.getCaretPosition() != 0) {
            _wNotes.setCaretPosition(0);
            _nextPlaceholder();
        }
    }

    private void _prevPlaceholder() {
        char [] text = _wNotes.getText().toCharArray();
        // Starting one before the selection start skips the currently selected blank.
        int i = _wNotes.getSelectionStart() - 1;
        int start = -1;
        int end = -1;

        while (i >= 0) {
            // An underscore run is found from its last character and widened leftward to its
            // first.
            if (text[i] == '_') {
                int j = i;
                end = i + 1;
                while (j >= 0 && text[j] == '_') {
                    j--;
                }
                start = j + 1;
                break;
            }
            else if (text[i] == '>' && i >= 1) {
                end = i + 1;
                if (Character.isLetterOrDigit(text[i - 1])) {
                    int j = i - 1;
                    while (j >= 0 && text[j] != '<') {
                        j--;
                    }
                    if (j >= 0 && Character.isLetterOrDigit(text[j+1])) {
                        start = j;
                        break;
                    }
                }
            }
            i--;
        }

        if (start >=0 && end >= 0) {
            _wNotes.setCaretPosition(start);
            _wNotes.setSelectionStart(start);
            _wNotes.setSelectionEnd(end);
        } else if (_wNotes.getCaretPosition() < text.length) {
            _wNotes.setCaretPosition(text.length);
            _wNotes.setSelectionStart(text.length);

            _prevPlaceholder();
        }
    }

    /**
     * Once set, this stays true for the life of the editor, so the hint is never shown again.
     */
    private boolean      _blankNoticeShown = false;

    /**
     * The layout has the instructions in row 0, the hidden hint in row 1 and the split pane in row
     * 2, with the notes on top and, below, the checklist with its Clear and Add to Notes buttons.
     */
    private void _initGUI() {

        this.setLayout(new java.awt.GridBagLayout());

        _wInstructions = new JLabel();
        _wInstructions.setFont(new java.awt.Font("Sans", java.awt.Font.PLAIN, 11));
        // This placeholder text remains until setInstructions is called.
        _wInstructions.setText("New JLabel");
        GridBagConstraints instructionsConstraints = new GridBagConstraints();
        instructionsConstraints.fill = java.awt.GridBagConstraints.BOTH;
        instructionsConstraints.weightx = 1.0;
        instructionsConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        instructionsConstraints.gridy = 0;
        instructionsConstraints.gridx = 0;
        this.add(_wInstructions, instructionsConstraints);

        _wBlankNotice = new JLabel();
        _wBlankNotice.setForeground(Color.red);
        _wBlankNotice.setFont(new Font("Sans", Font.BOLD, 11));
        _wBlankNotice.setText("Use Tab to move between <blanks>.");
        GridBagConstraints blankNoticeConstraints = new GridBagConstraints();
        blankNoticeConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        blankNoticeConstraints.anchor = java.awt.GridBagConstraints.WEST;
        blankNoticeConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        blankNoticeConstraints.gridy = 1;
        blankNoticeConstraints.gridx = 0;
        this.add(_wBlankNotice, blankNoticeConstraints);

        _wSplitPane = new JSplitPane();
        _wSplitPane.setResizeWeight(0.5);
        _wSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        GridBagConstraints splitPaneConstraints = new GridBagConstraints();
        splitPaneConstraints.fill = GridBagConstraints.BOTH;
        splitPaneConstraints.weighty = 1.0;
        splitPaneConstraints.weightx = 1.0;
        splitPaneConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        splitPaneConstraints.gridy = 2;
        splitPaneConstraints.gridx = 0;
        this.add(_wSplitPane, splitPaneConstraints);

        JScrollPane scrollPane = new JScrollPane();
        _wSplitPane.setLeftComponent(scrollPane);

        _wNotes = new JTextArea();
        _wNotes.setLineWrap(true);
        _wNotes.setWrapStyleWord(true);
        scrollPane.setViewportView(_wNotes);

        _wBottomPanel = new JPanel();
        _wSplitPane.setRightComponent(_wBottomPanel);
        _wBottomPanel.setLayout(new GridBagLayout());

        JScrollPane scrollPane_1 = new JScrollPane();
        GridBagConstraints checkboxScrollConstraints = new GridBagConstraints();
        checkboxScrollConstraints.gridwidth = 2;
        checkboxScrollConstraints.fill = GridBagConstraints.BOTH;
        checkboxScrollConstraints.weighty = 1;
        checkboxScrollConstraints.weightx = 1;
        checkboxScrollConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        checkboxScrollConstraints.gridy = 0;
        checkboxScrollConstraints.gridx = 0;
        _wBottomPanel.add(scrollPane_1, checkboxScrollConstraints);
        _wCheckboxes = new CheckboxListWidget();
        scrollPane_1.setViewportView(_wCheckboxes);

        JButton clearButton = new JButton();
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _clearCheckboxes();
            }
        });
        clearButton.setText("Clear");
        GridBagConstraints clearConstraints = new GridBagConstraints();
        // Clear takes all extra width and is anchored east, which pushes both buttons to the right
        // edge.
        clearConstraints.anchor = GridBagConstraints.EAST;
        clearConstraints.weightx = 1;
        clearConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        clearConstraints.gridy = 1;
        clearConstraints.gridx = 0;
        _wBottomPanel.add(clearButton, clearConstraints);

        JButton addToNotesButton = new JButton();
        addToNotesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _addCheckboxesToNotes();
                // The hint is shown even when nothing was checked and the notes were left
                // unchanged.
                _showBlankNotice();
            }
        });
        addToNotesButton.setText("Add to Notes");
        GridBagConstraints addToNotesConstraints = new GridBagConstraints();
        addToNotesConstraints.gridy = 1;
        addToNotesConstraints.gridx = 1;
        addToNotesConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        _wBottomPanel.add(addToNotesButton, addToNotesConstraints);

    }

    private CheckboxListWidget _wCheckboxes;
    private JSplitPane _wSplitPane;
    private JLabel _wInstructions;
    private JTextArea _wNotes;
    private JPanel _wBottomPanel;
    private JLabel _wBlankNotice;
}
