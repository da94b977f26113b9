package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * The logic page of the current control program: paints its logic block and hands the user's
 * presses and wire drags to the application, which edits the program through the foundation's
 * services.
 */
public class LogicBlockCanvas extends JComponent {
    /** How far (in pixels) from a receptacle a press still starts or ends a wire there. */
    private static final int RECEPTACLE_REACH = 6;

    /**
     * What the canvas asks of the window when the user presses, drags or releases on the page.
     */
    public interface CanvasInteraction {
        /** A press on the page; true when it was used (a block added from the palette). */
        boolean pressed(Point point);

        /** A drag from one output receptacle to another block's input receptacle. */
        void wireDrawn(Receptacle from, Receptacle to);

        /** A drag of the selected items from one point of the page to another. */
        void selectionDragged(Point from, Point to);

        /** A press selected another item, or none. */
        void selectionChanged();

        /** A double click on a microblock: its properties are to be edited. */
        void microblockDoubleClicked(Microblock microblock);

        /** A press of the right button, after it selected what is under it: the context menu is to show there. */
        void contextMenuRequested(Point componentPoint);
    }

    /**
     * Paints over the page after the page itself (a highlight of found items, say).
     */
    public interface Decorator {
        void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo,
                            ValueSetIdentifier valueSetIdentifier);
    }

    private final CanvasInteraction interaction;
    private ControlProgram controlProgram;
    private final List<Decorator> postDecorators = new ArrayList<Decorator>();
    private boolean gridVisible;
    /**
     * The window's editor interpreter, which takes the gestures on the page (but the presses the
     * window takes up, and the context menu's) and paints the page; null while the canvas selects,
     * moves and wires by itself.
     */
    private UIEditorInterpreter editorInterpreter;
    private float zoomFactor = 1.0f;

    public LogicBlockCanvas(CanvasInteraction interaction) {
        this.interaction = interaction;
        setBackground(Color.WHITE);
        setOpaque(true);
        setPreferredSize(new Dimension(1000, 800));
        setFocusable(true);
        MouseAdapter mouse = new MouseAdapter() {
            private Point pressedAt;
            private Receptacle wireStart;
            /** True while the gestures of the press go to the editor interpreter. */
            private boolean interpreting;

            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                pressedAt = toPage(e.getPoint());
                wireStart = null;
                interpreting = false;
                boolean rightButton = SwingUtilities.isRightMouseButton(e);
                if (controlProgram == null || (!rightButton && interaction.pressed(pressedAt)))
                    return;
                if (editorInterpreter != null) {
                    interpreting = !rightButton;
                    editorInterpreter.mousePressed(pressedAt, rightButton);
                    repaint();
                    interaction.selectionChanged();
                    if (rightButton) {
                        editorInterpreter.mouseReleased(pressedAt, true);
                        pressedAt = null;
                        interaction.contextMenuRequested(e.getPoint());
                    }
                    return;
                }
                if (!rightButton)
                    wireStart = findReceptacle(pressedAt, false);
                if (wireStart != null)
                    return;
                Microblock pressed = findMicroblock(pressedAt);
                LogicBlock logicBlock = controlProgram.getLogicBlock();
                logicBlock.getSelectionLord().clear();
                if (pressed != null) {
                    logicBlock.getSelectionLord().addMicroblock(pressed);
                } else {
                    Wire wire = findWire(pressedAt);
                    if (wire != null)
                        logicBlock.getSelectionLord().addWire(wire);
                }
                repaint();
                interaction.selectionChanged();
                if (rightButton) {
                    pressedAt = null;
                    interaction.contextMenuRequested(e.getPoint());
                }
            }

            public void mouseDragged(MouseEvent e) {
                if (interpreting)
                    editorInterpreter.mouseDragged(toPage(e.getPoint()), false);
            }

            public void mouseMoved(MouseEvent e) {
                if (controlProgram != null && editorInterpreter != null)
                    editorInterpreter.mouseMoved(toPage(e.getPoint()), false);
            }

            public void mouseReleased(MouseEvent e) {
                if (controlProgram == null || pressedAt == null)
                    return;
                Point releasedAt = toPage(e.getPoint());
                if (interpreting) {
                    editorInterpreter.mouseReleased(releasedAt, false);
                    pressedAt = null;
                    repaint();
                    interaction.selectionChanged();
                    return;
                }
                if (wireStart != null) {
                    Receptacle end = findReceptacle(releasedAt, true);
                    if (end != null)
                        interaction.wireDrawn(wireStart, end);
                } else if (!releasedAt.equals(pressedAt) && findMicroblock(pressedAt) != null) {
                    interaction.selectionDragged(pressedAt, releasedAt);
                }
                pressedAt = null;
                wireStart = null;
            }

            public void mouseClicked(MouseEvent e) {
                if (controlProgram != null && interpreting)
                    editorInterpreter.mouseClicked(toPage(e.getPoint()), false, e.getModifiersEx(), e.getClickCount());
                if (controlProgram == null || e.getClickCount() != 2)
                    return;
                Microblock clicked = findMicroblock(toPage(e.getPoint()));
                if (clicked != null)
                    interaction.microblockDoubleClicked(clicked);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The program shown, or null for an empty page. */
    public void setControlProgram(ControlProgram controlProgram) {
        this.controlProgram = controlProgram;
        repaint();
    }

    /** Paints the region again; null paints the whole page. */
    public void paint(DirtyRegion dirtyRegion) {
        repaint();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D graphics = (Graphics2D) g;
        graphics.setColor(getBackground());
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (controlProgram == null)
            return;
        graphics.scale(zoomFactor, zoomFactor);
        if (gridVisible) {
            graphics.setColor(Color.LIGHT_GRAY);
            for (int x = 0; x < getWidth(); x += Utility.GRID_SIZE) {
                for (int y = 0; y < getHeight(); y += Utility.GRID_SIZE)
                    graphics.drawLine(x, y, x, y);
            }
        }
        LogicBlock logicBlock = controlProgram.getLogicBlock();
        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        if (editorInterpreter != null) {
            // the page as the editor at work shows it (the selection's handles, a move's rerouted wires)
            editorInterpreter.paint(graphics, zoomFactor, null, valueSetIdentifier);
            for (Decorator decorator : new ArrayList<Decorator>(postDecorators))
                decorator.paintDecorator(graphics, logicBlock, zoomFactor, null, valueSetIdentifier.getLanguageInfo(), valueSetIdentifier);
            return;
        }
        logicBlock.getLogicList().paint(graphics, zoomFactor, null, valueSetIdentifier);
        for (Decorator decorator : new ArrayList<Decorator>(postDecorators))
            decorator.paintDecorator(graphics, logicBlock, zoomFactor, null, valueSetIdentifier.getLanguageInfo(), valueSetIdentifier);
        graphics.setColor(Color.BLUE);
        for (Wire selected : logicBlock.getSelectionLord().getWires()) {
            for (Point joint : selected.getJoints())
                Utility.paintHandle(graphics, joint.x, joint.y);
        }
        for (Microblock selected : logicBlock.getSelectionLord().getMicroblocks()) {
            Rectangle bounds = selected.getBounds();
            Utility.paintHandle(graphics, bounds.x, bounds.y);
            Utility.paintHandle(graphics, bounds.x + bounds.width, bounds.y);
            Utility.paintHandle(graphics, bounds.x, bounds.y + bounds.height);
            Utility.paintHandle(graphics, bounds.x + bounds.width, bounds.y + bounds.height);
        }
    }

    /** The page's point under a point of the component. */
    private Point toPage(Point point) {
        return new Point(Math.round(point.x / zoomFactor), Math.round(point.y / zoomFactor));
    }

    /** Shows the page at the size, 1 being its own. */
    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
        setPreferredSize(new Dimension(Math.round(1000 * zoomFactor), Math.round(800 * zoomFactor)));
        revalidate();
        repaint();
    }

    /** The gestures on the page go to the interpreter, and it paints the page, from now on. */
    public void setUIEditorInterpreter(UIEditorInterpreter editorInterpreter) {
        this.editorInterpreter = editorInterpreter;
        repaint();
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
        repaint();
    }

    public void addPostDecorator(Decorator decorator) {
        postDecorators.add(decorator);
        repaint();
    }

    public void removePostDecorator(Decorator decorator) {
        postDecorators.remove(decorator);
        repaint();
    }

    /**
     * Scrolls the page so that the rectangle (of the page) is in the middle of the view; with
     * ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD, of the part of the view above or below the area
     * of the screen to avoid (a dialog over the view), whichever is larger.
     */
    public void scrollToCenterRectangle(Rectangle rectangle, Rectangle screenBoundsToAvoid, int method) {
        Rectangle visible = getVisibleRect();
        Rectangle free = new Rectangle(visible);
        if (method == ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD && screenBoundsToAvoid != null && !screenBoundsToAvoid.isEmpty() && isShowing()) {
            Point viewOnScreen = getLocationOnScreen();
            Rectangle avoid = new Rectangle(screenBoundsToAvoid);
            avoid.translate(-viewOnScreen.x, -viewOnScreen.y);
            if (avoid.intersects(visible)) {
                int above = avoid.y - visible.y;
                int below = visible.y + visible.height - (avoid.y + avoid.height);
                if (above >= below)
                    free.height = Math.max(above, 1);
                else {
                    free.y = avoid.y + avoid.height;
                    free.height = Math.max(below, 1);
                }
            }
        }
        int x = Math.round((rectangle.x + rectangle.width / 2f) * zoomFactor) - (free.x - visible.x) - free.width / 2;
        int y = Math.round((rectangle.y + rectangle.height / 2f) * zoomFactor) - (free.y - visible.y) - free.height / 2;
        scrollRectToVisible(new Rectangle(x, y, visible.width, visible.height));
    }

    /** The topmost microblock of the page under the point, or null. */
    public Microblock findMicroblock(Point point) {
        Microblock found = null;
        for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocks()) {
            if (microblock.getBounds().contains(point))
                found = microblock;
        }
        return found;
    }

    /** A wire of the page that runs within reach of the point, or null. */
    public Wire findWire(Point point) {
        for (Wire wire : controlProgram.getLogicBlock().getLogicList().getWires()) {
            List<Point> joints = wire.getJoints();
            for (int i = 1; i < joints.size(); i++) {
                if (Line2D.ptSegDist(joints.get(i - 1).x, joints.get(i - 1).y, joints.get(i).x, joints.get(i).y, point.x, point.y) <= RECEPTACLE_REACH)
                    return wire;
            }
        }
        return null;
    }

    /** The input or output receptacle of a block on the page within reach of the point, or null. */
    public Receptacle findReceptacle(Point point, boolean input) {
        for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocks()) {
            for (Receptacle receptacle : input ? microblock.getInputReceptacles() : microblock.getOutputReceptacles()) {
                if (receptacle.getLocation().distance(point) <= RECEPTACLE_REACH)
                    return receptacle;
            }
        }
        return null;
    }
}
