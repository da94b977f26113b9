package com.callazo.logicbuilder.userinterface.common.view;

import com.callazo.green.common.foundation.MostRecentlyUsedList;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ControlProgramPropertyValidation;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the control programs open in the window and the one of them shown (the active one), and
 * tells its observers when either changes.
 */
public class ControlProgramViewInfoLord {
    private final List<ControlProgramViewInfo> controlProgramViewInfos = new ArrayList<ControlProgramViewInfo>();
    private ControlProgramViewInfo currentControlProgramViewInfo;
    private final ObservableOverlord observableOverlord = new ObservableOverlord();
    private final MostRecentlyUsedList mostRecentlyUsedList = new MostRecentlyUsedList(4);

    /** Opens the program in the window and shows it. */
    public void addControlProgram(ControlProgram controlProgram) {
        ControlProgramViewInfo controlProgramViewInfo = new ControlProgramViewInfo(controlProgram);
        controlProgramViewInfos.add(controlProgramViewInfo);
        notifyAvailableControlProgramsChanged();
        activate(controlProgramViewInfo);
    }

    /** Closes the program; when it was shown, the last one opened before it is shown, or none. */
    public void removeControlProgram(ControlProgram controlProgram) {
        ControlProgramViewInfo removed = find(controlProgram);
        if (removed == null)
            return;
        controlProgramViewInfos.remove(removed);
        notifyAvailableControlProgramsChanged();
        if (removed == currentControlProgramViewInfo)
            activate(controlProgramViewInfos.isEmpty() ? null : controlProgramViewInfos.get(controlProgramViewInfos.size() - 1));
    }

    private void activate(final ControlProgramViewInfo controlProgramViewInfo) {
        currentControlProgramViewInfo = controlProgramViewInfo;
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((ActiveControlProgramObserver) observer).controlProgramActivated(controlProgramViewInfo);
            }
        });
    }

    private void notifyAvailableControlProgramsChanged() {
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((ActiveControlProgramObserver) observer).availableControlProgramsChanged();
            }
        });
    }

    private ControlProgramViewInfo find(ControlProgram controlProgram) {
        for (ControlProgramViewInfo controlProgramViewInfo : controlProgramViewInfos) {
            if (controlProgramViewInfo.getControlProgram() == controlProgram)
                return controlProgramViewInfo;
        }
        return null;
    }

    /** Shows the open program. */
    public void activateControlProgram(ControlProgram controlProgram) {
        ControlProgramViewInfo controlProgramViewInfo = find(controlProgram);
        if (controlProgramViewInfo != null && controlProgramViewInfo != currentControlProgramViewInfo)
            activate(controlProgramViewInfo);
    }

    /** The open programs, in the order they were opened, as a read-only view. */
    public List<ControlProgramViewInfo> getControlProgramViewInfos() {
        return Collections.unmodifiableList(controlProgramViewInfos);
    }

    /** The program files used last (opened or saved), the newest first. */
    public MostRecentlyUsedList getMostRecentlyUsedList() {
        return mostRecentlyUsedList;
    }

    public boolean hasControlProgram(ControlProgram controlProgram) {
        return controlProgram != null && find(controlProgram) != null;
    }

    /** The program shown, or null. */
    public ControlProgramViewInfo getCurrentControlProgramViewInfo() {
        return currentControlProgramViewInfo;
    }

    /** The program shown, or null. */
    public ControlProgram getCurrentControlProgram() {
        return currentControlProgramViewInfo == null ? null : currentControlProgramViewInfo.getControlProgram();
    }

    /** Shows the program opened after the one shown (the first after the last). */
    public void nextControlProgram() {
        step(1);
    }

    /** Shows the program opened before the one shown (the last before the first). */
    public void previousControlProgram() {
        step(-1);
    }

    private void step(int by) {
        if (controlProgramViewInfos.size() < 2)
            return;
        int index = controlProgramViewInfos.indexOf(currentControlProgramViewInfo);
        activate(controlProgramViewInfos.get((index + by + controlProgramViewInfos.size()) % controlProgramViewInfos.size()));
    }

    /** The multiblock whose page is shown, or null. */
    public Multiblock getCurrentMultiblock() {
        return currentControlProgramViewInfo == null ? null : currentControlProgramViewInfo.getCurrentMultiblock();
    }

    /** The logic block shown, or null. */
    public LogicBlock getCurrentLogicBlock() {
        return currentControlProgramViewInfo == null ? null : currentControlProgramViewInfo.getCurrentLogicBlock();
    }

    /** The value set the program shown is edited in (its default one), or null. */
    public ValueSetIdentifier getCurrentValueSetIdentifier() {
        ControlProgram controlProgram = getCurrentControlProgram();
        return controlProgram == null ? null : controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
    }

    /** The language the program shown is edited in (that of its value set), or null. */
    public LanguageInfo getCurrentLanguageInfo() {
        ValueSetIdentifier valueSetIdentifier = getCurrentValueSetIdentifier();
        return valueSetIdentifier == null ? null : valueSetIdentifier.getLanguageInfo();
    }

    /**
     * The checks of the program's property values while they are edited, beyond each field's own:
     * the window makes none (the program is validated as a whole instead), so null.
     */
    public ControlProgramPropertyValidation getControlProgramPropertyValidation(ControlProgram controlProgram) {
        return null;
    }

    /**
     * @param inEventQueue true to tell the observer on the AWT event thread
     */
    public void addActiveControlProgramObserver(ActiveControlProgramObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeActiveControlProgramObserver(ActiveControlProgramObserver observer) {
        observableOverlord.removeObserver(observer);
    }
}
