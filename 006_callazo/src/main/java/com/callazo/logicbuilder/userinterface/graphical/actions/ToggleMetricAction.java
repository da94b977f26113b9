/*
 * Check-style action that asks ValueSetService to switch the metric flag of the shown program's
 * default value set. It observes which program is active and resyncs its check from MetricOption
 * on each activation. A click changes the program through the service, marks the program modified,
 * resyncs the check, and then reports to EditorInteraction that editing stopped.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.MetricOption;

import java.awt.event.ActionEvent;

/**
 * Makes the program shown keep its values in metric or American units (its default value set's
 * metric flag, through the value set service); the check follows the program shown.
 */
public class ToggleMetricAction extends InternationalizedAbstractSynchronizedAction implements EnableDisableLord.Enableable, ActiveControlProgramObserver {
    private final LanguageInfo languageInfo;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final ValueSetService valueSetService;
    private final EditorInteraction editorInteraction;
    private final MetricOption metricOption;

    public ToggleMetricAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector,
                              EditorInteraction editorInteraction, MetricOption metricOption) {
        super(languageInfo, "toggle-metric", "resources/toolbar/empty.gif", null, null, null);
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        // The service is looked up once here and then reused on every click.
        this.valueSetService = serviceDirector.getService(ValueSetService.class);
        this.editorInteraction = editorInteraction;
        this.metricOption = metricOption;
        // Registration comes after every field is assigned, so a callback arriving during
        // registration finds the action fully set up.
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, false);
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram != null) {
            // The new flag is the opposite of what MetricOption reports now; for example, if the
            // option reads true, false is passed to the service.
            valueSetService.setMetricForDefaultValueSet(controlProgram, !metricOption.isSelected(), languageInfo);
            // Marks the program as changed so its new unit setting counts as an unsaved edit.
            controlProgram.setModified(true, 0);
        }
        // Runs even when no program is shown, in which case nothing changed and the check is only
        // resynced from the option.
        setSelected(metricOption.isSelected());
        // Runs last, after the flag and the check are both updated.
        editorInteraction.editingStopped(null);
    }

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        // Every newly activated program resyncs the check, since each program may hold a different
        // setting.
        setSelected(metricOption.isSelected());
    }

    /**
     * A change in the set of open programs does not affect the check.
     */
    public void availableControlProgramsChanged() {
    }
}
