package com.callazo.logicbuilder.userinterface.graphical;

/**
 * Told when a scroll bar's increase or decrease button is pressed.
 */
public interface ScrollBarButtonListener {

	void increaseButtonPressed();

	void decreaseButtonPressed();
}
