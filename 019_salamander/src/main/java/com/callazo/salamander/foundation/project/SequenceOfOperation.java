package com.callazo.salamander.foundation.project;

import com.callazo.green.common.CJTrace;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.units.HtmlUnitConverter;
import com.callazo.salamander.foundation.units.OverrideUnitConverter;
import com.callazo.salamander.foundation.units.Units;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This is a class representing a project product's sequence of operation.  It is stored as XHTML.
 */
public class SequenceOfOperation extends Instance {

    private static final CJTrace trace = new CJTrace(SequenceOfOperation.class);
    private Element sequence = null;
    // Used to retain the original defaults
    private Element defaults = null;
    private List<Overridable> overrides = null;
    // This will indicate if the document is a user defined document.
    private boolean isUserDefined = false;
    private boolean usingMetric = false;
    private SalConnection connection;

    public SequenceOfOperation(SalConnection connection) {
        clearAllText();
        this.connection = connection;
    }

    public SequenceOfOperation(String text, boolean isMetric, SalConnection connection) {
        usingMetric = isMetric;
        // The connection must be set before addSequenceText, which uses it for unit conversion.
        this.connection = connection;
        clearAllText();
        addSequenceText(text, isMetric);
    }

    public boolean isUserDefined() {
        return isUserDefined;
    }

    public void setUserDefined(boolean userDefined) {
        isUserDefined = userDefined;
    }

    public boolean isUsingMetric() {
        return usingMetric;
    }

    public SequenceOfOperation copy() {
        // Overrides are copied one by one and the copy always gets a non-null list, and the
        // sequence element is copied after this object's overrides have been written into it.
        List<Overridable> myOverrides = new Vector<Overridable>();

        if (overrides != null) {
            for (Overridable override : overrides) {
                Overridable copyOverride = override.copy();
                myOverrides.add(copyOverride);
            }
        }
        SequenceOfOperation sequence = new SequenceOfOperation(connection);
        sequence.setUserDefined(isUserDefined);
        sequence.setOverrides(myOverrides);
        sequence.setSequence(getSequence().createCopy());
        return sequence;
    }

    /**
     * Adds the XHTML body to the sequence element.
     *
     * @param xhtml the XHTML text to apply
     */
    public String addCustomSequenceText(String xhtml) {

        // Any parse or conversion failure is logged and yields an empty string instead of an
        // exception.
        try {
            Element xml = Dom4JUtility.convertStringToElement(xhtml);
            cleanUpCustomSequence(xml);

            // Put this body in the sequence element...
            return addSequenceText(xml, false);

        } catch (Exception e) {
            trace.error("Failure in SequenceOfOperation method addCustomSequenceText().  " + e.getMessage());
            return "";
        }
    }

    /**
     * Every input becomes a plain span, so a custom sequence contributes no defaults and no
     * editable fields.
     */
    private void cleanUpCustomSequence(Element xml) {
        String xpathExpression = "descendant::input";
        List inputList = xml.selectNodes(xpathExpression);
        for (Object inputNode : inputList) {
            Element inputElement = (Element) inputNode;
            // Get the input's value
            String value = " " + inputElement.attributeValue("value", "") + " ";
            // Format it into a span tag
            Element valueElement = Dom4JUtility.createDocument("span");
            // The value is padded with spaces so it doesn't run into adjacent words, e.g. 72
            // becomes " 72 ".
            valueElement.setText(value);
            // Add the new element to the parent
            Element parent = inputElement.getParent();
            // Inserting before removing keeps the text at the input's original position.
            Dom4JUtility.insertBefore(parent, valueElement, inputElement);
            // Remove the input element.
            parent.remove(inputElement);
        }
    }

    /**
     * Adds the XHTML to the sequence element.
     *
     * @param xhtml the XHTML text to apply
     */
    public String addSequenceText(String xhtml, boolean makeMetric) {

        // Null or empty text leaves the sequence unchanged and returns "".
        if (xhtml != null && xhtml.length() > 0) {
            try {
                Element sequenceElement = Dom4JUtility.convertStringToElement(xhtml);
                return addSequenceText(sequenceElement, makeMetric);

            } catch (Exception e) {
                trace.error("Failure in SequenceOfOperation method addSequenceText().  " + e.getMessage());
                return "";
            }
        }
        return "";
    }

    /**
     * Adds the XHTML to the sequence element.
     *
     * @param sequenceElement the XHTML document to apply
     */
    public String addSequenceText(Element sequenceElement, boolean makeMetric) {
        if (sequenceElement != null) {
            // convertUnits works on sequenceElement itself, so an unconverted copy is taken first
            // and handed to convertOverrides alongside the converted one.
            Element rawSequenceElement = sequenceElement.createCopy();
            convertUnits(sequenceElement, makeMetric);
            convertOverrides(sequenceElement, rawSequenceElement, makeMetric);
            // Set only after both conversions, so Overrides created afterwards record the new unit
            // system.
            usingMetric = makeMetric;
            // Defaults are captured after conversion, so they hold converted values, and before
            // the handlers are stripped, so the copies keep onclick and style.
            retrieveDefaults(sequenceElement);
            // The handlers are stripped from this same element after it is attached, so the stored
            // document and the returned XML both lack onclick and style.
            sequence.add(sequenceElement);
            // The onclick handler needs to be removed
            removeOnClickHandler(sequenceElement);
            return sequenceElement.asXML();
        } else {
            return "";
        }
    }

    private void convertUnits(Element source, boolean makeMetric) {
        try {
            HtmlUnitConverter converter = new HtmlUnitConverter(connection, Units.DisplayType.sequence);
            converter.convert(source, makeMetric);
        } catch (Exception e) {
            // Failures are only logged; the document continues unconverted.
            trace.error("Failure in SequenceOfOperation method convertUnits().  " + e.getMessage());
        }
    }

    private void convertOverrides(Element source, Element rawSequence, boolean makeMetric) {
        try {
            OverrideUnitConverter converter = new OverrideUnitConverter();
            converter.convert(overrides, source, rawSequence, makeMetric);
        } catch (Exception e) {
            trace.error("Failure in SequenceOfOperation method convertOverrides().  " + e.getMessage());
        }
    }

    /**
     * Clears all text pertaining to this sequence
     */
    public void clearAllText() {
        // Both roots are replaced, dropping earlier text and defaults; overrides are kept.
        sequence = Dom4JUtility.createDocument("sequenceofoperation");
        defaults = Dom4JUtility.createDocument("defaults");
    }

    /**
     * Indicates if any text has been defined for this section
     *
     * @return true if there is no text
     */
    public boolean isEmpty() {
        // Only child elements count; bare text directly under the root does not.
        List children = sequence.elements();
        return children.size() == 0;
    }


    private void removeOnClickHandler(Element sequenceElement) {
        String xpathExpression = "descendant::input";
        List inputs = sequenceElement.selectNodes(xpathExpression);
        for (Object input : inputs) {
            Element inputElement = (Element) input;
            Attribute attr = inputElement.attribute("onclick");
            if (attr != null)
                inputElement.remove(attr);
            attr = inputElement.attribute("style");
            if (attr != null)
                inputElement.remove(attr);
        }
    }

    /**
     * Retrieves all of the defaults from the document.
     *
     * @param sequenceElement the element containing the document
     */
    private void retrieveDefaults(Element sequenceElement) {
        String xpathExpression = "descendant::input";
        List inputs = sequenceElement.selectNodes(xpathExpression);
        for (Object inputNode : inputs) {
            Element input = (Element) inputNode;
            // Defaults accumulate across addSequenceText calls until clearAllText; copies are kept
            // so later edits to the sequence leave them unchanged.
            defaults.add(input.createCopy());
        }
    }

    /**
     * Sets any overridden values
     */
    private void applyOverrides() {
        if (overrides != null) {
            for (Overridable overridable : overrides) {
                String name = overridable.getName();
                String value = overridable.getValue();
                // Overrides are applied by the input's name attribute, whereas setValue and
                // getValue look defaults up by id, so an input needs matching name and id to
                // behave consistently. Only the first input with that name receives the value.
                String xpathExpression = "descendant::input[@name='" + name + "']";
                Element htmlInput = (Element) sequence.selectSingleNode(xpathExpression);
                if (htmlInput != null) {
                    htmlInput.addAttribute("value", value);
                }
            }
        }
    }

    /**
     * This sets the current value for the given value.
     *
     * @param name     the name of the input field
     * @param newValue the new value for the field
     * @return true, if the name was found in the defaults document
     */
    public boolean setValue(String name, String newValue) {
        String xpathExpression = "input[@id='" + name + "']";
        Element defaultValueElement = (Element) defaults.selectSingleNode(xpathExpression);
        if (defaultValueElement != null) {
            String defaultValue = defaultValueElement.attributeValue("value");
            // A value equal to its default, ignoring case, drops the override instead of storing
            // it, e.g. default "72" with new value "72".
            if (newValue.equalsIgnoreCase(defaultValue)) {
                removeOverride(name);
                Element htmlInput = (Element) sequence.selectSingleNode("descendant::input[@name='" + name + "']");
                if (htmlInput != null)
                    htmlInput.addAttribute("value", defaultValue);
            } else
                setOverride(name, newValue);
            // This is true even when overrides is null and nothing was stored.
            return true;
        }
        return false;
    }

    /**
     * This retrieves the default or winning override value for the given value.
     *
     * @param name the name of the input field
     * @return the value, if it was found, otherwise, an empty string (""), if it wasn't found
     */
    public String getValue(String name) {
        String value = "";
        Overridable overridable = findOverride(name);
        if (overridable != null) {
            value = overridable.getValue();
        } else {
            String xpathExpression = "input[@id='" + name + "']";
            Element defaultValueElement = (Element) defaults.selectSingleNode(xpathExpression);
            if (defaultValueElement != null)
                value = defaultValueElement.attributeValue("value");
        }
        return value;
    }

    /**
     * This changes the value for an override.  If an override existed, it gets overwritten.
     *
     * @param name     the name of the field to be altered
     * @param newValue the new value for the field
     */
    private void setOverride(String name, String newValue) {
        if (overrides != null) {
            // findOverride casts every list entry to Override, so the list must hold only Override
            // instances.
            Override override = findOverride(name);
            if (override == null) {
                override = new Override("sequence", name, newValue, usingMetric);
                overrides.add(override);
            } else
                override.setValue(newValue);
        }
    }

    /**
     * This removes the override for the given name.
     *
     * @param name the name of the field to remove
     */
    private void removeOverride(String name) {
        if (overrides != null) {
            Overridable overridable = findOverride(name);
            if (overridable != null)
                overrides.remove(overridable);
        }
    }

    public Override findOverride(String name) {
        Override override = null;
        if (overrides != null) {
            // The loop stops at the first name equal ignoring case; null is returned when
            // overrides is unset or nothing matches.
            for (Iterator iterator = overrides.iterator(); iterator.hasNext() && override == null; ) {
                Override myOverride = (Override) iterator.next();
                String myName = myOverride.getName();
                if (name.equalsIgnoreCase(myName))
                    override = myOverride;
            }
        }
        return override;
    }

    public List getOverrides(boolean onlyInSequence) {
        // Without the filter the live list, possibly null, is returned; with it a new list follows
        // the order of the defaults.
        if (!onlyInSequence)
            return overrides;
        else {
            List<Overridable> myOverrides = new Vector<Overridable>();
            List inputs = defaults.elements("input");
            for (Object inputNode : inputs) {
                Element input = (Element) inputNode;
                String id = input.attributeValue("id");
                Override override = findOverride(id);
                if (override != null)
                    myOverrides.add(override);
            }
            return myOverrides;
        }
    }

    /**
     * Returns the actual XHTML needed to display the sequence of operation
     *
     * @return the xhtml as a string
     */
    public String getSequenceAsString() {
        // Override values are written into the stored document and stay there; getSequence does
        // the same.
        applyOverrides();

        return getSequenceBody();

    }

    // Returns the body of the sequence of operation as html.
    // If this is an automatically generated sequence of operation, then we'll return the children of the sequence
    // element, otherwise, we're returning the string formed by the actual body element.
    private String getSequenceBody() {
        // User-defined sequences return only the content of the first div child, passed through
        // StringUtility.stringToNumericEntity; with no div the result is "".
        if (isUserDefined)
            return getCustomBody();
        else
            return Dom4JUtility.getChildrenAsString(sequence);
    }

    private String getCustomBody() {
        String html = "";
        Element div = sequence.element("div");
        if (div != null) {
            String children = Dom4JUtility.getChildrenAsString(div);
            html = StringUtility.stringToNumericEntity(children, false);
        }
        return html;
    }

    public Element getSequence() {
        applyOverrides();
        return sequence;
    }

    public void setSequence(Element sequenceElement) {
        // Defaults are reset before the new root is installed, so they come only from
        // sequenceElement.
        clearAllText();

        sequence = sequenceElement;
        // Retrieve the defaults from the document
        retrieveDefaults(sequenceElement);
    }

    public void setOverrides(List<Overridable> overrides) {
        this.overrides = overrides;
    }

    public List getDefaultsAsOverrides(boolean notAlreadyOverride) {

        List<Overridable> defaultOverrides = new Vector<Overridable>();

        for (Iterator iterator = defaults.elementIterator(); iterator.hasNext(); ) {
            Element inputElement = (Element) iterator.next();
            // Names come from the name attribute, while getOverrides(true) matches by id.
            String name = inputElement.attributeValue("name");
            String value = inputElement.attributeValue("value");

            boolean addOverride = true;

            // With notAlreadyOverride set, inputs that already have an override are left out.
            if (notAlreadyOverride) {
                Overridable overridable = findOverride(name);
                if (overridable != null)
                    addOverride = false;
            }

            if (addOverride) {
                Override override = new Override("sequence", name, value, usingMetric);
                defaultOverrides.add(override);
            }
        }

        return defaultOverrides;
    }


    /**
     * This get the surrounding text for the specific input field.
     */
    public String getSurroundingText(String inputFieldName, int maxTextOnEachSide, String newValue) {
        String text = "";
        String xpathExpression = "descendant::input[@name='" + inputFieldName + "']";
        Element htmlInput = (Element) sequence.selectSingleNode(xpathExpression);
        // With no input of that name the result is "".
        if (htmlInput != null) {
            String before;
            String after = "";
            // Find the sibling before this element then get its text
            Element previousElement = Dom4JUtility.getPreviousSibling(htmlInput);
            if (previousElement != null) {
                before = StringUtility.abbreviate(previousElement.getText(), maxTextOnEachSide, false);
            } else {
                before = StringUtility.abbreviate(Dom4JUtility.getText(htmlInput.getParent(), htmlInput),
                        maxTextOnEachSide, false);
            }
            // Only the before text is trimmed and no space is placed before after, so spacing
            // there comes from the next element's text; e.g. before "Hold at", newValue "72" and
            // after " F" give "Hold at 72 F".
            before = before.trim();

            Element nextElement = Dom4JUtility.getNextSibling(htmlInput);
            if (nextElement != null)
                after = StringUtility.abbreviate(nextElement.getText(), maxTextOnEachSide, true);

            text = before + " " + newValue + after;
        }
        return text;
    }


    /**
     * Returns all of the defined SequenceInputFields and their associated names, expressions, and values
     *
     * @return the list of input fields or an empty list if there are none
     */
    public List<SequenceInputField> getInputFields() {

        List<SequenceInputField> inputFields = new Vector<SequenceInputField>();

        for (Iterator defaultsIterator = defaults.elementIterator(); defaultsIterator.hasNext(); ) {
            Element inputElement = (Element) defaultsIterator.next();
            SequenceInputField field = new SequenceInputField();
            field.setExpression(inputElement.attributeValue("identifier"));
            field.setName(inputElement.attributeValue("name"));
            field.setValue(inputElement.attributeValue("value"));
            field.setMinLeftDigits(Dom4JUtility.attributeValueAsInt(inputElement, "min_left_digits"));
            field.setMaxRightDigits(Dom4JUtility.attributeValueAsInt(inputElement, "max_right_digits"));
            field.setRoundToNearestHalf(Dom4JUtility.attributeValueAsBoolean(inputElement, "half_round"));
            field.setSizeInChars(Dom4JUtility.attributeValueAsInt(inputElement, "size"));

            inputFields.add(field);
        }
        // Overwrite values with values that have changed.
        if (overrides != null) {
            for (Overridable overridable : overrides) {
                String name = overridable.getName();
                String value = overridable.getValue();
                // Overrides replace field values by case-insensitive name; overrides without a
                // matching field are ignored.
                SequenceInputField field = findInputField(inputFields, name);
                if (field != null)
                    field.setValue(value);
            }
        }
        return inputFields;
    }

    public static SequenceInputField findInputField(List inputFields, String name) {
        SequenceInputField field = null;
        for (Iterator iterator = inputFields.iterator(); iterator.hasNext() && field == null; ) {
            SequenceInputField myField = (SequenceInputField) iterator.next();
            // Null entries are skipped and the first match wins.
            if (myField != null && myField.getName().equalsIgnoreCase(name))
                field = myField;
        }
        return field;
    }
}
