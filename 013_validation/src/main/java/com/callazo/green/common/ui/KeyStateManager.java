package com.callazo.green.common.ui;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

/**
 * Knows which modifier keys are held down now, from the key events of the whole application.
 */
public class KeyStateManager implements KeyEventDispatcher {
    private boolean altKeyPressed;
    private boolean controlKeyPressed;

    /** Follows the key events from now on. */
    public KeyStateManager() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }

    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_PRESSED || e.getID() == KeyEvent.KEY_RELEASED) {
            boolean pressed = e.getID() == KeyEvent.KEY_PRESSED;
            if (e.getKeyCode() == KeyEvent.VK_ALT)
                altKeyPressed = pressed;
            else if (e.getKeyCode() == KeyEvent.VK_CONTROL)
                controlKeyPressed = pressed;
        }
        return false;
    }

    public boolean isAltKeyPressed() {
        return altKeyPressed;
    }

    public boolean isControlKeyPressed() {
        return controlKeyPressed;
    }
}
