/*
 * Exercises BasicTransformer and XMLDocument. BasicTransformer applies an XSLT stylesheet file to
 * a dom4j element and returns the root element of the result. XMLDocument tidies loose HTML into a
 * well-formed document and can write it back out. Stylesheets are written to a temporary
 * directory, so the transformer reads a real file path.
 */
package com.callazo.salamander.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.common.transformer.BasicTransformerException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XSLT transformer and the XML document helper. */
class XmlUtilitiesTest {

    @TempDir
    Path dir;

    @Test
    void stylesheetTurnsBiddersIntoAList() throws Exception {
        Path xsl = dir.resolve("bidders.xsl");
        // The template matches the root element, so ul becomes the root of the output and each
        // bidder becomes one li, in document order.
        Files.write(xsl, ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/bidders'><ul><xsl:for-each select='bidder'>"
                + "<li><xsl:value-of select='@name'/></li></xsl:for-each></ul></xsl:template>"
                + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        Element bidders = Dom4JUtility.loadXMLDocumentFromString(
                "<bidders><bidder name='Acme'/><bidder name='Zenith'/></bidders>");

        Element html = BasicTransformer.transform(bidders, xsl.toString());

        // asXML of the returned element carries no XML declaration and no whitespace, so the list
        // compares as one exact string.
        assertEquals("<ul><li>Acme</li><li>Zenith</li></ul>", html.asXML());
    }

    @Test
    void missingStylesheetIsReported() {
        Element source = Dom4JUtility.createDocument("x");
        // A stylesheet file that does not exist is reported as BasicTransformerException.
        assertThrows(BasicTransformerException.class,
                () -> BasicTransformer.transform(source, dir.resolve("none.xsl").toString()));
    }

    @Test
    void htmlIsTidiedIntoWellFormedXml() throws Exception {
        XMLDocument xml = new XMLDocument();
        // The input leaves br and both p elements unclosed, so tidying has to close them.
        Document document = xml.loadHtml("<html><body><p>One<br><p>Two &amp; three</body></html>");

        String text = document.getRootElement().asXML();
        // Either form of an empty br is accepted, since the serializer may write it self-closing
        // or as an open and close pair.
        assertTrue(text.contains("<br/>") || text.contains("<br></br>"), text);
        // Two p elements show that the second p was closed off and not nested inside the first.
        assertEquals(2, document.selectNodes("//p").size());

        // createDocument hands the tidied document to xml for saveDocument; the check shows that
        // compact output begins directly with the html element, with no declaration before it.
        xml.createDocument(document);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.setOutputAsCompact(true);
        xml.saveDocument(out);
        assertTrue(out.toString("UTF-8").startsWith("<html"), out.toString("UTF-8"));
    }
}
