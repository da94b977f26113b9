/*
 * Static helpers around JFileChooser and JOptionPane; both file dialogs go through the
 * four-argument openFile, which returns the chosen file or null when the dialog is not approved.
 */
package com.callazo.salamander.common.swing;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class DialogUtility
{
     /** Open file chooser defaults to dialog title Open */
    public static File openFile (JComponent parent, FileFilter filter, String current)
    {
        // A null label keeps the chooser's own title and approve button text.
        return openFile (parent, filter, current, null);
    }
    
    public static File openFile (JComponent parent, FileFilter filter, String startDirPath, String approve)
    {
        JFileChooser chooser = new JFileChooser (startDirPath);
        // The title is only replaced by a non-empty label, yet any non-null label, even an empty
        // one, becomes the approve button text.
        if (approve != null && !"".equals(approve))
            chooser.setDialogTitle(approve);
        chooser.setFileFilter (filter);
        if (approve != null)
            chooser.setApproveButtonText (approve);
        int returnVal = chooser.showOpenDialog (parent);
        if (returnVal == JFileChooser.APPROVE_OPTION)
            return chooser.getSelectedFile ();
        return null;
    }
    
    /** Save file dialog defaults to dialog button Save */
    public static File saveFile (JComponent parent,  FileFilter filter, String current)
    {
        // Uses the open dialog with Save as both its title and its approve button text.
        String approve = "Save";
        return openFile (parent, filter, current, approve);
    }
    
    public static void displayError (JComponent parent, String title, String message)
    {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }
    
    public static int displayConfirmation (JComponent parent, String message)
    {
        // Returns the JOptionPane option chosen: YES_OPTION, NO_OPTION, or CLOSED_OPTION when the
        // dialog is dismissed.
        return JOptionPane.showConfirmDialog(parent, message, "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    }
    
    public static void displayInfo (JComponent parent, String message)
    {
        JOptionPane.showMessageDialog(parent, message, "Info", JOptionPane.INFORMATION_MESSAGE);
    }
}
