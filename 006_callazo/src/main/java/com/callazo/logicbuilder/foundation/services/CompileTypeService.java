package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;

/**
 * Sets the equipment classification (the compile type) of control programs and tells its observers.
 */
public class CompileTypeService {
    /**
     * Told when a program's classification changes; the program need not be the one shown.
     */
    public interface CompileTypeObserver {
        void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification);
    }

    private final ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * @param inEventQueue true to tell the observer on the AWT event thread
     */
    public void addCompileTypeObserver(CompileTypeObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    /** Gives the program the classification; a change marks it modified. */
    public void setEquipmentClassification(final ControlProgram controlProgram, final EquipmentClassification equipmentClassification) {
        if (controlProgram.getEquipmentClassification() == equipmentClassification)
            return;
        controlProgram.setEquipmentClassification(equipmentClassification);
        controlProgram.setModified(true, 0);
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((CompileTypeObserver) observer).equipmentClassificationChanged(controlProgram, equipmentClassification);
            }
        });
    }
}
