package com.callazo.salamander.foundation.units;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * A logic property (named by its GQL expression) whose value needs a unit conversion, with the
 * number format of the result.
 */
public class LogicUnit {
    private final String gqlExpression;
    private final UnitConversion conversionMethod;
    private int digitsLeft = 0;
    private int digitsRight = 1;
    private boolean halfRound = false;

    public LogicUnit(String gqlExpression, UnitConversion conversionMethod) {
        this.gqlExpression = gqlExpression;
        this.conversionMethod = conversionMethod;
    }

    public LogicUnit(String gqlExpression, UnitConversion conversionMethod, int digitsLeft, int digitsRight,
                     boolean halfRound) {
        this(gqlExpression, conversionMethod);
        this.digitsLeft = digitsLeft;
        this.digitsRight = digitsRight;
        this.halfRound = halfRound;
    }

    /**
     * Reads the "logic_unit" children of an element: attributes expression, conversion_method (a
     * UnitConversion name), digits_left, digits_right and half_round. Entries with an unknown
     * conversion method are skipped.
     */
    public static List<LogicUnit> loadLogicUnits(Element logicUnitsElement) {
        List<LogicUnit> units = new ArrayList<LogicUnit>();
        if (logicUnitsElement == null)
            return units;
        Iterator iterator = logicUnitsElement.elementIterator("logic_unit");
        while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            try {
                UnitConversion conversion = UnitConversion.valueOf(element.attributeValue("conversion_method", ""));
                units.add(new LogicUnit(element.attributeValue("expression"), conversion,
                        Integer.parseInt(element.attributeValue("digits_left", "0")),
                        Integer.parseInt(element.attributeValue("digits_right", "1")),
                        Boolean.parseBoolean(element.attributeValue("half_round"))));
            } catch (IllegalArgumentException e) {
                // unknown conversion method or bad number: the entry is left out
            }
        }
        return units;
    }

    public String getGqlExpression() {
        return gqlExpression;
    }

    public UnitConversion getConversionMethod() {
        return conversionMethod;
    }

    public int getDigitsLeft() {
        return digitsLeft;
    }

    public int getDigitsRight() {
        return digitsRight;
    }

    public boolean isHalfRound() {
        return halfRound;
    }
}
