/*
 * Motif scroll bar UI whose arrow buttons report mouse presses to registered
 * ScrollBarButtonListeners. Each button gets a listener when it is created: the increase button
 * calls increaseButtonPressed and the decrease button calls decreaseButtonPressed on every
 * registered listener.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.sun.java.swing.plaf.motif.MotifScrollBarUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;

/**
 * Extension of MotifScrollBarUI to allow notification listeners for the increase and decrease buttons.
 *
 */
public class MotifScrollBarUIEx extends MotifScrollBarUI implements ListenableScrollBar {
	
	/**
	 * Raw list; duplicates are kept, so a listener added twice is notified twice, and listeners
	 * are notified in the order they were added.
	 */
	private List listeners = new ArrayList();
	
	@Override
	public void addScrollBarButtonListener(ScrollBarButtonListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeScrollBarButtonListener(ScrollBarButtonListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected JButton createDecreaseButton(int orientation) {
		JButton button = super.createDecreaseButton(orientation);
		button.addMouseListener(new MouseAdapter(){

			@Override
			public void mousePressed(MouseEvent e) {
				// Fires on mouse press, not on click, once per press.
				notifyButtonPress(false);
			}
			
		});
		return button;
	}

	@Override
	protected JButton createIncreaseButton(int orientation) {
		JButton button = super.createIncreaseButton(orientation);
		button.addMouseListener(new MouseAdapter(){

			@Override
			public void mousePressed(MouseEvent e) {
				notifyButtonPress(true);
			}
			
		});
		return button;
	}

	/**
	 * The flag picks which callback runs: true for increase, false for decrease.
	 */
	private void notifyButtonPress(boolean isIncrease){
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			ScrollBarButtonListener listener = (ScrollBarButtonListener) i.next();
			if (isIncrease){
				listener.increaseButtonPressed();
			}else{
				listener.decreaseButtonPressed();
			}
		}
	}
	

}
