/*
 * Shows where links into the focused object come from. On trigger it takes the current program and
 * logic block and gets the focused object from the block's selection lord. If that object is a
 * JunctionContainer, it asks LinkService for the sources of its link. With no source, a localized
 * message is shown; otherwise a LinkResultsDialog lists every source, starting from the first
 * result's highlightable. The two protected methods let a subclass change which object counts as
 * focused and how results are highlighted.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.swing.LinkResultsDialog;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

public class GoToSourceAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private LinkService linkService;
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramUI controlProgramUI;
    private InternationalizationLord internationalizationLord;
    /**
     * Protected so that subclasses overriding getSelectionHighlighter can reach the selection
     * service.
     */
    protected SelectionService selectionService;

    public GoToSourceAction(JFrame parent, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, InternationalizationLord internationalizationLord)
    {
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "go-to-source", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        this.internationalizationLord = internationalizationLord;
        linkService = serviceDirector.getService(LinkService.class);
        selectionService = serviceDirector.getService(SelectionService.class);
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram= controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Nothing happens without an open program and logic block or without a focused object.
        // Focused objects that are not JunctionContainers are ignored as well.
        if ((controlProgram == null) || (logicBlock == null))
            return;
        // Only the JunctionContainer branch fills this list.
        List<LinkService.Result> sources = null;
        Object typedObject = getFocusedObject(logicBlock);
        if (typedObject == null)
            return;
        ValueSetIdentifier currentValueSetIdentifier = controlProgramViewInfoLord.getCurrentValueSetIdentifier();
        LanguageInfo currentLanguageInfo = controlProgramViewInfoLord.getCurrentLanguageInfo();
        if (typedObject instanceof JunctionContainer) {
            JunctionContainer junctionContainer = (JunctionContainer)typedObject;
            sources = linkService.findLinkSourceOfLink(junctionContainer);
            // An empty source list ends the action after showing the "no-source-found" text in the
            // application language.
            if (sources.size() == 0) {
                GenericMessageDialog.displayMessage(parent, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord.getCurrentApplicationLanguageInfo().getText("no-source-found"));
                return;
            }
            // The first source gives the highlightable the dialog starts on, while the full list
            // is still passed in for display.
            LinkService.Result result = sources.get(0);
            LinkResultsDialog dialog = new LinkResultsDialog(parent, controlProgramViewInfoLord, controlProgramUI, getSelectionHighlighter(), internationalizationLord.getCurrentApplicationLanguageInfo());
            // show dialog
            dialog.show(controlProgram, logicBlock, result.getHighlightable(), sources, "search-results-title", currentValueSetIdentifier, currentLanguageInfo, true);
        }
    }

    /**
     * By default, the focused object comes from the given block's selection lord.
     */
    protected Object getFocusedObject(LogicBlock logicBlock) {
        return logicBlock.getSelectionLord().getFocusedObject();
    }

    /**
     * A new highlighter wrapping the selection service is built each time this is called.
     */
    protected LinkResultsDialog.SelectionHighlighter getSelectionHighlighter() {
        return new LinkResultsDialog.SelectionServiceHighlighter(selectionService);
    }
}
