/*
 * Swing action that prints the current logic block with the standard Java PrinterJob. Firing it
 * registers a one-page Printable and shows the print dialog, then prints unless the user cancels.
 * The Printable calls printPage, which reads the logic block shown again at that moment, measures
 * its figures and scales the graphics down so the figures fit the printable area. Print errors are
 * shown to the user in a message dialog rather than thrown.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;

/**
 * Prints the logic block shown on one page, scaled down to fit it when it is larger.
 */
public class PrintAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;

    public PrintAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord) {
        super(languageInfo, "print", "resources/toolbar/empty.gif", "print-mnemonic", null, "print-accelerator");
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    public void actionPerformed(ActionEvent e) {
        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // Without a program or a logic block there is nothing to paint, so no print job is set up.
        if (controlProgram == null || controlProgramViewInfoLord.getCurrentLogicBlock() == null)
            return;
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new Printable() {
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
                // Only index 0 exists, so the job prints one page. PrinterJob may call print more
                // than once for the same index, so printPage must paint the same way each time.
                if (pageIndex > 0)
                    return NO_SUCH_PAGE;
                printPage((Graphics2D) graphics, pageFormat, controlProgram);
                return PAGE_EXISTS;
            }
        });
        // A cancelled dialog returns false and ends the action before anything is sent to the
        // printer.
        if (!job.printDialog())
            return;
        try {
            job.print();
        } catch (PrinterException exception) {
            // The exception's message is put into the print-failed text and shown over the parent
            // frame, so a failed print does not end the action with an exception.
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("print-failed", exception.getMessage()));
        }
    }

    /** Paints the page of the program into the printable area of the paper. */
    void printPage(Graphics2D graphics, PageFormat pageFormat, ControlProgram controlProgram) {
        // The block is read from the view info lord at painting time, not captured when the action
        // fired.
        LogicList page = controlProgramViewInfoLord.getCurrentLogicBlock().getLogicList();
        Rectangle bounds = page.calculateSmallestRectangle(false);
        // The width and height used run from the origin to the far edges of the bounds, so space
        // left of and above the figures counts as well. Math.max(1, …) keeps an empty page from
        // dividing by zero, and the outer min with 1.0 never enlarges. Example: printable area 468
        // by 648 and bounds x 20, width 980, y 10, height 290 give 468/1000 = 0.468 and 648/300 =
        // 2.16, so the scale is 0.468.
        float scale = (float) Math.min(1.0, Math.min(pageFormat.getImageableWidth() / Math.max(1, bounds.x + bounds.width),
                pageFormat.getImageableHeight() / Math.max(1, bounds.y + bounds.height)));
        // The graphics are translated before scaling, so the paper margin stays unscaled and the
        // figures start at the corner of the printable area.
        graphics.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        graphics.scale(scale, scale);
        page.paint(graphics, scale, null, controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
    }
}
