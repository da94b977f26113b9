package com.callazo.logicbuilder.userinterface.graphical;

/**
 * A scroll bar (UI) that tells listeners when its increase or decrease button is pressed.
 */
public interface ListenableScrollBar {

	void addScrollBarButtonListener(ScrollBarButtonListener listener);

	void removeScrollBarButtonListener(ScrollBarButtonListener listener);
}
