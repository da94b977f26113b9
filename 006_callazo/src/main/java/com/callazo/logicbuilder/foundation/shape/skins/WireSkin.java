package com.callazo.logicbuilder.foundation.shape.skins;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.List;

/**
 * How wires (and wires being drawn or reshaped) are drawn: a line through their joints.
 */
public class WireSkin {

    /** Draws the line through the joints, in a wire's gray. */
    public void paint(Graphics2D graphics, List<Point> joints, Type type, LanguageInfo languageInfo) {
        graphics.setColor(Color.GRAY);
        drawLine(graphics, joints);
    }

    /** Draws a handle at each joint, in the color. */
    public void paintHandles(Graphics2D graphics, List<Point> joints, Type type, Color color) {
        graphics.setColor(color);
        for (Point joint : joints)
            Utility.paintHandle(graphics, joint.x, joint.y);
    }

    /** Draws the line through the joints wider, in the color. */
    public void highlight(Graphics2D graphics, List<Point> joints, Type type, Color color) {
        Stroke stroke = graphics.getStroke();
        graphics.setColor(color);
        graphics.setStroke(new BasicStroke(3));
        drawLine(graphics, joints);
        graphics.setStroke(stroke);
    }

    private static void drawLine(Graphics2D graphics, List<Point> joints) {
        for (int i = 1; i < joints.size(); i++)
            graphics.drawLine(joints.get(i - 1).x, joints.get(i - 1).y, joints.get(i).x, joints.get(i).y);
    }
}
