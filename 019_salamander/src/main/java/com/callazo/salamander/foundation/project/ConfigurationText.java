package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.List;
import java.util.Vector;

/**
 * The configuration text of an ICE or engineering option: an XHTML text with input fields, like
 * a sequence of operation, whose values the user may override. The text is shown in English or
 * metric units as given at creation.
 */
public class ConfigurationText {
    private final String rawText;
    private final boolean isMetric;
    private final SalConnection connection;
    private List<Overridable> overrides = new Vector<Overridable>();

    public ConfigurationText(String text, boolean isMetric, SalConnection connection) {
        this.rawText = text == null ? "" : text;
        this.isMetric = isMetric;
        this.connection = connection;
    }

    public List<Overridable> getOverrides() {
        return overrides;
    }

    public void setOverrides(List<Overridable> overrides) {
        this.overrides = overrides == null ? new Vector<Overridable>() : overrides;
    }

    public boolean isMetric() {
        return isMetric;
    }

    /** The text in its unit system with the overridden values in place; "" when there is no text. */
    public String getConfigurationTextAsString() {
        if (rawText.length() == 0)
            return "";
        SequenceOfOperation text = new SequenceOfOperation(connection);
        text.setOverrides(overrides);
        text.addSequenceText(rawText, isMetric);
        return text.getSequenceAsString();
    }

    /**
     * The input fields of the text (its input elements, in order): the name, the value (an
     * override of the same name, in any case, wins over the text's own), the expressions of the
     * "identifier" attribute (separated by commas or semicolons), the "behavior" and whether
     * "modifies_reference_name" is "true". Text that does not parse gives no fields.
     */
    public List<ConfigurationInputField> getInputFields() {
        List<ConfigurationInputField> fields = new Vector<ConfigurationInputField>();
        if (rawText.trim().length() == 0)
            return fields;
        org.dom4j.Element root;
        try {
            root = com.callazo.salamander.common.Dom4JUtility.loadXMLDocumentFromString("<configuration_text>" + rawText + "</configuration_text>");
        } catch (RuntimeException e) {
            return fields;
        }
        if (root == null)
            return fields;
        for (Object node : root.selectNodes("//input")) {
            org.dom4j.Element input = (org.dom4j.Element) node;
            ConfigurationInputField field = new ConfigurationInputField();
            field.setName(input.attributeValue("name"));
            field.setValue(input.attributeValue("value"));
            field.addExpressions(input.attributeValue("identifier"));
            field.setBehavior(input.attributeValue("behavior"));
            field.setModifiesReferenceName("true".equalsIgnoreCase(input.attributeValue("modifies_reference_name")));
            for (Overridable override : overrides) {
                if (override.getName() != null && override.getName().equalsIgnoreCase(field.getName()))
                    field.setValue(override.getValue());
            }
            fields.add(field);
        }
        return fields;
    }
}
