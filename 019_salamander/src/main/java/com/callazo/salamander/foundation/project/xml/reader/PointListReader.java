/*
 * Adds one point to a PointList for each "point" child, in document order. The type goes through
 * PointType.fromString and the three flags through StringUtility.stringToBoolean, read from the
 * attributes PointListWriter writes.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.foundation.types.PointType;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Reads user points (element "pointlist" with one "point" each: name, type, is_trend, is_alarm,
 * show_on_graphic) into a PointList.
 */
public class PointListReader implements Command, PDDConstants {
    private Element pointListElement;
    private PointList pointListInstance;

    public PointListReader(Element pointListElement, PointList pointListInstance) {
        this.pointListElement = pointListElement;
        this.pointListInstance = pointListInstance;
    }

    public void execute() throws Exception {
        // There is no null check here, unlike the other readers, so a null point list element
        // throws NullPointerException.
        Iterator iterator = pointListElement.elementIterator("point");
        while (iterator.hasNext()) {
            Element pointElement = (Element) iterator.next();
            // An empty or unknown type gives a null PointType, which PointListWriter writes back
            // as an empty string. A missing name passes null to addPoint.
            pointListInstance.addPoint(pointElement.attributeValue("name"),
                    PointType.fromString(pointElement.attributeValue("type")),
                    StringUtility.stringToBoolean(pointElement.attributeValue("is_trend")),
                    StringUtility.stringToBoolean(pointElement.attributeValue("is_alarm")),
                    StringUtility.stringToBoolean(pointElement.attributeValue("show_on_graphic")));
        }
    }

    public String getTitle() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }
}
