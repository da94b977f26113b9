package com.callazo.green.addonsupport.web.menus;

/**
 * The key that chooses a menu entry from the keyboard: a character with a modifier key held.
 */
public class Accelerator {
    public enum Modifier {
        CTRL, ALT, SHIFT
    }

    private final Modifier modifier;
    private final char keyChar;

    Accelerator(Modifier modifier, char keyChar) {
        this.modifier = modifier;
        this.keyChar = keyChar;
    }

    public Modifier getModifier() {
        return modifier;
    }

    public char getKeyChar() {
        return keyChar;
    }
}
