package com.callazo.green.addonsupport.web.menus;

/**
 * Makes accelerators.
 */
public class Accelerators {
    private Accelerators() {
    }

    /** The character with the control key held. */
    public static Accelerator ctrl(char keyChar) {
        return new Accelerator(Accelerator.Modifier.CTRL, keyChar);
    }
}
