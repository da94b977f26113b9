/*
 * Saves a real control program through the headless host, reopens it, and wraps the property pages
 * of blocks add001 and add002 in two test rows that feed a TableModel. Each row gives the table
 * its components by column index. Column 0 is the reference name and column 1 the first boolean
 * property. The tests expect column 0, the one listed in the int array handed to the table, to be
 * the column an imported row is matched by.
 */
package com.callazo.logicbuilder.userinterface.pmt.table;

import com.callazo.green.common.foundation.ReorderableList;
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
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AlarmTextDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.CheckBoxDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JCheckBox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The point table over two blocks' property pages (name, network visible): a row written out and
 * an imported row, its columns in another order, set on the row its name matches; the rows
 * sorted, filtered and one taken out.
 */
class TableModelTest {
    /**
     * Shared by both components of every row and by the table.
     */
    private static final LanguageInfo ENGLISH = new LanguageInfo(Locale.ENGLISH);

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so each test opens its own
     * freshly saved program.
     */
    @TempDir
    File folder;
    /**
     * Reopened before each test; the import test reads its modified flag to see that the edit
     * reached the program.
     */
    private ControlProgram program;
    private Row add001;
    private Row add002;
    private TableModel table;

    /** A row of the table: the block's name and its first check box property. */
    private static class Row extends AbstractDisplayedFieldUIEditor {
        /**
         * Indexed by table column: 0 holds the reference name, 1 the boolean property.
         */
        final ComparableDisplayedFieldUIComponent[] components;
        /**
         * Boxed so that null means the table never called postProcess; the removal test reads it.
         */
        Boolean postProcessed;

        /**
         * Takes the first field of the page whose editor type is BOOL; orElseThrow fails the setup
         * if the page has none.
         */
        Row(MicroblockInstanceDisplayedFieldEditor page) {
            DisplayedField networkVisible = page.getPropertyDisplayedFields().stream()
                    .filter(field -> field.getEditorType() == EditorType.BOOL).findFirst().orElseThrow();
            components = new ComparableDisplayedFieldUIComponent[]{
                    component(new AlarmTextDisplayedFieldUIComponent(ENGLISH, null, null), page.getReferenceNameDisplayedField()),
                    component(new CheckBoxDisplayedFieldUIComponent(ENGLISH, null, null), networkVisible)};
        }

        /**
         * The component is initialized before it gets its field, then wrapped in the comparable
         * type the row returns for each column.
         */
        private static ComparableDisplayedFieldUIComponent component(AbstractDisplayedFieldUIComponent component, DisplayedField field) {
            component.initialize();
            component.setDisplayedField(field);
            return new ComparableDisplayedFieldUIComponent(component);
        }

        /**
         * No bounds check: a column above 1 throws ArrayIndexOutOfBoundsException.
         */
        public ComparableDisplayedFieldUIComponent getUIComponent(int column) {
            return components[column];
        }

        /**
         * Only records the flag, so a test can check what removeRow passed.
         */
        public void postProcess(boolean keep) {
            postProcessed = keep;
        }
    }

    @BeforeEach
    void openTheProgram() throws Exception {
        File file = new File(folder, "three blocks.equipment");
        // The tests use add001 and add002 from the saved program.
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        program = ((ControlProgramDescriptorInstance) HeadlessHost.startRenderer().openControlProgram(file)).getControlProgram();
        add001 = new Row(page("add001"));
        add002 = new Row(page("add002"));
        // add002 comes first so that sorting on column 0 has something to reorder. The header
        // strings are the names setColumnsAs later matches against.
        table = new TableModel(new ReorderableList<Row>(Arrays.asList(add002, add001)), new String[]{"Reference name", "Network visible"},
                ENGLISH, true, new int[]{0});
    }

    /**
     * The editor interaction's callbacks do nothing, since no window repaints in these tests.
     */
    private MicroblockInstanceDisplayedFieldEditor page(String name) {
        Microblock block = program.getLogicBlock().getLogicList().getMicroblock(name);
        EditorInteraction window = new EditorInteraction() {
            public void needsRepainting(DirtyRegion dirtyRegion) { }
            public void editingStopped(DirtyRegion dirtyRegion) { }
        };
        return (MicroblockInstanceDisplayedFieldEditor) block.getDefinition().createDisplayedFieldEditor(
                new DisplayedFieldEditorInfo(window, program, program, null, null), program.getLogicBlock().getLogicList(), block,
                program.getUndoLord(), null, program.getValueSetLord().getDefaultValueSetIdentifier());
    }

    @Test
    void aRowIsWrittenOutAndAnImportedRowIsSetOnTheRowItsNameMatches() {
        // The column name breaks at the space into a two-line header, while the header value keeps
        // the text as given.
        assertEquals("Reference\nname", table.getColumnName(0));
        assertEquals("Reference name", table.getHeaderValue(0));
        // Row 0 is add002 because the table keeps the list's order until sorted.
        assertEquals("add002", table.getStringValueAt(0, 0));
        assertEquals("false", table.getStringValueAt(0, 1));

        // The imported columns arrive in reverse order and are mapped to table columns by header
        // name.
        table.setColumnsAs(Arrays.asList("Network visible", "Reference name"));
        // The padded name " add001 " still matches add001, so the name is trimmed before matching;
        // true means a row took the values.
        assertTrue(table.setRowValues(Arrays.asList("true", " add001 "), 7));
        assertEquals("true", table.getStringValueAt(1, 1));
        assertTrue(((JCheckBox) add001.getUIComponent(1).getActualUIObject()).isSelected(), "the component shows the imported value");
        // add002 keeps false because only the matched row changes.
        assertEquals("false", table.getStringValueAt(0, 1));
        assertEquals("add001", table.getStringValueAt(1, 0), "the anchor column is not written");
        assertTrue(program.isModified());

        // add009 names no block, so no row matches and the call returns false.
        assertFalse(table.setRowValues(Arrays.asList("true", "add009"), 8), "a row whose name matches no block");
    }

    @Test
    void anImportWithoutTheAnchorColumnMatchesNoRow() {
        // Without the reference name column there is nothing to match a row by, so the import is
        // refused and row 0 stays false.
        table.setColumnsAs(Arrays.asList("Network visible"));
        assertFalse(table.setRowValues(Arrays.asList("true"), 1));
        assertEquals("false", table.getStringValueAt(0, 1));
    }

    @Test
    void rowsAreSortedFilteredAndTakenOut() {
        // Sorting on the name column puts add001 before add002.
        table.sort(0);
        assertEquals(Arrays.asList(add001, add002), table.getViewProperties());

        // The filter keeps the rows for which the predicate is true; row indexes then count only
        // visible rows, so add002 is at 0.
        table.filter(row -> row != add001);
        assertEquals(1, table.getRowCount());
        assertEquals(0, table.getRowIndex(add002));

        // A null filter shows every row again, so row 0 is add001 once more and is the row
        // removed.
        table.filter(null);
        assertEquals(add001, table.removeRow(0));
        // Removal calls postProcess on the removed row with false.
        assertEquals(Boolean.FALSE, add001.postProcessed);
        assertEquals(Arrays.asList(add002), table.getViewProperties());
    }
}
