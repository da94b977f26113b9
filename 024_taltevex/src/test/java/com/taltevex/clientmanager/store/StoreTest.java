/*
 * Writes objects with XMLOutputStream and reads them back with XMLInputStream to check what the
 * XML store keeps and what it refuses. roundTrip() is the shared path: one object goes into an
 * in-memory buffer and is read back from those bytes. The first test sends a Savable holding a
 * map, and then an array that holds one object twice. The second feeds hand-written XML to the
 * reader to check its refusals.
 */
package com.taltevex.clientmanager.store;

import static org.junit.jupiter.api.Assertions.*;

import com.taltevex.clientmanager.model.PropertyMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StoreTest {
    /**
     * The writer is closed before toByteArray() so that everything written is in buf when the
     * reader starts.
     */
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        XMLOutputStream out = new XMLOutputStream(buf);
        out.writeObject(o);
        out.close();
        return new XMLInputStream(new ByteArrayInputStream(buf.toByteArray())).readObject();
    }

    /** A Savable that stores a map through putMap, as the preferences do for default charges. */
    static class Charges implements Savable {
        /**
         * A HashMap is used because it accepts the null value put below; Map.of would throw on it.
         */
        Map<Object, Object> map = new HashMap<>();
        public void saveData(ObjectData d) { d.putMap("m", map); }
        /**
         * getMap is given String keys and Number values, so on load it skips any entry whose value
         * is not a Number or is missing, as the assertion in the test expects.
         */
        public void loadData(ObjectData d) { d.getMap("m", String.class, Number.class, map); }
    }

    @Test
    void mapsTextAndSharedObjectsSurviveSavingAndLoading() throws Exception {
        Charges c = new Charges();
        // 85.5 is boxed as a Double and 40 as an Integer; the equality check against
        // Map.of("97530", 40) only passes if the Integer type survives, since Integer 40 does not
        // equal Double 40.0.
        c.map.put("92506", 85.5);
        c.map.put("97530", 40);
        c.map.put("bad", "not a number"); // dropped on load: the value is not a Number
        c.map.put("none", null); // dropped on load: no value
        Charges back = (Charges) roundTrip(c);
        assertEquals(Map.of("92506", 85.5, "97530", 40), back.map);

        PropertyMap shared = new PropertyMap();
        // The text mixes XML-special characters (<, &, both quote marks) with non-ASCII
        // characters, so both escaping and character encoding are checked.
        shared.put("text", "a < b & \"c\" 'd' \u00e9\u2713");
        // The same PropertyMap fills two slots; assertSame shows the reader returns one shared
        // object, not two copies, while null, a Character and a Byte must come back with their
        // types.
        Object[] both = (Object[]) roundTrip(new Object[] { shared, shared, null, 'x', (byte) -3 });
        assertSame(both[0], both[1]);
        assertEquals("a < b & \"c\" 'd' \u00e9\u2713", ((PropertyMap) both[0]).get("text"));
        assertArrayEquals(new Object[] { null, 'x', (byte) -3 }, new Object[] { both[2], both[3], both[4] });
    }

    @Test
    void foreignOrDamagedFilesAreRefused() throws Exception {
        IOException e = assertThrows(IOException.class, () -> new XMLInputStream(
                new ByteArrayInputStream("<other><int>1</int></other>".getBytes(StandardCharsets.UTF_8))));
        // A root element other than XMLStream is refused as soon as the stream is opened, before
        // any readObject().
        assertEquals("This is not an XMLStream", e.getMessage());

        XMLInputStream nums = new XMLInputStream(new ByteArrayInputStream(
                "<XMLStream><int>12abc</int><int>abc</int></XMLStream>".getBytes(StandardCharsets.UTF_8)));
        // "12abc" reads as 12, so int parsing takes the leading digits; "abc" has none and fails
        // with IOException.
        assertEquals(12, nums.readObject());
        assertThrows(IOException.class, nums::readObject);

        XMLInputStream notSavable = new XMLInputStream(new ByteArrayInputStream(
                "<XMLStream><object class=\"java.util.ArrayList\" id=\"0\"/></XMLStream>".getBytes(StandardCharsets.UTF_8)));
        // A class that is not Savable passes the XML checks and only fails with ClassCastException
        // when the object is built.
        assertThrows(ClassCastException.class, notSavable::readObject);
    }
}
