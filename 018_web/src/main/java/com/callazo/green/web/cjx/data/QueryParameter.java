package com.callazo.green.web.cjx.data;

import org.dom4j.Element;

/**
 * One parameter of a query (see QueryParameterBase).
 */
public class QueryParameter extends QueryParameterBase {

    QueryParameter(Element element) {
        parentElement = element;
    }

    public String getName() {
        return parentElement.getName();
    }

    /**
     * @return the parameter's text, trimmed
     */
    public String getValue() {
        return parentElement.getTextTrim();
    }
}
