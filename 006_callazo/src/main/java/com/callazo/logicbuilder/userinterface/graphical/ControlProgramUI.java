package com.callazo.logicbuilder.userinterface.graphical;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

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
}
