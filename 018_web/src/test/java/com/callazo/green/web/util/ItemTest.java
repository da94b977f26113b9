package com.callazo.green.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ItemTest {

    /** An item made on the way to a path shares its name with another item's attribute; deleting it leaves the attribute. */
    @Test
    void deletingAPathMadeItemKeepsItsNameForTheOtherItems() {
        Bag bag = new Bag();
        Item book = bag.create();
        book.setAttribute("Title", "Dune");
        bag.getContents().put("Dune.Covers.front", bag.create());

        bag.getContents().del("Dune");

        assertEquals("Dune", book.getAttribute("Title"));
    }
}
