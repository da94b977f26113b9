package com.callazo.salamander.foundation.units;

import com.callazo.salamander.foundation.project.Overridable;
import com.callazo.salamander.foundation.project.Override;

import java.util.List;

import org.dom4j.Element;

/**
 * Brings user overrides into the unit system a text is shown in. An override entered in the other
 * system is converted with the unit of its input in the raw (unconverted) text, found by the
 * input's name.
 */
public class OverrideUnitConverter {

    public void convert(List<Overridable> overrides, Element source, Element rawSequence, boolean makeMetric) {
        if (overrides == null)
            return;
        for (Overridable overridable : overrides) {
            if (!(overridable instanceof Override) || overridable.isMetric() == makeMetric)
                continue;
            Override override = (Override) overridable;
            Element input = (Element) rawSequence.selectSingleNode("descendant-or-self::input[@name='" + override.getName() + "']");
            if (input == null)
                continue;
            Units unit = Units.find(input.attributeValue("units"));
            if (unit == null)
                continue;
            UnitConversion conversion = makeMetric ? unit.getToMetric() : unit.getToEnglish();
            override.setValue(HtmlUnitConverter.convertValue(conversion, override.getValue()));
            override.setMetric(makeMetric);
        }
    }
}
