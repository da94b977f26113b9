/*
 * Loads a microblock definition from inline XML, opens it in a definition editor and calls the
 * page editor's addCommonFields three times through a scripted interaction that picks the Alarm,
 * Object ID and Trend groups in that order. It then walks the page's piece tree to read back each
 * added field's property path and checks their order, one editor hint, read-only markability and
 * that the editor now counts as modified. A second definition with an empty properties element
 * shows that a missing property is reported through the same interaction and adds nothing to the
 * first page. Finally the edited page is saved, a block is created from the definition, and the
 * block's displayed-field editor is built with a factory that only records fields, so the high
 * limit's value and editor type can be checked. One Picker is shared by every call, so its group
 * must be set before each call and its error list keeps growing.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The microblock builder adds the common fields (alarm, object ID, trend) to a definition's page
 * from its properties, saves the page into the definition, and a block of it shows them.
 */
class CommonFieldsTest {
    /**
     * Each group's properties sit under their own DIR element, with the object identifier under
     * the logic-builder DIR; the expected paths later list the alarm and trend properties in the
     * same order they are declared here.
     */
    private static final String DEFINITION = "<microblock-definition name='m$ai' display-name-key='ai.name' menu-image-key='ai' reference-name-prefix='ai'>"
            + "<output name='out'/><properties>"
            + "<DIR reference-name='logic-builder'><OBJID reference-name='object-identifier' value='0' is-value-user-preset='false' object-instance-number='1'/></DIR>"
            + "<DIR reference-name='alarm'><BOOL reference-name='alarm_source' value='true'/><BOOL reference-name='critical' value='false'/>"
            + "<REAL reference-name='high_limit' value='80.0'/><CHRSTR reference-name='alarm_text' value='too hot'/></DIR>"
            + "<DIR reference-name='trend'><BOOL reference-name='log_enable' value='false'/><INT reference-name='log_interval' value='60'/>"
            + "<INT reference-name='buffer_size' value='100'/><BOOL reference-name='historical_trending_enable' value='false'/></DIR>"
            + "</properties></microblock-definition>";

    /** Picks the groups by name in turn; the first property offered; errors are kept. */
    private static class Picker implements MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction {
        /**
         * Prefix that a group's name must start with; the first matching choice in the offered
         * order wins, and it must be set before each addCommonFields call because
         * String.startsWith throws on a null argument.
         */
        String group;
        /**
         * Never cleared, so the check on the plain definition sees only its own message because
         * the three earlier additions reported none.
         */
        final List<String> errors = new ArrayList<String>();

        /**
         * Scans the offered groups in order and returns the first one whose name starts with
         * group, or null when none does.
         */
        public CommonDisplayedFieldsToAdd selectACommonDisplayedFieldsToAdd(List<CommonDisplayedFieldsToAdd> choices) {
            for (CommonDisplayedFieldsToAdd choice : choices)
                if (choice.getName().startsWith(group))
                    return choice;
            return null;
        }

        public MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo selectACommonProperty(String prompt,
                List<MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo> commonProperties) {
            // Always takes the first offered property, so an empty list would throw
            // IndexOutOfBoundsException here.
            return commonProperties.get(0);
        }

        public void reportError(String error) {
            errors.add(error);
        }
    }

    @Test
    void alarmObjectIdAndTrendFieldsAreAddedSavedAndShownOnABlocksPage() {
        LibrarianInstance library = new LibrarianInstance(GlyphLordPlus.getInstance(), HeadlessHost.context());
        MicroblockDefinition definition = library.instantiateMicroblockDefinition(
                new ByteArrayInputStream(DEFINITION.getBytes(StandardCharsets.UTF_8)), "m$ai.xml", new HashMap<>());
        // The program holds an empty logic list; it supplies the default value set here and,
        // later, the undo lord and the editor info for the block's page.
        ControlProgram program = new ControlProgram(new LogicBlock(new LogicListInstance()), EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        ValueSetIdentifier values = program.getValueSetLord().getDefaultValueSetIdentifier();
        // The same value set identifier is passed here, to createMicroblock and to the block's
        // page, so all three work on one value set.
        MicroblockDefinitionEditor editor = new MicroblockDefinitionEditor(definition, library, MicroblockDefinitionEditorService.ValidationOptions.PAGE_AND_HELP,
                true, null, Collections.<String>emptyList(), values);
        MicroblockDefinitionDisplayedFieldEditor page = editor.getMicroblockDefinitionDisplayedFieldEditor();
        // All three groups go into this first piece; its child count is later the baseline showing
        // that the failed addition changed nothing.
        EditorDefinitionPiece panel = page.getEditorDefinitionPieces().get(0);

        Picker picker = new Picker();
        // The order of this loop sets the order of the collected fields: alarm first, then the
        // object identifier, then trend.
        for (String group : new String[]{"Alarm", "Object ID", "Trend"}) {
            picker.group = group;
            page.addCommonFields(panel, picker);
        }
        assertEquals(Collections.emptyList(), picker.errors);
        // collect flattens the page tree depth first, so the list follows the order of the fields
        // on the page.
        List<PropertyDisplayedFieldPiece> fields = new ArrayList<PropertyDisplayedFieldPiece>();
        collect(panel, fields);
        List<String> paths = new ArrayList<String>();
        // Each entry joins the XPath-like path and the attribute; the object identifier is bound
        // to object-instance-number, every other field to value.
        for (PropertyDisplayedFieldPiece field : fields)
            paths.add(field.getPropertyPath().getPath() + "@" + field.getPropertyPath().getAttribute());
        assertEquals(List.of("DIR[@reference-name='alarm']/BOOL[@reference-name='alarm_source']@value",
                "DIR[@reference-name='alarm']/BOOL[@reference-name='critical']@value",
                "DIR[@reference-name='alarm']/REAL[@reference-name='high_limit']@value",
                "DIR[@reference-name='alarm']/CHRSTR[@reference-name='alarm_text']@value",
                "DIR[@reference-name='logic-builder']/OBJID[@reference-name='object-identifier']@object-instance-number",
                "DIR[@reference-name='trend']/BOOL[@reference-name='log_enable']@value",
                "DIR[@reference-name='trend']/INT[@reference-name='log_interval']@value",
                "DIR[@reference-name='trend']/INT[@reference-name='buffer_size']@value",
                "DIR[@reference-name='trend']/BOOL[@reference-name='historical_trending_enable']@value"), paths);
        // Index 3 is alarm_text, the only CHRSTR property, which gets the alarm text hint.
        assertEquals(EditorType.ChrstrHints.AlarmText, fields.get(3).getEditorHint());
        // Index 2 is high_limit; index 4 below is the object identifier, which cannot be marked
        // read-only.
        assertTrue(fields.get(2).isReadOnlyMarkable(), "the controller's alarm limit");
        assertFalse(fields.get(4).isReadOnlyMarkable(), "the logic builder's own object ID setting");
        assertTrue(editor.isModified());

        // a definition without the properties a group needs is told so, and nothing is added
        int added = panel.getChildPieces().size();
        // This second editor shares the library and value set but uses no validation, and its
        // definition has no properties at all.
        MicroblockDefinitionEditor plain = new MicroblockDefinitionEditor(library.instantiateMicroblockDefinition(new ByteArrayInputStream(
                "<microblock-definition name='m$x' reference-name-prefix='x'><properties/></microblock-definition>".getBytes(StandardCharsets.UTF_8)),
                "m$x.xml", new HashMap<>()), library, MicroblockDefinitionEditorService.ValidationOptions.NONE, true, null, Collections.<String>emptyList(), values);
        picker.group = "Alarm";
        // Adds into the plain definition's own first piece, not into the panel used above.
        plain.getMicroblockDefinitionDisplayedFieldEditor().addCommonFields(plain.getMicroblockDefinitionDisplayedFieldEditor().getEditorDefinitionPieces().get(0), picker);
        // Exactly one message arrives for the Alarm group, and it names alarm_source.
        assertEquals(List.of("No 'alarm_source' element found."), picker.errors);
        // The first panel keeps its earlier child count.
        assertEquals(added, panel.getChildPieces().size());

        // saved into the definition: a block of it shows the fields with its values
        assertTrue(editor.save(d -> true));
        Microblock block = definition.createMicroblock(values);
        // Repaint and editing-stopped notices are ignored, because no window exists in this test.
        EditorInteraction window = new EditorInteraction() {
            public void needsRepainting(DirtyRegion dirtyRegion) { }
            public void editingStopped(DirtyRegion dirtyRegion) { }
        };
        DisplayedFieldEditor blockPage = definition.createDisplayedFieldEditor(new DisplayedFieldEditorInfo(window, program, program, null, null),
                program.getLogicBlock().getLogicList(), block, program.getUndoLord(), null, values);
        List<DisplayedField> shown = new ArrayList<DisplayedField>();
        // Each field the page builds is recorded, and null is returned so that no UI component is
        // made.
        blockPage.buildEditorUI(new DisplayedFieldFactoryInteractionAdapter() {
            public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece piece, DisplayedField field, ValueSetIdentifier valueSet) {
                shown.add(field);
                return null;
            }
        });
        // Matches on PathInstance equality of path and attribute; orElseThrow fails the test if
        // the saved page did not produce the field.
        DisplayedField highLimit = shown.stream().filter(f -> f instanceof PropertyDisplayedField
                && ((PropertyDisplayedField) f).getPropertyPath().equals(new PathInstance("DIR[@reference-name='alarm']/REAL[@reference-name='high_limit']", "value")))
                .findFirst().orElseThrow();
        // The value comes from the definition's default of 80.0, shown as text.
        assertEquals("80.0", highLimit.getValue());
        assertEquals(EditorType.REAL, highLimit.getEditorType());
    }

    /**
     * Descends into row pieces and any piece that has children, but never into a property field
     * piece, adding property fields in depth-first order.
     */
    private static void collect(EditorDefinitionPiece piece, List<PropertyDisplayedFieldPiece> fields) {
        for (EditorDefinitionPiece child : piece.getChildPieces()) {
            if (child instanceof PropertyDisplayedFieldPiece)
                fields.add((PropertyDisplayedFieldPiece) child);
            else if (child instanceof RowPiece || !child.getChildPieces().isEmpty())
                collect(child, fields);
        }
    }
}
