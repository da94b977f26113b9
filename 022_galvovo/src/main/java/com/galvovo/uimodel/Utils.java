package com.galvovo.uimodel;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Utility class to support the access to the document model classes.
 *
 */
public class Utils {

    /** Plumbing.
     * Replaces the content of doc by the string 'value'.
     */
     public static void setDocText(PlainDocument doc, final String value) {
       try {
         // Replaces the whole content in one edit; on failure the old text stays and the error is
         // only logged.
         doc.replace(0, doc.getLength(), value, null);
       } catch (BadLocationException e) {
         System.err.println(e);
         e.printStackTrace();
       }
    }

}
