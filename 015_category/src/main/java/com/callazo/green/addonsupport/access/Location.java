package com.callazo.green.addonsupport.access;

/**
 * A location (a node of the geographic or network tree) as add-ons see it: what an operator's
 * privileges are asked for (see the web operator's privilege set).
 */
public interface Location {
}
