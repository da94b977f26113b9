package com.callazo.green.web.cjx.data;

/**
 * One value of a row: an element with the value's id and the value as its text, and for numbers
 * the limits and resolution the client checks an entry against.
 */
public class HierarchicalDatasetCell extends HierarchicalDatasetNode {

    protected HierarchicalDatasetCell(HierarchicalDataset owner) {
        super(owner, HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString());
    }

    public HierarchicalDatasetCell setId(String id) {
        domElement.addAttribute(HierarchicalDatasetDescriptor.ID_ATTR.toString(), id);
        return this;
    }

    public String getId() {
        return domElement.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
    }

    /**
     * A null value is written as empty text.
     */
    public HierarchicalDatasetCell setValue(String value) {
        domElement.setText(value == null ? "" : value);
        return this;
    }

    public String getValue() {
        return domElement.getText();
    }

    @Override
    public HierarchicalDatasetCell setChanged(boolean changed) {
        super.setChanged(changed);
        return this;
    }

    /**
     * Only the read-only state is written.
     */
    public HierarchicalDatasetCell setReadOnly(boolean readOnly) {
        setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.READONLY_ATTR.toString(), readOnly ? "true" : null);
        return this;
    }

    public HierarchicalDatasetCell setMinimum(String minimum) {
        setAttributeRemoveIfNull("min", minimum);
        return this;
    }

    public HierarchicalDatasetCell setMaximum(String maximum) {
        setAttributeRemoveIfNull("max", maximum);
        return this;
    }

    public HierarchicalDatasetCell setResNumerator(String numerator) {
        setAttributeRemoveIfNull("resnum", numerator);
        return this;
    }

    public HierarchicalDatasetCell setResDenominator(String denominator) {
        setAttributeRemoveIfNull("resden", denominator);
        return this;
    }

    public HierarchicalDatasetCell setResTolerance(String tolerance) {
        setAttributeRemoveIfNull("restol", tolerance);
        return this;
    }

    /** The digits after the point a number is shown with. */
    public HierarchicalDatasetCell setPrecision(String precision) {
        setAttributeRemoveIfNull("precision", precision);
        return this;
    }

    /** The longest text the client takes. */
    public HierarchicalDatasetCell setMaxLength(String maxLength) {
        setAttributeRemoveIfNull("maxlength", maxLength);
        return this;
    }

    /** The characters a text may have. */
    public HierarchicalDatasetCell setCharset(String charset) {
        setAttributeRemoveIfNull("charset", charset);
        return this;
    }

    /** Whether an empty value is taken ("true" or "false"). */
    public HierarchicalDatasetCell setAllowNull(String allowNull) {
        setAttributeRemoveIfNull("allownull", allowNull);
        return this;
    }
}
