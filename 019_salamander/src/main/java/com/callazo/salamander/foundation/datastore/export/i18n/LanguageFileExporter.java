/*
 * Writes one locale's translation.xml. A resource-base root gets id, version, xml:lang and a
 * comment stamped with the generation time. A single section element under it receives one
 * translation element per exportable key, built by KeyExporter. The document is serialized to
 * text, empty namespace declarations are stripped, and the result is saved into the given
 * directory. export returns the absolute path of that file.
 */
package com.callazo.salamander.foundation.datastore.export.i18n;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collection;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LanguageFileExporter {
    private SupportedLocaleDef supportedLocaleDef;


    /**
     * Lookup, key export and save failures propagate; the bundle builder catches them and writes
     * an error file instead.
     */
    public String export(SupportedLocaleDef supportedLocaleDef, File saveDirectory, SALCrossDatabase salCrossDatabase) throws Exception {
        // Must be set before createXmlDocument, which reads it for the xml:lang attribute.
        this.supportedLocaleDef = supportedLocaleDef;

        // Create the document with the appropriate stuff filled in.
        Document document = createXmlDocument(salCrossDatabase.getSal());

        // Add a "Logic/Graphic_Text" section element
        Element root = document.getRootElement();
        Element sectionElement = addLogicGraphicSectionElement(root);

        // Find all keys and add an element.
        Collection<KeyDef> keyDefs = I18NKeyMapper.findKeysToExport(salCrossDatabase);

        // With no keys the section stays empty, but the file is still written.
        if (!keyDefs.isEmpty()) {
            KeyExporter keyExporter = new KeyExporter();

            for (KeyDef keyDef : keyDefs) {
                // Translation elements follow the iteration order of the collection returned by
                // the mapper.
                sectionElement.add(keyExporter.export(keyDef, supportedLocaleDef, salCrossDatabase));
            }
        }
        // Save the document to translation.xml in the save directory.
        saveDocument(document, saveDirectory);

        return saveDirectory.getAbsolutePath() + File.separator + "translation.xml";
    }

    private Element addLogicGraphicSectionElement(Element root) {
        // Add the "Logic/Graphic_Text" section element
        Element sectionElement = root.addElement("section");
        sectionElement.addAttribute("id", "Logic/Graphic_Text");
        root.addNamespace("", "http://www.callazo.com/rbase1.0");

        return sectionElement;
    }

    private Document createXmlDocument(Sal sal) {
        Document document = DocumentHelper.createDocument();
        document.setXMLEncoding("UTF-8");
        Element root = document.addElement("resource-base");

        // Add the id, version, and language elements
        root.addAttribute("id", sal.getDisplayName() + " Sal Database");
        root.addAttribute("version", "1.0");
        // The same locale string also names the locale's directory in the bundle.
        root.addAttribute("xml:lang", supportedLocaleDef.getLocaleString());
        root.addNamespace("", "http://www.callazo.com/rbase1.0");

        // The date and time come from the moment of export, so two runs over identical data
        // produce different files.
        root.addComment("This file was automatically generated on " + StringUtility.getCurrentDate("MMMMM d, yyyy") +
                " at " + StringUtility.getCurrentDate("h:mm a z") + ".");

        return document;
    }

    /**
     * Write failures are rethrown, so export does not return a path when no file was written.
     */
    private void saveDocument(Document document, File saveDirectory) {
        try {
            File translationFile = new File(saveDirectory, "translation.xml");
            // Creates the locale directory and any missing parents before the write.
            saveDirectory.mkdirs();

            ByteArrayOutputStream byteOut = Dom4JUtility.writeDocumentToByteStream(document);
            String xmlAsString = byteOut.toString("UTF-8");
            // replaceAll drops every literal occurrence, so <section xmlns="" id="x"> is saved as
            // <section id="x">.
            xmlAsString = xmlAsString.replaceAll(" xmlns=\"\"", "");    // strip empty namespace declarations
            StringUtility.saveString(xmlAsString, translationFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapped so export, which otherwise returns the path, ends with an exception instead.
            throw new RuntimeException(e);
        }
    }
}
