/*
 * Each test writes a node type table into the resources directory of a temporary base. Each type
 * line gives the type's name and the categories it belongs to. DelegatingTrendCategory answers its
 * category's type numbers, sorted, and whether a type belongs, from that table. It follows later
 * edits to the file, and it refuses a category the table lacks.
 */
package com.callazo.green.core.data.category;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.NodeType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trend category's node types and membership, from the core's node type table. */
class DelegatingTrendCategoryTest {
    private File table;

    @BeforeEach
    void writeTable(@TempDir File base) throws IOException {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.getPath());
        // The table must sit where NodeType reads it: below the resources directory of the base
        // set on the line above.
        table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        // Type 41 is in both trend and equipment, so it appears in both categories; 9 is equipment
        // only. TRUNCATE_EXISTING replaces any earlier content.
        write("category.trend=0x2000\n"
                + "category.equipment=0x1000\n"
                + "type.9=equipment,equipment\n"
                + "type.40=trend_log,trend\n"
                + "type.35=trend_graph,trend\n"
                + "type.41=wire_trend,trend,equipment\n", StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    @AfterEach
    void clearBase() {
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    /**
     * Every write ends by moving the modification time 2000 ms later, so even an append made
     * within the same clock tick is seen as a change.
     */
    private void write(String text, StandardOpenOption... options) throws IOException {
        Files.write(table.toPath(), text.getBytes(StandardCharsets.UTF_8), options);
        // a change is seen by its time stamp or length
        table.setLastModified(table.lastModified() + 2000);
    }

    @Test
    void answersTheNodeTypesOfItsCategoryFromTheBean() {
        Category trends = new DelegatingTrendCategory("trend");

        // The types come back sorted by number (35, 40, 41), not in table order (40, 35, 41). 99
        // appears on no line of the table.
        assertArrayEquals(new short[]{35, 40, 41}, trends.getNodeTypes());
        assertTrue(trends.contains((short) 40));
        assertTrue(trends.contains((short) 41));
        assertFalse(trends.contains((short) 9));
        assertFalse(trends.contains((short) 99));
        assertArrayEquals(new short[]{9, 41}, new DelegatingTrendCategory("equipment").getNodeTypes());
    }

    @Test
    void followsTheTableWhenItChanges() throws IOException {
        Category trends = new DelegatingTrendCategory("trend");
        assertFalse(trends.contains((short) 52));

        // Appending type 52 makes the same category object answer true and count four types
        // without being built again, so the table is reread after it changes.
        write("type.52=trend_report,trend\n", StandardOpenOption.APPEND);
        assertTrue(trends.contains((short) 52));
        assertEquals(4, trends.getNodeTypes().length);
    }

    @Test
    void aCategoryNotInTheTableIsRefused() {
        Category unknown = new DelegatingTrendCategory("no-such-category");
        // An unknown category fails only when asked for its types, not when it is constructed.
        // NodeType's own lookups throw their specific exceptions for an unknown type or category
        // name.
        assertThrows(RuntimeException.class, unknown::getNodeTypes);
        assertThrows(NodeType.NodeTypeException.class, () -> NodeType.toNodeType("no_such_type"));
        assertThrows(NodeType.CategoryTypeException.class, () -> NodeType.toCategory("no-such-category"));
    }
}
