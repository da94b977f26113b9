package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A find and replace dialog over items of any kind: the user gives the text to find (and the text
 * to put in its place), the interaction searches and hands back each match with its description,
 * and the user selects matches to show or replace. One dialog is shown again and again, each time
 * with a new interaction, which is told when the dialog closes.
 *
 * @param <T> the kind of match
 */
public class FindReplaceDialog<T> implements InternationalizationObserver {
    /**
     * What the dialog asks of its user's program.
     */
    public interface FindReplaceDialogInteraction<T> {
        /** Searches; each match comes back through foundAMatch, and the end through searchComplete. */
        void performSearch(String searchedForText, boolean caseSensitive, boolean matchWholeText);

        /**
         * Replaces the text in the matches given.
         * @return the items replaced
         */
        List performReplace(List replaceWhichObjects, String searchedForText, String replaceWithText, boolean caseSensitive);

        void resultsSelected(T foundObject);

        void resultsDoubleClicked(T foundObject);

        /** The dialog closed: the interaction is used no more. */
        void closed();

        void displayHelp(Window parent);
    }

    private final JDialog dialog;
    private final JTextField findText = new JTextField(24);
    private final JTextField replaceText = new JTextField(24);
    private final JCheckBox caseSensitive = new JCheckBox();
    private final JCheckBox matchWholeText = new JCheckBox();
    private final DefaultListModel<String> foundDescriptions = new DefaultListModel<String>();
    private final JList<String> foundList = new JList<String>(foundDescriptions);
    private final List<T> foundItems = new ArrayList<T>();
    private final JButton findButton = new JButton();
    private final JButton replaceButton = new JButton();
    private final JButton replaceAllButton = new JButton();
    private final JButton closeButton = new JButton();
    private final JButton helpButton = new JButton();
    private final JLabel findLabel = new JLabel();
    private final JLabel replaceLabel = new JLabel();
    private final JLabel statusLabel = new JLabel(" ");
    private final JPanel extraFindPanelHolder = new JPanel(new BorderLayout());
    private FindReplaceDialogInteraction<T> interaction;
    private LanguageInfo languageInfo;

    /**
     * @param modal              true for a dialog that holds the parent until it closes
     * @param matchWholeTextShown true to offer matching the whole text only
     * @param replaceShown       true to offer replacing (else the dialog only finds)
     * @param singleSelection    true to let the user select one match at a time
     * @param helpSource         the class whose help the dialog's title and texts belong to
     */
    public FindReplaceDialog(Frame parent, boolean modal, boolean matchWholeTextShown, boolean replaceShown, boolean singleSelection,
                             LanguageInfo languageInfo, Class<?> helpSource) {
        dialog = new JDialog(parent, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setName(helpSource.getSimpleName());
        findText.setName("find-text");
        replaceText.setName("replace-text");
        findButton.setName("find");
        replaceButton.setName("replace");
        replaceAllButton.setName("replace-all");
        closeButton.setName("close");
        foundList.setName("found");
        foundList.setSelectionMode(singleSelection ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(findLabel);
        fields.add(findText);
        if (replaceShown) {
            fields.add(replaceLabel);
            fields.add(replaceText);
        }
        JPanel options = new JPanel();
        options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
        options.add(caseSensitive);
        if (matchWholeTextShown)
            options.add(matchWholeText);
        options.add(extraFindPanelHolder);
        JPanel top = new JPanel(new BorderLayout());
        top.add(fields, BorderLayout.NORTH);
        top.add(options, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        buttons.add(findButton);
        if (replaceShown) {
            buttons.add(replaceButton);
            buttons.add(replaceAllButton);
        }
        buttons.add(Box.createVerticalStrut(12));
        buttons.add(closeButton);
        buttons.add(helpButton);

        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(top, BorderLayout.NORTH);
        content.add(new JScrollPane(foundList), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.EAST);
        JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT));
        status.add(statusLabel);
        content.add(status, BorderLayout.SOUTH);
        dialog.setContentPane(content);

        findButton.addActionListener(e -> find());
        replaceButton.addActionListener(e -> replace(selectedItems()));
        replaceAllButton.addActionListener(e -> replace(new ArrayList<T>(foundItems)));
        closeButton.addActionListener(e -> closeOrCancel());
        helpButton.addActionListener(e -> {
            if (interaction != null)
                interaction.displayHelp(dialog);
        });
        foundList.addListSelectionListener(e -> {
            int index = foundList.getSelectedIndex();
            if (!e.getValueIsAdjusting() && index >= 0 && interaction != null)
                interaction.resultsSelected(foundItems.get(index));
        });
        foundList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = foundList.locationToIndex(e.getPoint());
                if (e.getClickCount() == 2 && index >= 0 && interaction != null)
                    interaction.resultsDoubleClicked(foundItems.get(index));
            }
        });
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeOrCancel();
            }
        });
        languageInfoChanged(languageInfo);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }

    /** Puts the user's program's own search options under the dialog's. */
    public void setExtraFindPanel(JPanel panel) {
        extraFindPanelHolder.removeAll();
        extraFindPanelHolder.add(panel, BorderLayout.CENTER);
        dialog.pack();
    }

    /** Shows the dialog, empty, for a new interaction. */
    public void show(FindReplaceDialogInteraction<T> interaction) {
        this.interaction = interaction;
        clearResults();
        statusLabel.setText(" ");
        dialog.setVisible(true);
    }

    private void find() {
        if (interaction == null || findText.getText().isEmpty())
            return;
        clearResults();
        interaction.performSearch(findText.getText(), caseSensitive.isSelected(), matchWholeText.isSelected());
    }

    private void replace(List<T> items) {
        if (interaction == null || items.isEmpty())
            return;
        List replaced = interaction.performReplace(items, findText.getText(), replaceText.getText(), caseSensitive.isSelected());
        statusLabel.setText(languageInfo.getText("replaced-count", replaced.size()));
        // the replaced texts are found again, or no more
        find();
    }

    private List<T> selectedItems() {
        List<T> selected = new ArrayList<T>();
        for (int index : foundList.getSelectedIndices())
            selected.add(foundItems.get(index));
        return selected;
    }

    private void clearResults() {
        foundItems.clear();
        foundDescriptions.clear();
    }

    /**
     * A match of the search, shown by its description.
     * @param select true to select it (and so show it)
     */
    public void foundAMatch(T item, String description, boolean select) {
        foundItems.add(item);
        foundDescriptions.addElement(description);
        if (select)
            foundList.setSelectedIndex(foundItems.size() - 1);
    }

    public void searchComplete() {
        statusLabel.setText(languageInfo.getText("found-count", foundItems.size()));
    }

    public int getFoundItemCount() {
        return foundItems.size();
    }

    /** Where the dialog lies on the screen, so that what it shows isn't put under it. */
    public Rectangle getScreenBounds() {
        return dialog.isShowing() ? new Rectangle(dialog.getLocationOnScreen(), dialog.getSize()) : new Rectangle();
    }

    /** Closes the dialog, and tells the interaction, which is used no more. */
    public void closeOrCancel() {
        dialog.setVisible(false);
        FindReplaceDialogInteraction<T> closing = interaction;
        interaction = null;
        clearResults();
        if (closing != null)
            closing.closed();
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        dialog.setTitle(languageInfo.getText("find-replace-title"));
        findLabel.setText(languageInfo.getText("find-what"));
        replaceLabel.setText(languageInfo.getText("replace-with"));
        caseSensitive.setText(languageInfo.getText("match-case"));
        matchWholeText.setText(languageInfo.getText("match-whole-text"));
        findButton.setText(languageInfo.getText("find"));
        replaceButton.setText(languageInfo.getText("replace"));
        replaceAllButton.setText(languageInfo.getText("replace-all"));
        closeButton.setText(languageInfo.getText("close"));
        helpButton.setText(languageInfo.getText("help"));
    }
}
