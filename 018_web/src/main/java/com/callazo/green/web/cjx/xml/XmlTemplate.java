package com.callazo.green.web.cjx.xml;

import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;

import org.dom4j.Element;

/**
 * The definition of a page's data island (its DATA element: the values of its rows), with the id
 * of the primitive it is registered under and the filter of the nodes it lists.
 */
public class XmlTemplate {

    private final Element definition;
    private String primId;
    private NodeFilter filter;

    /**
     * @param definingXml the DATA element as text (empty for an empty one)
     */
    public XmlTemplate(String definingXml) throws XmlTemplateParseFailedException, XmlTemplateInvalidFormatException {
        definition = XmlTemplateParser.parse(definingXml);
    }

    public Element getDefinition() {
        return definition;
    }

    public String getPrimId() {
        return primId;
    }

    public void setPrimId(String primId) {
        this.primId = primId;
    }

    public NodeFilter getFilter() {
        return filter;
    }

    public void setFilter(NodeFilter filter) {
        this.filter = filter;
    }
}
