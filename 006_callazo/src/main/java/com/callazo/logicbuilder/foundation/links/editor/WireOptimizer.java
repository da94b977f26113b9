package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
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

    /** True when middle lies on the straight segment from start to end. */
    private static boolean isBetweenOnStraightLine(Point start, Point middle, Point end) {
        long cross = (long) (middle.x - start.x) * (end.y - start.y) - (long) (middle.y - start.y) * (end.x - start.x);
        if (cross != 0)
            return false;
        return Math.min(start.x, end.x) <= middle.x && middle.x <= Math.max(start.x, end.x)
                && Math.min(start.y, end.y) <= middle.y && middle.y <= Math.max(start.y, end.y);
    }
}
