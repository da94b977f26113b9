/*
 * Searches, through the link service, for what the focused junction container is joined to, and
 * hands the results to a LinkResultsDialog. That dialog highlights a picked result through the
 * selection service. Both services are looked up once, when the action is built. actionPerformed
 * ends silently without a program, a shown logic block or a focused junction container. It shows
 * the "nothing-found" message when the search returns an empty list.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.userinterface.common.swing.LinkResultsDialog;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

/**
 * Lists everything the selected wire or label is connected to, and shows the one picked.
 */
public class HighlightConnectionAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final ControlProgramUI controlProgramUI;
    private final LinkService linkService;
    private final SelectionService selectionService;

    public HighlightConnectionAction(JFrame parent, LanguageInfo languageInfo, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI) {
        super(languageInfo, "highlight-connection", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        // The services are fetched at construction, so the service director must already hold both
        // of them when this action is created.
        this.linkService = serviceDirector.getService(LinkService.class);
        this.selectionService = serviceDirector.getService(SelectionService.class);
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (controlProgram == null || logicBlock == null)
            return;
        Object focused = logicBlock.getSelectionLord().getFocusedObject();
        // Only the focused object counts, not the rest of the selection. Anything that is not a
        // JunctionContainer ends the action with no message.
        if (!(focused instanceof JunctionContainer))
            return;
        List<LinkService.Result> results = linkService.findConnections((JunctionContainer) focused);
        if (results.isEmpty()) {
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("nothing-found"));
            return;
        }
        LinkResultsDialog dialog = new LinkResultsDialog(parent, controlProgramViewInfoLord, controlProgramUI,
                new LinkResultsDialog.SelectionServiceHighlighter(selectionService), languageInfo);
        // The cast requires the focused container to be Highlightable as well. The view's current
        // value set identifier and language info go to the dialog with the results, under the
        // "connections-title" key.
        dialog.show(controlProgram, logicBlock, (Highlightable) focused, results, "connections-title", controlProgramViewInfoLord.getCurrentValueSetIdentifier(),
                controlProgramViewInfoLord.getCurrentLanguageInfo(), false);
    }
}
