package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The logic builder's own options of the find and replace dialog: which items to search (all of
 * them to start with) and whether to search inside multiblocks.
 */
public class ExtraSearchPanel implements InternationalizationObserver {
    private final JPanel panel = new JPanel();
    private final JCheckBox microblocks = new JCheckBox("", true);
    private final JCheckBox labels = new JCheckBox("", true);
    private final JCheckBox textFigures = new JCheckBox("", true);
    private final JCheckBox insideMultiblocks = new JCheckBox("", true);

    public ExtraSearchPanel(LanguageInfo languageInfo) {
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        microblocks.setName("search-microblocks");
        labels.setName("search-labels");
        textFigures.setName("search-text-figures");
        insideMultiblocks.setName("search-inside-multiblocks");
        panel.add(microblocks);
        panel.add(labels);
        panel.add(textFigures);
        panel.add(insideMultiblocks);
        languageInfoChanged(languageInfo);
    }

    public JPanel getPanel() {
        return panel;
    }

    public boolean searchMicroblocks() {
        return microblocks.isSelected();
    }

    public boolean searchLabels() {
        return labels.isSelected();
    }

    public boolean searchTextFigures() {
        return textFigures.isSelected();
    }

    public boolean searchInsideMultiblocks() {
        return insideMultiblocks.isSelected();
    }

    /** The dialog closes: the options stay as the user left them for the next search. */
    public void closing() {
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        microblocks.setText(languageInfo.getText("search-microblocks"));
        labels.setText(languageInfo.getText("search-labels"));
        textFigures.setText(languageInfo.getText("search-text-figures"));
        insideMultiblocks.setText(languageInfo.getText("search-inside-multiblocks"));
    }
}
