/*
 * Writes one "point" child per point, in the order getPoints returns them. Each child carries the
 * display name, the type name and the three flags as attributes.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

/**
 * Writes a point list under the given element, in the form PointListReader reads.
 */
public class PointListWriter implements Command, PDDConstants {
    private Element pointListElement;
    private PointList pointListInstance;

    public PointListWriter(Element pointListElement, PointList pointListInstance) {
        this.pointListElement = pointListElement;
        this.pointListInstance = pointListInstance;
    }

    public void execute() throws Exception {
        // New children are appended after any children the element already holds; neither the
        // element nor the list may be null.
        for (Point point : pointListInstance.getPoints()) {
            Element pointElement = pointListElement.addElement("point");
            // The display name is stored under "name", the attribute PointListReader passes to
            // addPoint.
            pointElement.addAttribute("name", point.getDisplayName());
            // A null type is written as an empty string, which PointType.fromString reads back as
            // null; any other type is written as its constant name, for example "AI".
            pointElement.addAttribute("type", point.getType() == null ? "" : point.getType().name());
            pointElement.addAttribute("is_trend", Boolean.toString(point.isTrend()));
            pointElement.addAttribute("is_alarm", Boolean.toString(point.isAlarm()));
            pointElement.addAttribute("show_on_graphic", Boolean.toString(point.isShowOnGraphic()));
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
