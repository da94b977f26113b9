package com.callazo.green.report.layout;

import com.callazo.green.core.data.CoreNode;

import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * A field a report column shows (a child of the column's "fields"): where its value is in a
 * result row (the child "xpath", an XPath from the row), or a constant text
 * ("constant" true, the text in "value"); "spanlist" marks a field whose value is a list of
 * texts. Its name is its reference name.
 */
public class Field {
    private final CoreNode node;

    Field(CoreNode node) {
        this.node = node;
    }

    public String getName() {
        return node.getReferenceName();
    }

    /**
     * Where the value is below a result row; null for a constant.
     * @throws JDOMException when the path is no XPath
     */
    public XPath getFieldXpath() throws JDOMException {
        String path = ReportLayoutDefinition.text(node, "xpath", null);
        return path == null || isConstant() ? null : XPath.newInstance(path);
    }

    public boolean isConstant() {
        return ReportLayoutDefinition.flag(node, "constant", false);
    }

    /** The text of a constant; "" for others. */
    public String getValue() {
        return ReportLayoutDefinition.text(node, "value", "");
    }

    public boolean isASpanList() {
        return ReportLayoutDefinition.flag(node, "spanlist", false);
    }
}
