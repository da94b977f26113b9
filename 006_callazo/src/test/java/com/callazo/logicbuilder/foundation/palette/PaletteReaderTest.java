/*
 * Reads a small palette XML through PaletteReader against a proxy librarian that knows m$add and
 * m$pid2ra, and checks the sections, items, restriction levels and defaults it builds. The math
 * palette shows three things: an item whose definition the librarian lacks is left out, image keys
 * gain a .png suffix, and items take their restriction from their definition. The dev palette
 * shows the defaults for a missing order and a missing restriction. A document with no closing tag
 * makes the reader return null.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PaletteReaderTest {

    /** A microblock definition of the given name (test input). */
    private static MicroblockDefinition microblock(String name, RestrictionLevel level) {
        return (MicroblockDefinition) Proxy.newProxyInstance(MicroblockDefinition.class.getClassLoader(), new Class<?>[]{MicroblockDefinition.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDefinitionName": return name;
                        case "getDisplayNameResourceKey": return name + "-name";
                        case "getMenuImageResourceKey": return name + "-menu-image.png";
                        case "getRestrictionLevel": return level;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Looks definitions up by name in the map, so a name not in it gives null; any other librarian
     * call throws.
     */
    private static Librarian library(Map<String, Definition> definitions) {
        return (Librarian) Proxy.newProxyInstance(Librarian.class.getClassLoader(), new Class<?>[]{Librarian.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getDefinition")) return definitions.get((String) args[0]);
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void paletteFileBecomesSectionsOfItems() {
        // The math palette lists five entries, one of them naming m$missing, which the map below
        // lacks. The dev palette has no order, restriction or items and is marked developer-only.
        String xml = "<palettes>"
                + "<palette display-name-key='math' image-key='math-tab' mnemonic-key='m' order='2' restriction='levelb'>"
                + "<item definition='m$add'/><spacer display-name-key='more' image-key='line'/>"
                + "<item definition='m$missing'/><expandable-gap/><item definition='m$pid2ra'/>"
                + "</palette>"
                + "<palette display-name-key='dev' image-key='dev' conditional='developer-only'/>"
                + "</palettes>";
        Map<String, Definition> definitions = new HashMap<>();
        MicroblockDefinition add = microblock("m$add", RestrictionLevel.None);
        MicroblockDefinition pid = microblock("m$pid2ra", RestrictionLevel.LevelC);
        definitions.put("m$add", add);
        definitions.put("m$pid2ra", pid);

        // Each palette element becomes one section, in document order.
        List<PaletteSectionDefinition> sections = new PaletteReader(null).initializePalettes(library(definitions),
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "core");

        assertEquals(2, sections.size());
        PaletteSectionDefinition math = sections.get(0);
        assertEquals("math-tab.png", math.getImageResourceKey());
        assertEquals(2, math.getOrder());
        assertEquals(RestrictionLevel.LevelB, math.getRestrictionLevel());
        assertEquals(PaletteSectionDefinition.Conditional.Always, math.getConditional());
        List<PaletteItemDescriptor> items = math.getItems();
        // Four items remain: add, the spacer, the expandable gap and pid2ra; the m$missing item is
        // gone.
        assertEquals(4, items.size());
        assertSame(add, ((MicroblockDefinitionPaletteItemDescriptor) items.get(0)).getDefinition());
        // The spacer takes its image as line.png and has no restriction of its own.
        assertEquals("line.png", items.get(1).getImageResourceKey());
        assertEquals(RestrictionLevel.None, items.get(1).getRestrictionLevel());
        assertInstanceOf(ExpandableGapPaletteItemDescriptor.class, items.get(2));
        // The pid2ra item takes LevelC from its definition.
        assertEquals(RestrictionLevel.LevelC, items.get(3).getRestrictionLevel());
        // The predicate accepts LevelB, which is the section's level, and isRestricted returns
        // true.
        assertTrue(math.isRestricted(level -> level == RestrictionLevel.LevelB));

        PaletteSectionDefinition dev = sections.get(1);
        assertEquals(PaletteSectionDefinition.Conditional.Developer, dev.getConditional());
        // With no order attribute the order is -1, and with no restriction attribute the level is
        // None.
        assertEquals(-1, dev.getOrder());
        assertEquals(RestrictionLevel.None, dev.getRestrictionLevel());

        // a section copied to another library with the same definitions is equal
        Map<String, Definition> other = new HashMap<>(definitions);
        // copy resolves the item against another librarian; that map holds the same definition
        // objects, so the copy equals the original.
        PaletteItemDescriptor copied = items.get(0).copy(library(other));
        assertEquals(items.get(0), copied);
        // An unclosed document cannot be read, and the reader returns null instead of throwing.
        assertNull(new PaletteReader(null).initializePalettes(library(definitions), new ByteArrayInputStream("<palettes>".getBytes()), "core"));
    }
}
