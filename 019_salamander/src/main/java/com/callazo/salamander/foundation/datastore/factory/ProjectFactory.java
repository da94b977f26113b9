package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.xml.XMLDataMapper;

import java.io.InputStream;

import org.dom4j.Element;

/**
 * Makes projects of a library: from a project document (a "specification" element, for example
 * the library's project template) or from the library's "specproject" template. The given name
 * replaces the name in the document.
 */
public class ProjectFactory {

    private ProjectFactory() {
    }

    public static Project createProjectFromXML(String name, InputStream xmlStream, SalConnection connection) throws Exception {
        return createProjectFromElement(name, Dom4JUtility.loadXMLDocument(xmlStream), connection);
    }

    public static Project createProject(String name, SalConnection connection) throws Exception {
        return createProjectFromElement(name, connection.getXmlTemplate("specproject"), connection);
    }

    private static Project createProjectFromElement(String name, Element specification, SalConnection connection) throws Exception {
        Project project = new Project(name);
        project.setConnection(connection);
        XMLDataMapper mapper = new XMLDataMapper();
        project.setDataMapper(mapper);
        mapper.read(specification, project);
        project.setDisplayName(name);
        return project;
    }
}
