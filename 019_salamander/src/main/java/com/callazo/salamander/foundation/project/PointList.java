package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.types.PointType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The points of an equipment, an ICE or an engineering option, in order.
 */
public class PointList {
    private final List<Point> points = new ArrayList<Point>();

    public void addPoint(Point point) {
        points.add(point);
    }

    public Point addPoint(String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic) {
        Point point = new Point(displayName, type, isTrend, isAlarm, isShowOnGraphic);
        points.add(point);
        return point;
    }

    public void addPoints(PointList pointList) {
        if (pointList != null)
            points.addAll(pointList.points);
    }

    public List<Point> getPoints() {
        return points;
    }

    public int getSize() {
        return points.size();
    }

    public Iterator<Point> iterator() {
        return points.iterator();
    }

    /** A new list with copies of the points. */
    public PointList copy() {
        PointList copy = new PointList();
        for (Point point : points)
            copy.addPoint(point.copy());
        return copy;
    }

    /**
     * A count by kind: 0 to 7 count the points of that type index (AI, AO, BI, BO, AV, BV, loop,
     * schedule), 8 the trended points, 9 the alarmed points and 10 the points shown on the
     * graphic; any other index gives 0.
     */
    public int getSize(int index) {
        int count = 0;
        for (Point point : points) {
            boolean counts;
            switch (index) {
                case 8: counts = point.isTrend(); break;
                case 9: counts = point.isAlarm(); break;
                case 10: counts = point.isShowOnGraphic(); break;
                default: counts = point.getTypeIndex() == index;
            }
            if (counts)
                count++;
        }
        return count;
    }
}
