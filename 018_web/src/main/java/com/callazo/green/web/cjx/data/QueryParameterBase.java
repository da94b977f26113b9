package com.callazo.green.web.cjx.data;

import java.util.List;

import org.dom4j.Element;

/**
 * The parameters of a query are the child elements of a parent element: a parameter's name is the
 * element's name and its value the element's text; a parameter may hold parameters of its own.
 */
public class QueryParameterBase {

    protected Element parentElement;

    /**
     * @return the first parameter of that name, or null
     */
    public QueryParameter getParameter(String name) {
        if (parentElement == null) {
            return null;
        }
        Element element = parentElement.element(name);
        return element == null ? null : new QueryParameter(element);
    }

    /**
     * @return the parameters of that name in document order (empty if none)
     */
    public QueryParameter[] getParameters(String name) {
        if (parentElement == null) {
            return new QueryParameter[0];
        }
        return wrap(parentElement.elements(name));
    }

    /**
     * @return all parameters in document order
     */
    public QueryParameter[] getAllParameters() {
        if (parentElement == null) {
            return new QueryParameter[0];
        }
        return wrap(parentElement.elements());
    }

    private static QueryParameter[] wrap(List<?> elements) {
        QueryParameter[] parameters = new QueryParameter[elements.size()];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = new QueryParameter((Element) elements.get(i));
        }
        return parameters;
    }
}
