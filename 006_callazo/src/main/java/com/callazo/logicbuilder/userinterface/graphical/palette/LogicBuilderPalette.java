package com.callazo.logicbuilder.userinterface.graphical.palette;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.palette.MicroblockDefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The palette beside the logic page: one tab per palette section of the libraries, one button per
 * microblock. Pressing a button arms it; the next press on the page adds a block of it there.
 * Entries the application withholds (their restriction level) stay disabled.
 */
public class LogicBuilderPalette extends JTabbedPane {
    private final ButtonGroup buttons = new ButtonGroup();
    private final Map<AbstractButton, MicroblockDefinition> definitions = new LinkedHashMap<AbstractButton, MicroblockDefinition>();

    public LogicBuilderPalette(PaletteLord paletteLord, LanguageInfo languageInfo) {
        for (PaletteSectionDefinition section : paletteLord.getPaletteSectionDefinitions()) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            boolean sectionRestricted = section.isRestricted(paletteLord);
            for (PaletteItemDescriptor item : section.getItems()) {
                if (!(item instanceof MicroblockDefinitionPaletteItemDescriptor))
                    continue;
                MicroblockDefinition definition = ((MicroblockDefinitionPaletteItemDescriptor) item).getDefinition();
                JToggleButton button = new JToggleButton(languageInfo.getText(item.getDisplayNameResourceKey()));
                button.setName(definition.getDefinitionName());
                button.setToolTipText(definition.getDefinitionName());
                button.setEnabled(!sectionRestricted && !paletteLord.isRestricted(item.getRestrictionLevel()));
                buttons.add(button);
                definitions.put(button, definition);
                panel.add(button);
            }
            addTab(languageInfo.getText(section.getDisplayNameResourceKey()), panel);
        }
    }

    /** The definition whose button is pressed, or null. */
    public MicroblockDefinition getArmedDefinition() {
        for (Map.Entry<AbstractButton, MicroblockDefinition> entry : definitions.entrySet()) {
            if (entry.getKey().isSelected())
                return entry.getValue();
        }
        return null;
    }

    /** Lets the pressed button go. */
    public void disarm() {
        buttons.clearSelection();
    }

    /** The button of the definition, or null when the palette has none. */
    public AbstractButton getButton(String definitionName) {
        for (AbstractButton button : definitions.keySet()) {
            if (definitionName.equals(button.getName()))
                return button;
        }
        return null;
    }
}
