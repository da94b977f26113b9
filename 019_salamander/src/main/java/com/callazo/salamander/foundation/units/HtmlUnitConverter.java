package com.callazo.salamander.foundation.units;

import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.List;

import org.dom4j.Element;

/**
 * Converts the values in a library XHTML text (sequence, BACview or configuration text) between
 * English and metric units. A value is converted when its element carries the attribute "units"
 * naming a known unit (see Units): an input's "value" attribute, or the text of any other element.
 * The attribute is then changed to the label of the new unit. Libraries whose attribute
 * supports_unit_conversion is "false" are left alone.
 */
public class HtmlUnitConverter {
    private final SalConnection connection;
    private final Units.DisplayType displayType;

    public HtmlUnitConverter(SalConnection connection, Units.DisplayType displayType) {
        this.connection = connection;
        this.displayType = displayType;
    }

    public Units.DisplayType getDisplayType() {
        return displayType;
    }

    public void convert(Element source, boolean makeMetric) {
        if (connection != null && "false".equalsIgnoreCase(connection.getSalAttributeValue("supports_unit_conversion")))
            return;
        List elements = source.selectNodes("descendant-or-self::*[@units]");
        for (Object node : elements) {
            Element element = (Element) node;
            String unitName = element.attributeValue("units");
            Units unit = Units.find(unitName);
            if (unit == null)
                continue;
            boolean isMetric = unit.isMetricLabel(unitName);
            if (isMetric == makeMetric)
                continue;
            UnitConversion conversion = makeMetric ? unit.getToMetric() : unit.getToEnglish();
            boolean isInput = element.getName().equalsIgnoreCase("input");
            String value = isInput ? element.attributeValue("value") : element.getText();
            String converted = convertValue(conversion, value);
            if (isInput)
                element.addAttribute("value", converted);
            else
                element.setText(converted);
            element.addAttribute("units", makeMetric ? unit.getMetricLabel() : unit.getEnglishLabel());
        }
    }

    /** Non-numeric values come back unchanged; results keep the decimals of the value, at least one. */
    static String convertValue(UnitConversion conversion, String value) {
        if (value == null)
            return null;
        try {
            double number = Double.parseDouble(value.trim());
            int dot = value.trim().indexOf('.');
            int decimals = dot < 0 ? 1 : Math.max(1, value.trim().length() - dot - 1);
            return UnitConverter.formatNumber(conversion.convert(number), 0, decimals, false);
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
