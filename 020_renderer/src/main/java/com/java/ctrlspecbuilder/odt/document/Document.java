package com.java.ctrlspecbuilder.odt.document;

import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.ZipStreamDataInputter;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.io.SAXReader;

/**
 * A text document made from a template: its content.xml and styles.xml are read into memory, and
 * the placeholders, sections and templates in them can be looked up and filled. The Writer writes
 * it out as a new ".odt" named after the document.
 */
public class Document {
    private final String name;
    private final DocumentTemplate documentTemplate;
    private final Map<String, UpdateEntry> updateEntries = new LinkedHashMap<String, UpdateEntry>();
    private final Templates templates;
    private final Placeholders placeholders;
    private final Sections sections;

    /**
     * @throws IllegalStateException when the template could not be loaded or has no content.xml
     */
    public Document(String name, DocumentTemplate documentTemplate) {
        this.name = name;
        this.documentTemplate = documentTemplate;
        ZipStreamDataInputter inputter = documentTemplate.getDocumentTemplateZipInputter();
        if (inputter == null) {
            throw new IllegalStateException("The template of document '" + name + "' could not be loaded");
        }
        loadEntry(inputter, Odf.CONTENT, true);
        loadEntry(inputter, Odf.STYLES, false);
        // Templates first: the template tables kept apart in a "Templates" section leave the body
        // before placeholders and sections are gathered.
        this.templates = new Templates(this);
        this.placeholders = new Placeholders(this);
        this.sections = new Sections(this);
    }

    private void loadEntry(ZipStreamDataInputter inputter, String entryPath, boolean required) {
        EntryInputStreamInfo entry = inputter.getInputStream(entryPath);
        if (entry == null) {
            if (required) {
                throw new IllegalStateException("The template of document '" + name + "' has no " + entryPath);
            }
            return;
        }
        try (InputStream in = entry.inputStream) {
            SAXReader reader = new SAXReader();
            reader.setValidation(false);
            reader.setIncludeExternalDTDDeclarations(false);
            reader.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
            updateEntries.put(entryPath, new UpdateEntry(entryPath, reader.read(in)));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read " + entryPath + " of document '" + name + "'", e);
        }
    }

    public String getName() {
        return name;
    }

    public DocumentTemplate getDocumentTemplate() {
        return documentTemplate;
    }

    /**
     * The in-memory entry ("content.xml" or "styles.xml"), or null when the template has none.
     */
    public UpdateEntry getUpdateEntry(String entryPath) {
        return updateEntries.get(entryPath);
    }

    public Collection<UpdateEntry> getUpdateEntries() {
        return updateEntries.values();
    }

    public Templates getTemplates() {
        return templates;
    }

    public Placeholders getPlaceholders() {
        return placeholders;
    }

    public Sections getSections() {
        return sections;
    }
}
