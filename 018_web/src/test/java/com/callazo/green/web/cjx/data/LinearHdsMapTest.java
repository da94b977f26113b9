package com.callazo.green.web.cjx.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** The entries of a data set's map, found by the id of their row or cell. */
class LinearHdsMapTest {

    @Test
    void anEntryIsFoundByItsIdAndListedUntilRemoved() {
        LinearHdsMap map = new LinearHdsMap();
        LinearHdsMapEntry row = new LinearHdsMapEntry(new LinearMapEntryId("row1"));
        map.add(row);
        assertSame(row, map.findEntry(new LinearMapEntryId("row1")));
        assertEquals("Key=[row1] value=[row1]\n", map.toString());
        map.remove(row);
        assertNull(map.findEntry(new LinearMapEntryId("row1")));
        assertEquals(0, map.getEntries().length);
    }
}
