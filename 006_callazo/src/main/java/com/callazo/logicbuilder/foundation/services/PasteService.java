package com.callazo.logicbuilder.foundation.services;

import java.awt.datatransfer.DataFlavor;

/**
 * Pastes what the copy service put on the clipboard: items of a program in the native format.
 */
public class PasteService {
    /** The clipboard flavor of copied items: the bytes of the native format. */
    public static final DataFlavor dataFlavor = new DataFlavor("application/x-logic-builder-items; class=\"[B\"", "Logic builder items");
}
