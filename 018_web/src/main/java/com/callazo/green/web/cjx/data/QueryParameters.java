package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJTrace;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * This class is used to provide application programmatic access to the parameters of a query. The parameters are held
 * in a dom4j document; when no definition is given, or the given one cannot be read, an empty QUERY document is used.
 */
public class QueryParameters extends QueryParameterBase {
    private static final CJTrace trace = new CJTrace(QueryParameters.class);

    Map queryParameters = new HashMap();

    // The following variable holds the parsed query document.
    private Document xmlDocumentOfQueryParameters = null;


    public QueryParameters() {
        // No definition means an empty QUERY document.
        initialize(null);
    }

    public QueryParameters(String xmlStringOfQueryParameters) {
        initialize(xmlStringOfQueryParameters);
    }

    // --------------------------- Hds query string parser / builders ------------------------------
    public QueryParameters(InputStream sourceOfDefiningXml) {
        try {
            // Allocate a parser to consume the input stream.  If exceptions are thrown
            // by the read method, create a blank QUERY parameters document.
            try {
                SAXReader reader = new SAXReader();
                // external entities are never resolved
                reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                // Any DTD or external entity reference is read as empty input, so parsing never
                // fetches an outside file or URL.
                xmlDocumentOfQueryParameters = reader.read(sourceOfDefiningXml);
            } catch (DocumentException e) {
                // Output an error message to the server console and terminate the parse attempt.
                if (trace.general) {
                    trace.error("Error reading query input stream:", e);
                }
            }

            // The document is still null when read threw; an empty QUERY document takes its place.
            if (xmlDocumentOfQueryParameters == null) {
                xmlDocumentOfQueryParameters = DocumentHelper.parseText("<QUERY/>");
            }

        } catch (DocumentException e) {
            if (trace.general) {
                trace.error("Error reading query input stream:", e);
            }
        } catch (Throwable t) {
            if (trace.general) {
                trace.error("Unexpected exception:", t);
            }
        }

        // Remember to reference the root of the incoming query string so that builder accessor methods
        // can interact with simple string parmaters (String, int, boolean, etc...)...
        parentElement = xmlDocumentOfQueryParameters.getRootElement();
    }
    // ---------------------------------------------------------------------------------------------

    /**
     * Parse the xmlStringOfQueryParameters argument into the query document and use its root element as the parent
     * element. If the argument is null or empty, an empty QUERY document is used.
     *
     * @param xmlStringOfQueryParameters the XML defining the query parameters
     */
    private void initialize(String xmlStringOfQueryParameters) {
        try {
            // Null or empty input becomes an empty QUERY document. A malformed string is
            // traced and an empty QUERY document is used in its place.
            if (xmlStringOfQueryParameters == null || xmlStringOfQueryParameters.length() < 1) {
                xmlStringOfQueryParameters = "<QUERY/>";
            }
            SAXReader reader = new SAXReader();
            // external entities are never resolved
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // Same entity handling as the stream constructor: external references are read as
            // empty input.
            xmlDocumentOfQueryParameters = reader.read(new StringReader(xmlStringOfQueryParameters));
            parentElement = xmlDocumentOfQueryParameters.getRootElement();

        } catch (DocumentException e) {
            if (trace.general) {
                trace.error("Error parsing query parameters:", e);
            }
            xmlDocumentOfQueryParameters = DocumentHelper.createDocument();
            xmlDocumentOfQueryParameters.addElement("QUERY");
            parentElement = xmlDocumentOfQueryParameters.getRootElement();
        }
    }

    /**
     * Utility method to return the query name assigned to the root query element node.
     * @return the query name, or an empty String if none is set
     */
    public String getQueryName() {
        String queryName = xmlDocumentOfQueryParameters.getRootElement().attributeValue("name");
        // A root without a name attribute gives an empty string, never null.
        return queryName == null ? "" : queryName;
    }

    /**
     * Utility method to return the DOM document as a String that represents the QueryParameters root element node.
     * @return the query document as XML
     */
    public String asXml() {
        // Serializes the whole document, not only the root element.
        return xmlDocumentOfQueryParameters.asXML();
    }
}
