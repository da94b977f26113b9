package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.types.PointType;

/**
 * One point of a point list: its name, type and whether it is trended, alarmed and shown on the
 * graphic.
 */
public class Point {
    private String displayName;
    private PointType type;
    private boolean trend;
    private boolean alarm;
    private boolean showOnGraphic;

    public Point(String displayName, PointType type, boolean trend, boolean alarm, boolean showOnGraphic) {
        this.displayName = displayName;
        this.type = type;
        this.trend = trend;
        this.alarm = alarm;
        this.showOnGraphic = showOnGraphic;
    }

    public String getDisplayName() {
        return displayName;
    }

    public PointType getType() {
        return type;
    }

    /** The position of the type in PointType: 0 to 3 are hardware points, 4 and 5 software values; -1 without a type. */
    public int getTypeIndex() {
        return type == null ? -1 : type.ordinal();
    }

    public boolean isTrend() {
        return trend;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public boolean isShowOnGraphic() {
        return showOnGraphic;
    }

    public Point copy() {
        return new Point(displayName, type, trend, alarm, showOnGraphic);
    }
}
