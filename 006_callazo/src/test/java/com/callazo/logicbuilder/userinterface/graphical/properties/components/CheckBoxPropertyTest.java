/*
 * Checks that a check box component bound to a block's boolean property writes each click into
 * that property and marks the program modified. It also checks that an undo through the program's
 * undo lord, followed by a component update, brings back both the value and the box. When the
 * program is locked, a click leaves the value alone and the box turns red. The program is loaded
 * from a three-block file saved into the temporary folder, and the block definition's field editor
 * page supplies the field the component edits.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.equipmentbuilder.ControlProgramDescriptorInstance;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.io.File;
import java.util.Locale;

import javax.swing.JCheckBox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A block's check box property toggled in its component, the change undone; a click on a locked
 * program's box is refused and shown.
 */
class CheckBoxPropertyTest {
    /**
     * JUnit gives each test a new temporary folder, which holds the saved equipment file.
     */
    @TempDir
    File folder;

    @Test
    void aCheckBoxPropertyIsToggledAndUndone() throws Exception {
        File file = new File(folder, "three blocks.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        ControlProgram program = ((ControlProgramDescriptorInstance) HeadlessHost.startRenderer().openControlProgram(file)).getControlProgram();
        Microblock block = program.getLogicBlock().getLogicList().getMicroblock("add001");
        // This interaction ignores repaint and stop-editing notices; the same object is passed to
        // the page and to the undo call, so neither needs a real window.
        EditorInteraction window = new EditorInteraction() {
            public void needsRepainting(DirtyRegion dirtyRegion) { }
            public void editingStopped(DirtyRegion dirtyRegion) { }
        };
        MicroblockInstanceDisplayedFieldEditor page = (MicroblockInstanceDisplayedFieldEditor) block.getDefinition().createDisplayedFieldEditor(
                new DisplayedFieldEditorInfo(window, program, program, null, null), program.getLogicBlock().getLogicList(), block,
                program.getUndoLord(), null, program.getValueSetLord().getDefaultValueSetIdentifier());
        // The first field whose editor type is BOOL is taken, and orElseThrow fails the test if
        // block add001 offers none.
        DisplayedField networkVisible = page.getPropertyDisplayedFields().stream().filter(field -> field.getEditorType() == EditorType.BOOL).findFirst().orElseThrow();

        // The component is initialized before a field is bound to it, and only then is its check
        // box fetched.
        CheckBoxDisplayedFieldUIComponent component = new CheckBoxDisplayedFieldUIComponent(new LanguageInfo(Locale.ENGLISH), null, null);
        component.initialize();
        component.setDisplayedField(networkVisible);
        JCheckBox checkBox = (JCheckBox) component.getActualUIObject();
        // The box starts unselected, so one click must store the text "true".
        assertFalse(checkBox.isSelected());

        checkBox.doClick();
        assertEquals("true", networkVisible.getValue());
        assertTrue(program.isModified());

        // The undo works on the same undo lord the page was built with, so the check box edit is
        // the change undone. Update makes the component read the value again before the box is
        // checked.
        new UndoService().undo(program.getUndoLord(), program, window);
        component.update();
        assertEquals("false", networkVisible.getValue());
        assertFalse(checkBox.isSelected());

        // Once the program is locked, the click must leave "false" in place, and the red
        // background is what shows the refusal.
        program.setLockedFromUser(ControlProgram.LockedState.locked);
        checkBox.doClick();
        assertEquals("false", networkVisible.getValue(), "a locked program's property is read-only");
        assertEquals(Color.RED, checkBox.getBackground());
    }
}
