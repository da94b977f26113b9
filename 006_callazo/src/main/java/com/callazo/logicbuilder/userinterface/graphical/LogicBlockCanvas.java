package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * The logic page of the current control program: the window's editor interpreter paints it and
 * takes the user's gestures on it (selecting, moving, drawing wires), but for the presses the
 * application takes up (a block added from the palette, pasted items dropped), the context menu
 * and the double click that edits a block's properties.
 */
public class LogicBlockCanvas extends JComponent {
    /**
     * What the canvas asks of the window when the user presses, drags or releases on the page.
     */
    public interface CanvasInteraction {
        /** A press on the page; true when it was used (a block added from the palette). */
        boolean pressed(Point point);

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
     * window takes up) and paints the page; null until the window gives it.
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
            /** True while the gestures of a press of the left button go to the editor interpreter. */
            private boolean interpreting;

            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                Point pressedAt = toPage(e.getPoint());
                interpreting = false;
                boolean rightButton = SwingUtilities.isRightMouseButton(e);
                if (controlProgram == null || editorInterpreter == null || (!rightButton && interaction.pressed(pressedAt)))
                    return;
                interpreting = !rightButton;
                editorInterpreter.mousePressed(pressedAt, rightButton);
                repaint();
                interaction.selectionChanged();
                if (rightButton) {
                    editorInterpreter.mouseReleased(pressedAt, true);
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
                if (!interpreting)
                    return;
                editorInterpreter.mouseReleased(toPage(e.getPoint()), false);
                repaint();
                interaction.selectionChanged();
            }

            public void mouseClicked(MouseEvent e) {
                if (interpreting)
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
            for (int x = 0; x < getWidth() / zoomFactor; x += Utility.GRID_SIZE) {
                for (int y = 0; y < getHeight() / zoomFactor; y += Utility.GRID_SIZE)
                    graphics.drawLine(x, y, x, y);
            }
        }
        LogicBlock logicBlock = controlProgram.getLogicBlock();
        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        if (editorInterpreter != null) {
            // the page as the editor at work shows it (the selection's handles, a move's rerouted wires)
            editorInterpreter.paint(graphics, zoomFactor, null, valueSetIdentifier);
        } else {
            logicBlock.getLogicList().paint(graphics, zoomFactor, null, valueSetIdentifier);
        }
        for (Decorator decorator : new ArrayList<Decorator>(postDecorators))
            decorator.paintDecorator(graphics, logicBlock, zoomFactor, null, valueSetIdentifier.getLanguageInfo(), valueSetIdentifier);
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
}
