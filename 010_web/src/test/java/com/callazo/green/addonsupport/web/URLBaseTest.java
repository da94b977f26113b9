/*
 * Tests URLBase: appended pairs are form-encoded into the query, names stay stored in encoded form
 * while values read back decoded, and parsing a URL's own text or copying it gives an equal URL.
 */
package com.callazo.green.addonsupport.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class URLBaseTest {
    @Test
    void buildsAndReadsAQueryWithEncodedParts() {
        URLBase url = new URLBase("/_common/lvl5/main.jsp?wbs=12");
        url.addQuery("path", "#site/floor 1").addQuery("a&b", "x=y");

        assertEquals("/_common/lvl5/main.jsp?wbs=12&path=%23site%2Ffloor+1&a%26b=x%3Dy", url.toString());
        assertEquals("/_common/lvl5/main.jsp", url.getBase());
        // The name a&b is kept encoded, so it has to be looked up as a%26b.
        assertEquals(List.of("wbs", "path", "a%26b"), url.getParameterNames());
        assertEquals("#site/floor 1", url.getParameterValue("path"));
        assertEquals("x=y", url.getParameterValue("a%26b"));
        // A name that is only a prefix of a stored name finds nothing.
        assertNull(url.getParameterValue("pat"));
        assertEquals(url, new URLBase(url.toString()));
        assertEquals(url, new URLBase(url));
    }

    @Test
    void aURLWithoutQueryGetsOneWithTheFirstPair() {
        URLBase url = new URLBase("/operator/index.html");
        assertEquals("/operator/index.html", url.toString());
        assertEquals(List.of(), url.getParameterNames());
        // The first pair opens the query with a question mark, and each accented letter becomes
        // its two UTF-8 bytes, percent-encoded.
        assertEquals("/operator/index.html?b=%C3%A9t%C3%A9", url.addQuery("b", "\u00e9t\u00e9").toString());
        assertEquals("\u00e9t\u00e9", url.getParameterValue("b"));
    }
}
