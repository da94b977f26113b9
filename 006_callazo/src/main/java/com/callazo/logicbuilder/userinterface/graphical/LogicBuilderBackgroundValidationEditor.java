package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;
import com.callazo.logicbuilder.foundation.validation.ValidationService;

/**
 * Validates the window's programs for their classification and tells its observers the mistakes
 * found, so that the window's lords follow them.
 */
public class LogicBuilderBackgroundValidationEditor {
    private final ValidationService validationService;
    private final ObservableOverlord observableOverlord = new ObservableOverlord();

    public LogicBuilderBackgroundValidationEditor(ServiceDirector serviceDirector) {
        this.validationService = serviceDirector.getService(ValidationService.class);
    }

    /**
     * @param inEventQueue true to tell the observer on the AWT event thread
     */
    public void addValidationObserver(ValidationResultsObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    /** Validates the program now; the observers are told the mistakes found. */
    /**
     * Stops the validation under way: none is ever, since validate runs on its caller's thread to
     * its end.
     */
    public void cancelCurrentValidation() {
    }

    public ErrorList validate(final ControlProgram controlProgram) {
        final ErrorList mistakes = new ErrorList();
        validationService.validateImmediately(controlProgram, mistakes);
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((ValidationResultsObserver) observer).validationResultsChanged(mistakes, controlProgram);
            }
        });
        return mistakes;
    }
}
