/*
 * Converts a Project to and from a dom4j XML tree whose root is "specification". ProjectReader
 * fills a project from an element, and ProjectWriter fills a fresh element from a project. The
 * path overloads only open the file and pass it on: reading loads the document first, and writing
 * opens a file stream and hands it to the stream overload, which serializes the whole document as
 * UTF-8.
 */
package com.callazo.salamander.foundation.project.xml;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.xml.reader.ProjectReader;
import com.callazo.salamander.foundation.project.xml.writer.ProjectWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Maps a project to and from its XML document (root element "specification") through
 * ProjectReader and ProjectWriter.
 */
public class XMLDataMapper {

    /**
     * The file is loaded through Dom4JUtility and the result goes to the element overload; this
     * method declares Exception, so errors from loading and reading reach the caller.
     */
    public void read(String pddFilePath, Project project) throws Exception {
        read(Dom4JUtility.loadXMLDocument(new File(pddFilePath)), project);
    }

    public void read(Element pddElement, Project project) throws Exception {
        new ProjectReader(pddElement, project).execute();
    }

    /** The project as a new "specification" element; null when writing fails. */
    public Element write(Project project) {
        Element specification = Dom4JUtility.createDocument("specification");
        try {
            new ProjectWriter(specification, project).execute();
        } catch (Exception e) {
            // Unlike the stream overload, which throws, a failure here is printed and turned into
            // a null result, so callers must check for null.
            e.printStackTrace();
            return null;
        }
        return specification;
    }

    public void write(String pddFilePath, Project project, boolean prettyPrint) throws Exception {
        // try-with-resources closes the file even when writing throws; FileOutputStream replaces
        // any existing file at the path.
        try (OutputStream out = new FileOutputStream(pddFilePath)) {
            write(out, project, prettyPrint);
        }
    }

    public void write(OutputStream outputStream, Project project, boolean prettyPrint) throws Exception {
        Element specification = Dom4JUtility.createDocument("specification");
        new ProjectWriter(specification, project).execute();
        OutputFormat format = prettyPrint ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(outputStream, format);
        // Writing the owning document rather than the element alone emits the XML declaration with
        // the UTF-8 encoding set above.
        writer.write(specification.getDocument());
        // The stream is flushed but not closed, because the caller owns it.
        writer.flush();
    }
}
