package com.callazo.logicbuilder.userinterface.graphical;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;

/**
 * The part of the window that shows the control program: its logic page in a scrolled view.
 */
public class ControlProgramUI {
    private final LogicBlockCanvas logicBlockCanvas;
    private final JScrollPane scrollPane;

    public ControlProgramUI(LogicBlockCanvas logicBlockCanvas) {
        this.logicBlockCanvas = logicBlockCanvas;
        this.scrollPane = new JScrollPane(logicBlockCanvas);
    }

    public LogicBlockCanvas getLogicBlockCanvas() {
        return logicBlockCanvas;
    }

    public JComponent getComponent() {
        return scrollPane;
    }

    /** Paints the program again. */
    public void repaint() {
        logicBlockCanvas.repaint();
    }

    /** The component the logic page is drawn on. */
    public JComponent getCanvasComponent() {
        return logicBlockCanvas;
    }

    /** Paints the region of the page again; null paints all of it. */
    public void needsRepainting(DirtyRegion dirtyRegion) {
        logicBlockCanvas.paint(dirtyRegion);
    }

    /** The keys go to the logic page from now on. */
    public void requestFocusToCanvas() {
        logicBlockCanvas.requestFocusInWindow();
    }
}
