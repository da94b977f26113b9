package com.callazo.green.report.layout.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The attributes of an element of a rendered report (XHTML): plain attributes (id, class,
 * colspan, cols, alt, src...) and style properties, which go out together as the "style"
 * attribute. A side is given as 1 top, 2 bottom, 3 left, 4 right.
 */
public class ReportAttributes {
    /** No attributes; shared, so it is never changed. */
    public static final ReportAttributes emptyAttributes = new ReportAttributes();
    /** No attributes, as SAX attributes. */
    public static final Attributes emptyAttributesImpl = new AttributesImpl();

    private static final String[] SIDES = {null, "top", "bottom", "left", "right"};

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final Map<String, String> style = new LinkedHashMap<String, String>();

    public ReportAttributes() {
    }

    /** Attributes of the style class given. */
    public ReportAttributes(String styleClass) {
        stuffAttribute("class", styleClass);
    }

    /** A copy of other's attributes, to be changed on its own. */
    public ReportAttributes(ReportAttributes other) {
        attributes.putAll(other.attributes);
        style.putAll(other.style);
    }

    /** The attributes of a rendered element read back: its "style" split into style properties. */
    public ReportAttributes(Attributes atts) {
        for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getQName(i).isEmpty() ? atts.getLocalName(i) : atts.getQName(i);
            if (!"style".equals(name)) {
                stuffAttribute(name, atts.getValue(i));
                continue;
            }
            for (String property : atts.getValue(i).split(";")) {
                int colon = property.indexOf(':');
                if (colon > 0)
                    setStyle(property.substring(0, colon).trim(), property.substring(colon + 1).trim());
            }
        }
    }

    /** Sets a plain attribute; a null value leaves it out. */
    public void stuffAttribute(String name, String value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    protected void setStyle(String property, String value) {
        if (value == null)
            style.remove(property);
        else
            style.put(property, value);
    }

    private static String side(int side) {
        if (side < 1 || side >= SIDES.length)
            throw new IllegalArgumentException("No side " + side);
        return SIDES[side];
    }

    public void setId(String id) {
        stuffAttribute("id", id);
    }

    public void setAlt(String alt) {
        stuffAttribute("alt", alt);
    }

    public void setSrc(String src) {
        stuffAttribute("src", src);
    }

    public void setColspan(int colspan) {
        stuffAttribute("colspan", String.valueOf(colspan));
    }

    /** The number of columns of a table. */
    public void setColumns(int columns) {
        stuffAttribute("cols", String.valueOf(columns));
    }

    public void setTableCellPadding(int padding) {
        stuffAttribute("cellpadding", String.valueOf(padding));
    }

    public void setTableCellSpacing(int spacing) {
        stuffAttribute("cellspacing", String.valueOf(spacing));
    }

    public void setTableLayout(String layout) {
        setStyle("table-layout", layout);
    }

    /** The border of all sides (also the table's "border" attribute). */
    public void setBorderWidth(int width) {
        stuffAttribute("border", String.valueOf(width));
        setStyle("border-width", width + "px");
    }

    public void setBorderWidth(int side, int width) {
        setStyle("border-" + side(side) + "-width", width + "px");
    }

    public void setBorderStyle(String borderStyle) {
        setStyle("border-style", borderStyle);
    }

    public void setBorderColor(String color) {
        setStyle("border-color", color);
    }

    public void setBorderColor(int side, String color) {
        setStyle("border-" + side(side) + "-color", color);
    }

    public void setMarginStyle(int side, String margin) {
        setStyle("margin-" + side(side), margin);
    }

    public void setIndentLeft(String indent) {
        setStyle("padding-left", indent);
    }

    public void setWidthStyle(String width) {
        setStyle("width", width);
    }

    public void setHeightStyle(String height) {
        setStyle("height", height);
    }

    public void setHorizontalAlignment(String alignment) {
        setStyle("text-align", alignment);
    }

    public void setVerticalAlignment(String alignment) {
        setStyle("vertical-align", alignment);
    }

    public void setFontFamily(String family) {
        setStyle("font-family", family);
    }

    public void setFontSize(int points) {
        setStyle("font-size", points + "pt");
    }

    public void setFontStyle(String fontStyle) {
        setStyle("font-style", fontStyle);
    }

    public void setFontWeight(String weight) {
        setStyle("font-weight", weight);
    }

    public void setFontColor(String color) {
        setStyle("color", color);
    }

    /** The style properties as one "style" value ("name:value;" each); null when there are none. */
    private String styleValue() {
        if (style.isEmpty())
            return null;
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, String> entry : style.entrySet())
            value.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
        return value.toString();
    }

    /** The attributes as SAX attributes, the style properties in "style". */
    public Attributes getAttributes() {
        AttributesImpl impl = new AttributesImpl();
        for (Map.Entry<String, String> entry : attributes.entrySet())
            impl.addAttribute("", entry.getKey(), entry.getKey(), "CDATA", entry.getValue());
        String styleValue = styleValue();
        if (styleValue != null)
            impl.addAttribute("", "style", "style", "CDATA", styleValue);
        return impl;
    }

    /** The attributes by name, the style properties in "style". */
    public Properties getAttributesAsProperties() {
        Properties properties = new Properties();
        properties.putAll(attributes);
        String styleValue = styleValue();
        if (styleValue != null)
            properties.setProperty("style", styleValue);
        return properties;
    }

    /** The attributes and each style property by its own name (font-family, font-size, color...). */
    public Properties getExpandedProperties() {
        Properties properties = new Properties();
        properties.putAll(attributes);
        properties.putAll(style);
        return properties;
    }
}
