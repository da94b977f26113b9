package com.callazo.green.common.foundation;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts data of a program's own flavor on the clipboard: the system's, or, where the system has
 * none (a headless process), the process's own.
 */
public final class ClipboardAssistant {
    private static Clipboard processClipboard;

    private ClipboardAssistant() {
    }

    /** The system clipboard, or the process's own when there is no system clipboard. */
    public static synchronized Clipboard getClipboard() {
        if (!GraphicsEnvironment.isHeadless())
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        if (processClipboard == null)
            processClipboard = new Clipboard("process");
        return processClipboard;
    }

    /** Replaces the clipboard's contents with the data, offered only in the flavor given. */
    public static void setClipboard(final byte[] data, final DataFlavor dataFlavor) {
        getClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{dataFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return dataFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor))
                    throw new UnsupportedFlavorException(flavor);
                return data.clone();
            }
        }, null);
    }
}
