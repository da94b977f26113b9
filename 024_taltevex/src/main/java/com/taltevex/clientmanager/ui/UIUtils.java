package com.taltevex.clientmanager.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.FileUtils;
import com.taltevex.clientmanager.export.ExportUtils;
import com.taltevex.clientmanager.export.Exporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

/** Library of useful routines for operations relating to the user interface.
 * Many of these are simple and might be considered a bit superfluous, but they act more or less as macros
 * to reduce the amount of code in other classes that is devoted to infrastructure.
 */
public class UIUtils {

    /** Embeds the given widget into the given <code>JPanel</code>, using BorderLayout.CENTER.
     * This procedure calls {@link java.awt.Container#removeAll()} first.
     * @param container The container in which to embed <code>widget</code>.
     * @param widget The component to embed in <code>container</code>.
     */
    public static void embedWidget(JPanel container, JComponent widget) {
        // Anything already in the container is discarded, so only the given widget is shown
        // afterwards.
        container.removeAll();
        container.setLayout(new BorderLayout());
        container.add(widget,BorderLayout.CENTER);
        container.revalidate();
        container.repaint();
    }

    /** Links the given button and widget together so that the widget is enabled if and only if the
     * button is 'on'.  Optionally, focus will be given to the widget when the button is activated.
     * The button is deselected and the widget disabled initially.
     * @param button The on/off button
     * @param widget The Component to toggle on/off depending on the state of the button
     * @param requestFocus True to focus on the widget, False to not.
     */
    public static void enabledBuddy(final AbstractButton button, final JComponent widget, final boolean requestFocus) {
        button.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                widget.setEnabled(button.isSelected());
                if(requestFocus && button.isSelected())
                    widget.requestFocus();
            }
        });
        // The listener is installed before deselecting, so the initial state is also pushed
        // through it. The widget is disabled explicitly in case the button was already off and no
        // event fired.
        button.setSelected(false);
        widget.setEnabled(false);
    }

    /** Pads the given component with transparent space on every side to the given weight, returning a
     * <code>Box</code> containing the result.
     * @param page The component to pad.
     * @param padweight The width of the padding space to add.
     * @return The <code>Box</code> containing the fully padded component.
     */
    public static Box padLayout(Component page, int padweight) {
        Box shell = Box.createHorizontalBox();
        Box innerShell = Box.createVerticalBox();
        innerShell.add(Box.createVerticalStrut(padweight));
        innerShell.add(page);
        innerShell.add(Box.createVerticalStrut(padweight));
        shell.add(Box.createHorizontalStrut(padweight));
        shell.add(innerShell);
        shell.add(Box.createHorizontalStrut(padweight));
        return shell;
    }

    /** Invokes a file|open 'browse' dialog for the given parent window.
     * @param chooserParent Component to use as the parent for JFileChooser dialog box
     * @param title The dialog box title
     * @param defaultDir The directory in which to default the browse box
     * @param defaultFilter The default filter for the browse box
     * @return The selected <code>File</code>, or <code>null</code> if the dialog was canceled
     */
    public static File showOpenDialog(Component chooserParent, String title, File defaultDir, FileFilter defaultFilter) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setCurrentDirectory(defaultDir);
        chooser.setFileFilter(defaultFilter);

        int result = chooser.showOpenDialog(chooserParent);
        File file = chooser.getSelectedFile();

        // The selected file is ignored unless the user approved, so cancelling after picking a
        // file still gives null.
        if(result != JFileChooser.APPROVE_OPTION)
            return null;
        return file;
    }

    /** Invokes a file|save 'browse' dialog for the given parent window.
     * The file type and extension will be one of those in given array of allowable formats.
     * @param chooserParent Component to use as the parent for JFileChooser dialog box
     * @param title The title for the dialog box
     * @param defaultDir The current directory at the time the dialog box is run
     * @param defaultName The suggested file name to save as, or <code>null</code> to not show a
     * suggestion
     * @param formatList The allowed file extensions and types for this operation
     * @return The selected <code>File</code> (an existing file only if the user confirmed overwriting it),
     * or <code>null</code> if the dialog was canceled or closed with the 'close' button rather than the 'save' button
     */
    public static File showSaveDialog(Component chooserParent, String title, File defaultDir, String defaultName, SimpleFileFilter[] formatList) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setCurrentDirectory(defaultDir);
        if(defaultName != null && !defaultName.equals(""))
            chooser.setSelectedFile(FileUtils.getChild(chooser.getCurrentDirectory(), FileUtils.escapeFilename(defaultName)));

        chooser.setAcceptAllFileFilterUsed(false);
        for(int i = 0; i < formatList.length; i++)
            chooser.addChoosableFileFilter(formatList[i]);

        int result;
        File selectedFile;
        // The loop repeats until the user accepts a file that does not exist or agrees to
        // overwrite one. Answering "No" reopens the dialog.
        while(true) {
            result = chooser.showSaveDialog(chooserParent);
            selectedFile = chooser.getSelectedFile();
    
            if(selectedFile == null || result != JFileChooser.APPROVE_OPTION)
                return null;

            String name = selectedFile.getAbsolutePath();
            // Replace any existing extension on the file name with the one of the selected filter.
            if((name.lastIndexOf(FileUtils.pathSep())) < name.lastIndexOf(".")) // last '.' occurs in the file name itself
                name = name.substring(0, name.lastIndexOf("."));
            // The cast holds because the all-files filter was disabled and only SimpleFileFilters
            // were added.
            name = name+((SimpleFileFilter)chooser.getFileFilter()).getExtension();
            selectedFile = new File(name);
            if(!selectedFile.exists())
                break;
            result = JOptionPane.showConfirmDialog(chooserParent, "The file '"+selectedFile.getName()+"' already exists.\nDo you want to overwrite it?", "File Already Exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if(result == JOptionPane.YES_OPTION)
                break;
        }
        return selectedFile;
    }

    /** Invokes the Java image writer registered for the given file format, saving the image to a file selected by the user.
     * Parameters defaulted to <code>null</code> will not be automatically suggested in the save file dialog.
     * @param chooserParent Component to use as the parent for JFileChooser dialog box
     * @param img The image to save
     */
    public static void saveImage(Component chooserParent, BufferedImage img) {
        saveImage(chooserParent, img, null, null);
    }

    /** Invokes the Java image writer registered for the given file format, saving the image to a file selected by the user.
     * Parameters defaulted to <code>null</code> will not be automatically suggested in the save file dialog.
     * @param chooserParent Component to use as the parent for JFileChooser dialog box
     * @param defaultDir The suggested directory to save into
     * @param defaultName The suggested file name to save as
     * @param img The image to save
     */
    public static void saveImage(Component chooserParent, BufferedImage img, File defaultDir, String defaultName) {
        // The user.dir start directory is replaced by the next call. When defaultDir is null,
        // JFileChooser falls back to its own default directory.
        File curDir = new File(System.getProperty("user.dir"));
        JFileChooser chooser = new JFileChooser(curDir);
        chooser.setDialogTitle("Save Image As...");
        chooser.setCurrentDirectory(defaultDir);
        // With no default name an empty child name is suggested.
        chooser.setSelectedFile(FileUtils.getChild(chooser.getCurrentDirectory(), FileUtils.escapeFilename(defaultName != null ? defaultName : "")));
        _setupImageFilters(chooser);

        File selectedFile;
        int result = chooser.showSaveDialog(chooserParent);
        selectedFile = chooser.getSelectedFile();

        if(selectedFile != null && result == JFileChooser.APPROVE_OPTION) {
            String name = selectedFile.getAbsolutePath();
            // Replace any existing extension on the file name with the one of the selected filter.
            if((name.lastIndexOf(FileUtils.pathSep())) < name.lastIndexOf(".")) // last '.' occurs in the file name itself
                name = name.substring(0, name.lastIndexOf("."));
            name = name+((SimpleFileFilter)chooser.getFileFilter()).getExtension();
            selectedFile = new File(name);
            try {
                CMLogger.logDebug("Writing image with format: "+((SimpleFileFilter)chooser.getFileFilter()).getDescription());
                // The filter description is the ImageIO format name (see _setupImageFilters).
                // write returns false, rather than throwing, when no writer handles that format.
                if(!ImageIO.write(img, ((SimpleFileFilter)chooser.getFileFilter()).getDescription(), selectedFile))
                    throw new Exception("No appropriate image writer found");
            } catch (Exception e) {
                ErrorMessages.showCouldntSaveImage(e);
            }
        }
    }

    /** Invokes the given Exporter, saving the result as RTF to a file selected by the user and then opens it
     * with its default external application.
     * If there's no default directory, simply pass <code>null</code> for it.
     * @param exporter The exporter to invoke
     * @param defaultSaveDir The default directory to save to
     */
    public static void export(Exporter exporter, File defaultSaveDir) {

        File saveTo = showSaveDialog(null, "Save '"+exporter.getTitle()+"'", defaultSaveDir, exporter.getTitle(), new SimpleFileFilter[] {new SimpleFileFilter("rtf", "Rich Text Format Documents")});
        if(saveTo != null) {
            try {
                ExportUtils.saveToRTF(exporter, saveTo);
                UIUtils.openExternalFile(saveTo);
            } catch (Exception e) {
                ErrorMessages.showCouldntExport(exporter, e);
                // The file is opened only if the RTF write succeeded; any failure in either step
                // shows one export error.
                return;
            }
        }
    }

    /** Attempts to open the given file under its default external application assuming an external
     * application has been defined for files of that type.  The IOException thrown is if the file doesn't
     * exist for some reason or if there's no external application defined.
     * @param file The file to open
     * @throws IOException The file doesn't exist or if there's no external application defined
     */
    public static void openExternalFile(File file) throws IOException {
        if(ClientManager.isRunningOnWindows()) {
            // On Windows the file goes to BrowserLauncher as a file URL. Elsewhere the "open"
            // command is used, which exists on Mac OS.
            BrowserLauncher.openURL("file:///"+file.getAbsolutePath());
        } else {
            Runtime.getRuntime().exec(new String[] { "open", file.getAbsolutePath()} );
        }
    }

    /** Attempts to open the given url under its default external viewer.
     * @param url The url to open
     * @throws IOException The viewer cannot be started
     */
    public static void openExternalURL(String url) throws IOException {
        BrowserLauncher.openURL(url);
    }

    /** Centers a window on the screen.
     * @param window The window to center.
     */
    public static void centerWindow(Window window) {
        Toolkit theKit = window.getToolkit();
        Dimension wndSize = theKit.getScreenSize(); 
        // Example: on a 1920x1080 screen a 450x500 window is placed at (735, 290). Multiple
        // monitors are not taken into account.
        window.setLocation(new Point(wndSize.width/2 - window.getWidth()/2,
                                            wndSize.height/2 - window.getHeight()/2));
    }

    /** Centers a window on the given point, keeping it within the screen.
     * @param window The window to center.
     * @param p The point to center on.
     */
    public static void centerWindowOnPoint(Window window, Point p) {
        Dimension screenSize = window.getToolkit().getScreenSize();
        Dimension winSize = window.getSize();
        
        Point pos = new Point(p.x - winSize.width / 2,
                                   p.y - winSize.height / 2);
        
        // The window is clamped to the screen. If it is larger than the screen, the clamp can give
        // a negative position.
        if (pos.x < 0)
            pos.x = 0;
        else if (pos.x + winSize.width > screenSize.width)
            pos.x = screenSize.width - winSize.width;
            
        if (pos.y < 0)
            pos.y = 0;
        else if (pos.y + winSize.height > screenSize.height)
            pos.y = screenSize.height - winSize.height;
        window.setLocation(pos);
    }

    /** Sets the dot for the given text component to the start of the text component, then moves the dot
     * to the end of its existing text to select the whole thing. */
    public static void selectAllText(JTextComponent textComponent) {
        // The dot is set and then moved, rather than set to the end, so that the text between the
        // two positions becomes selected.
        textComponent.getCaret().setDot(0);
        textComponent.getCaret().moveDot(textComponent.getText().length());
    }

    public static final KeyStroke FOCUS_FORWARD_KEY = KeyStroke.getKeyStroke("TAB");
    public static final KeyStroke FOCUS_BACKWARD_KEY = KeyStroke.getKeyStroke("shift TAB");

    /** Removes the TAB and shift-TAB bindings from the input map of the provided text component.
     */
    public static void unbindTab(JTextComponent textComponent) {
        InputMap inputMap = textComponent.getInputMap();
        inputMap.remove(FOCUS_FORWARD_KEY);
        inputMap.remove(FOCUS_BACKWARD_KEY);
    }
    /** Rebinds the TAB key for the provided text component so that the user
     * moves one component forward with a TAB and one backwards with a
     * shift-TAB.
     */
    public static void rebindTab(final JTextComponent textComponent) {
        InputMap inputMap = textComponent.getInputMap();
        ActionMap actionMap = textComponent.getActionMap();
        // Existing TAB bindings are removed first so the new actions replace the component's
        // default (inserting a tab character).
        unbindTab(textComponent);
        inputMap.put(FOCUS_FORWARD_KEY, "nextWidget");
        actionMap.put("nextWidget", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                textComponent.transferFocus();
            }
        });
        inputMap.put(FOCUS_BACKWARD_KEY,"prevWidget");
        actionMap.put("prevWidget", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                textComponent.transferFocusBackward();
            }
        });
    }

    private static void _setupImageFilters(JFileChooser chooser) {
        String[] formats = ImageIO.getWriterFormatNames();
        SimpleFileFilter fToUse = null;

        // Offer one filter per lower-case writer format name, defaulting to PNG when available.
        chooser.setAcceptAllFileFilterUsed(false);
        for(int i = 0; i < formats.length; i++) {
            // Only lower-case names are kept, so variants such as "PNG" and "png" appear once. The
            // name is used both as the extension and as the format passed to ImageIO.write.
            if(formats[i].toLowerCase().equals(formats[i])) {
                SimpleFileFilter f = new SimpleFileFilter(formats[i], formats[i]);
                chooser.addChoosableFileFilter(f);
                if(formats[i].equals("png"))
                    fToUse = f;
            }
        }
        // If no png writer exists, the chooser's default filter choice is left as it is.
        if(fToUse != null)
            chooser.setFileFilter(fToUse);
    }
}
