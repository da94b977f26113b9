package com.callazo.logicbuilder.userinterface.graphical.simulator;

/**
 * Paints the values of a simulated program on the logic page; handed to the simulation service
 * when a simulation is started.
 */
public class SimulationPainterLord {
}
