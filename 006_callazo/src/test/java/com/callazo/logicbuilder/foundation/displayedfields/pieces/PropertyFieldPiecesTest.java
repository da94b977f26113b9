/*
 * Opens the saved three-block program through the headless renderer, takes add002 and the default
 * value set, and builds that block's own displayed-field editor. Pieces receive a proxy editor
 * instead: it answers getPropertyInfo with a PropertyInfo whose every method returns null, and
 * forwards every other call to the block's editor by reflection. Each test then builds a piece for
 * the library's gain property and checks either how the field converts values or where each
 * state's enabled flag is kept.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateTextDisplayedField;
import com.callazo.logicbuilder.foundation.equipmentbuilder.ControlProgramDescriptorInstance;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Property fields of a block's page made by their pieces: a number shown through a math function,
 * and a multistate text with its per-state enabled paths.
 */
class PropertyFieldPiecesTest {
    /**
     * Points at the value attribute of the library's gain property; both pieces read and write
     * this path.
     */
    private static final PathInstance GAIN = new PathInstance(LibraryFiles.GAIN_PATH, "value");

    @TempDir
    File folder;
    private Microblock block;
    private ValueSetIdentifier values;
    private DisplayedFieldEditor editor;

    @BeforeEach
    void openTheBlocksPage() throws Exception {
        // JUnit's temporary folder is new for each test, so the program is saved and reopened
        // before every test.
        File file = new File(folder, "three blocks.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        ControlProgram program = ((ControlProgramDescriptorInstance) HeadlessHost.startRenderer().openControlProgram(file)).getControlProgram();
        block = program.getLogicBlock().getLogicList().getMicroblock("add002");
        values = program.getValueSetLord().getDefaultValueSetIdentifier();
        // The editor callbacks do nothing, because the tests read values directly and never
        // repaint.
        EditorInteraction window = new EditorInteraction() {
            public void needsRepainting(DirtyRegion dirtyRegion) { }
            public void editingStopped(DirtyRegion dirtyRegion) { }
        };
        // The page is built from the opened program's logic list, undo handling and default value
        // set, so edits made through it reach add002's values.
        DisplayedFieldEditor page = block.getDefinition().createDisplayedFieldEditor(new DisplayedFieldEditorInfo(window, program, null, null, null),
                program.getLogicBlock().getLogicList(), block, program.getUndoLord(), null, values);
        // the block's page with the property information of the library's property (not in the
        // tree: no rule, no choices); everything else is the block's own editor
        PropertyInfo known = (PropertyInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PropertyInfo.class}, (proxy, method, args) -> null);
        // The proxy implements PropertyDisplayedFieldEditor, and method.invoke passes every call
        // except getPropertyInfo to the real page with its original arguments.
        editor = (DisplayedFieldEditor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PropertyDisplayedFieldEditor.class},
                (proxy, method, args) -> method.getName().equals("getPropertyInfo") ? known : method.invoke(page, args));
    }

    @Test
    void aGainPerSecondIsShownAndEnteredPerMinute() {
        // The factor is 60 with MULTIPLY: a stored 0.5 displays as 0.5 × 60 = 30, and an entered
        // 90 is stored as 90 / 60 = 1.5.
        PropertyMathDisplayedFieldPiece piece = new PropertyMathDisplayedFieldPiece(GAIN, EditorType.MULTIPLY, 60f, null, false, false, false, null, null);
        DisplayedField field = piece.getDisplayedField(editor, values);
        // Writes straight to the block rather than through the field, so field.getValue must read
        // the stored value afresh.
        block.setNonUserEditablePropertyValue(GAIN, "0.5", values);
        assertEquals("30", field.getValue());

        // null means the field accepted the entry.
        assertNull(field.setValue("90"));
        assertEquals("1.5", block.getPropertyValue(GAIN, values), "stored per second");
        assertEquals("90", field.getValue());
    }

    @Test
    void aMultistateTextKnowsWhereEachStatesEnabledFlagIs() {
        // The enabled pattern holds {0} where the state number goes, and /@ before the attribute
        // name.
        MultistateTextDisplayedFieldPiece piece = new MultistateTextDisplayedFieldPiece(GAIN, EditorType.CHRSTR, null, null, false, false, false, null, null,
                new PathInstance("DIR[@reference-name='io']/BV[@reference-name='sensor']", "value"),
                "DIR[@reference-name='states']/BOOL[@reference-name='state{0}']/@enabled", null);
        assertInstanceOf(MultistateTextDisplayedField.class, piece.getDisplayedField(editor, values));

        // Asks for state 2: the 2 replaces {0}, the single quotes stay in the path, and the part
        // after /@ becomes the attribute.
        Path second = piece.getEnabledStatePath(2);
        assertEquals("DIR[@reference-name='states']/BOOL[@reference-name='state2']", second.getPath(), "the quotes survive the pattern");
        assertEquals("enabled", second.getAttribute());
    }
}
