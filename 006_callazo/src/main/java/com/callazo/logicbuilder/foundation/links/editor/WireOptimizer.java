package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Tidies the joints of a wire: repeated joints and joints in the middle of a straight run are
 * dropped, so every joint left is an end or a bend.
 */
public class WireOptimizer {
    private WireOptimizer() {
    }

    /**
     * @return false when the wire has nothing left worth keeping (fewer than two distinct joints)
     */
    public static boolean optimizeJoints(Wire wire) {
        List<Point> joints = wire.getJoints();
        for (int i = joints.size() - 1; i > 0; i--) {
            if (joints.get(i).equals(joints.get(i - 1)))
                joints.remove(i);
        }
        for (int i = joints.size() - 2; i > 0; i--) {
            if (isBetweenOnStraightLine(joints.get(i - 1), joints.get(i), joints.get(i + 1)))
                joints.remove(i);
        }
        return joints.size() >= 2;
    }

    /**
     * Tidies the joints as optimizeJoints(Wire) does, but keeps a joint where a junction of the
     * wire lies, so that what is joined there stays joined.
     */
    public static void optimizeJoints(List<Point> joints, List<Junction> junctions) {
        for (int i = joints.size() - 1; i > 0; i--) {
            if (joints.get(i).equals(joints.get(i - 1)))
                joints.remove(i);
        }
        for (int i = joints.size() - 2; i > 0; i--) {
            if (!isJunctionPoint(joints.get(i), junctions) && isBetweenOnStraightLine(joints.get(i - 1), joints.get(i), joints.get(i + 1)))
                joints.remove(i);
        }
    }

    private static boolean isJunctionPoint(Point point, List<Junction> junctions) {
        for (Junction junction : junctions) {
            if (junction.getJunctionLocation().equals(point))
                return true;
        }
        return false;
    }

    /** The junctions of the list that lie on the straight segment from start to end, ends included. */
    public static List getJunctionsBetweenPoints(Point start, Point end, List junctions) {
        List<Junction> between = new ArrayList<Junction>();
        for (Object junction : junctions) {
            if (isBetweenOnStraightLine(start, ((Junction) junction).getJunctionLocation(), end))
                between.add((Junction) junction);
        }
        return between;
    }

    /**
     * The points with the junction's location put in as a point of its own, on the segment it
     * lies on; the points as they are when it lies on none or is one of them.
     */
    public static List<Point> buildOrderedListOfAllPoints(List<Point> points, Junction junction) {
        List<Point> all = new ArrayList<Point>(points);
        Point location = junction.getJunctionLocation();
        if (all.contains(location))
            return all;
        for (int i = 1; i < all.size(); i++) {
            if (isBetweenOnStraightLine(all.get(i - 1), location, all.get(i))) {
                all.add(i, new Point(location));
                break;
            }
        }
        return all;
    }

    /** True when middle lies on the straight segment from start to end. */
    private static boolean isBetweenOnStraightLine(Point start, Point middle, Point end) {
        long cross = (long) (middle.x - start.x) * (end.y - start.y) - (long) (middle.y - start.y) * (end.x - start.x);
        if (cross != 0)
            return false;
        return Math.min(start.x, end.x) <= middle.x && middle.x <= Math.max(start.x, end.x)
                && Math.min(start.y, end.y) <= middle.y && middle.y <= Math.max(start.y, end.y);
    }
}
