package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationPainterLord;

/**
 * Starts simulations of control programs. The simulator's engine is not part of this build, so
 * no foundation here offers the service.
 */
public interface SimulationService {

    SimulationEditor createSimulationEditor(EditorInteraction editorInteraction, SimulationPainterLord simulationPainterLord, SerializeErrorInteraction serializeErrorInteraction,
                                            SimulationEditor.SimulationInteraction simulationInteraction, DesignTimeEnabled designTimeEnabled, Object simulatorConnection);
}
