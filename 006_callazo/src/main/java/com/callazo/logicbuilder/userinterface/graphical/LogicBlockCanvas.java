package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
    }

    private final CanvasInteraction interaction;
    private ControlProgram controlProgram;

    public LogicBlockCanvas(CanvasInteraction interaction) {
        this.interaction = interaction;
        setBackground(Color.WHITE);
        setOpaque(true);
        setPreferredSize(new Dimension(1000, 800));
        MouseAdapter mouse = new MouseAdapter() {
            private Point pressedAt;
            private Receptacle wireStart;

            public void mousePressed(MouseEvent e) {
                pressedAt = e.getPoint();
                wireStart = null;
                if (controlProgram == null || interaction.pressed(pressedAt))
                    return;
                wireStart = findReceptacle(pressedAt, false);
                if (wireStart != null)
                    return;
                Microblock pressed = findMicroblock(pressedAt);
                LogicBlock logicBlock = controlProgram.getLogicBlock();
                logicBlock.getSelectionLord().clear();
                if (pressed != null)
                    logicBlock.getSelectionLord().addMicroblock(pressed);
                repaint();
            }

            public void mouseReleased(MouseEvent e) {
                if (controlProgram == null || pressedAt == null)
                    return;
                if (wireStart != null) {
                    Receptacle end = findReceptacle(e.getPoint(), true);
                    if (end != null)
                        interaction.wireDrawn(wireStart, end);
                } else if (!e.getPoint().equals(pressedAt) && findMicroblock(pressedAt) != null) {
                    interaction.selectionDragged(pressedAt, e.getPoint());
                }
                pressedAt = null;
                wireStart = null;
            }
        };
        addMouseListener(mouse);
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
        LogicBlock logicBlock = controlProgram.getLogicBlock();
        logicBlock.getLogicList().paint(graphics, 1.0f, null, controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        graphics.setColor(Color.BLUE);
        for (Microblock selected : logicBlock.getSelectionLord().getMicroblocks()) {
            Rectangle bounds = selected.getBounds();
            Utility.paintHandle(graphics, bounds.x, bounds.y);
            Utility.paintHandle(graphics, bounds.x + bounds.width, bounds.y);
            Utility.paintHandle(graphics, bounds.x, bounds.y + bounds.height);
            Utility.paintHandle(graphics, bounds.x + bounds.width, bounds.y + bounds.height);
        }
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
