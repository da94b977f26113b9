/*
 * Opens a saved program with three blocks and a wire, builds the property page of block "add002",
 * and checks its property fields. The fields are keyed by the reference name at the end of each
 * property path. Each field carries its property's editor type and value. A value is refused when
 * its type's rule fails or while the program is locked, and an accepted change is written to the
 * block and undone through the program's undo list.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.equipmentbuilder.ControlProgramDescriptorInstance;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A block's property page in an opened program: its fields carry what the block's definition
 * knows of each property; a value is refused by its type's rule and while the program is locked,
 * and a change is undone.
 */
class BlockPropertyPageTest {
    /**
     * JUnit supplies a fresh directory for the saved equipment file.
     */
    @TempDir
    File folder;

    @Test
    void theFieldsKnowTheirPropertiesAndALockedPageRefusesAnEdit() throws Exception {
        File file = new File(folder, "three blocks.equipment");
        // The program is saved, then opened by a new renderer, so the page reflects the stored
        // file.
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        ControlProgram program = ((ControlProgramDescriptorInstance) HeadlessHost.startRenderer().openControlProgram(file)).getControlProgram();
        Microblock block = program.getLogicBlock().getLogicList().getMicroblock("add002");
        ValueSetIdentifier values = program.getValueSetLord().getDefaultValueSetIdentifier();
        EditorInteraction window = new EditorInteraction() {
            public void needsRepainting(DirtyRegion dirtyRegion) { }
            public void editingStopped(DirtyRegion dirtyRegion) { }
        };
        // The editor uses the program's undo list, so the undo at the end reverses its edit.
        MicroblockInstanceDisplayedFieldEditor page = (MicroblockInstanceDisplayedFieldEditor) block.getDefinition().createDisplayedFieldEditor(
                new DisplayedFieldEditorInfo(window, program, program, null, null), program.getLogicBlock().getLogicList(), block,
                program.getUndoLord(), null, values);

        Map<String, DisplayedField> fields = new HashMap<String, DisplayedField>();
        for (DisplayedField field : page.getPropertyDisplayedFields()) {
            String path = ((PropertyDisplayedField) field).getPropertyPath().getPath();
            // Takes the name between the last pair of quotes: for a path ending
            // "[@reference-name='gain']", the search starts three characters from the end, finds
            // the opening quote, and the substring gives "gain".
            fields.put(path.substring(path.lastIndexOf('\'', path.length() - 3) + 1, path.length() - 2), field);
        }
        assertEquals(EditorType.REAL, fields.get("gain").getEditorType());
        assertEquals(EditorType.BOOL, fields.get("network_visible").getEditorType(), "not only the number properties");
        assertEquals("false", fields.get("network_visible").getValue());

        DisplayedField gain = fields.get("gain");
        // "fast" is not a number, so the REAL rule refuses it.
        assertNotNull(gain.setValue("fast"), "the property's REAL rule");
        program.setLockedFromUser(ControlProgram.LockedState.locked);
        // A valid value is refused too while locked, and the stored value stays "1.0".
        assertNotNull(gain.setValue("2.5"), "a locked program's fields are read-only");
        assertEquals("1.0", gain.getValue());

        program.setLockedFromUser(ControlProgram.LockedState.unlocked);
        // After unlocking, the same value is accepted and read back from the block in the default
        // value set.
        assertNull(gain.setValue("2.5"));
        assertEquals("2.5", block.getPropertyValue(((PropertyDisplayedField) gain).getPropertyPath(), values));
        // One undo brings the field back to its value before the edit.
        new UndoService().undo(program.getUndoLord(), program, window);
        assertEquals("1.0", gain.getValue());
    }
}
