package com.java.ctrlspecbuilder.odt.document;

import com.callazo.green.common.foundation.serialize.ZipStreamDataInputter;

/**
 * The source of a document: an OpenDocument text file (".odt") read as a zip.
 */
public interface DocumentTemplate {

    /**
     * The template's zip, or null when it could not be loaded.
     */
    public ZipStreamDataInputter getDocumentTemplateZipInputter();

    /**
     * A new document named name, made from this template.
     */
    public Document getDocument(String name);
}
