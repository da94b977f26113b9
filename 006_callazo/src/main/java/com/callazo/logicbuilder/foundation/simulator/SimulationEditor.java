package com.callazo.logicbuilder.foundation.simulator;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.gcp.simulator.SimulationValue;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * Runs a control program in the simulator and reads back the values of its blocks. The
 * simulator's engine is not part of this build, so nothing implements this here.
 */
public interface SimulationEditor {

    /** Told of what happens while the program is simulated. */
    interface SimulationInteraction {
        void reportError(String errorMessage);

        void simulationStopped();
    }

    /** The value shown beside a receptacle while the program is simulated. */
    interface SimulationDisplayValue {
        SimulationValue getSimulationValue();
    }

    /** Readies the simulation of the program, its values of the value set. */
    void initialize(ControlProgram controlProgram, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier);

    /** @return the value of the microblock's output receptacle at the index */
    SimulationValue createSimulationValue(Microblock microblock, int receptacleIndex) throws Exception;

    /** @return the value shown beside the receptacle, or null for a receptacle not simulated */
    SimulationDisplayValue getSimulationDisplayValue(Receptacle receptacle);

    ValueSetIdentifier getValueSetIdentifier();
}
