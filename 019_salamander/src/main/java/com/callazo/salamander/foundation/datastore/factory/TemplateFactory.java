package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.TemplateMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Loads a template of a library database by its reference name (of any type).
 */
public class TemplateFactory {

    private TemplateFactory() {
    }

    /** The template's content, or null when the library has no such template. */
    public static InputStream loadTemplateAsStream(String templateName, SALCrossDatabase database) {
        TemplateDef template = TemplateMapper.findByReferenceName(database, templateName);
        return template == null || template.getData() == null ? null : new ByteArrayInputStream(template.getData());
    }

    /** @throws Exception when there is no such template or it is no XML */
    public static Document loadTemplateAsDocument(String templateName, SALCrossDatabase database) throws Exception {
        InputStream stream = loadTemplateAsStream(templateName, database);
        if (stream == null)
            throw new Exception("No template " + templateName);
        return new SAXReader().read(stream);
    }
}
