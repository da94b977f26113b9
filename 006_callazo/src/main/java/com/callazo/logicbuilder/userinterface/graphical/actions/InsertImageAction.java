/*
 * Gets an AddImageEditor from the program's image figure definition, wired to the program's undo,
 * value sets, resources and graphic info. It runs the editor's interactive editing with a callback
 * that supplies the image file and reports bad images. The callback returns the file given to
 * insertImage, or otherwise asks through a chooser limited to the editor's own extensions. The
 * figure is created only when editing reports the image as read, placed 16 pixels right of and
 * below the corner of the canvas's visible rectangle.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.ImageFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Adds an image figure to the logic block shown: the user chooses an image file, which is kept
 * in the program's resources, and the image is added at the top left of the page's visible part,
 * as one change that undo takes back.
 */
public class InsertImageAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final ServiceDirector serviceDirector;
    private final EditorInteraction editorInteraction;
    private final Foundation.ApplicationContext applicationContext;
    private final Application application;

    public InsertImageAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector,
                             EditorInteraction editorInteraction, Foundation.ApplicationContext applicationContext, Application application) {
        super(languageInfo, "insert-image", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
        this.editorInteraction = editorInteraction;
        this.applicationContext = applicationContext;
        this.application = application;
    }

    public void actionPerformed(ActionEvent e) {
        insertImage(null);
    }

    /**
     * Adds the image of the file, or of the file the user chooses when it is null.
     * @return the figure added, or null when none was (no program, no file chosen, no image)
     */
    public ImageFigure insertImage(final File file) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Only the program is required; a null logic block is passed on to the editor as it is.
        if (controlProgram == null)
            return null;
        // The cast requires the definition's add editor to be an AddImageEditor.
        AddImageEditor editor = (AddImageEditor) controlProgram.getLibrarian().getDefinition(ImageFigureDefinition.NAME).createAddEditor(serviceDirector, true,
                controlProgram.getUndoLord(), logicBlock, editorInteraction, controlProgram, controlProgram.getValueSetLord().getDefaultValueSetIdentifier(),
                controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext, controlProgram, controlProgram);
        boolean read = editor.startInteractiveEditing(new AddImageEditor.ImageInteraction() {
            public File promptForImageFile(FileFilterEx fileFilterEx) {
                if (file != null)
                    return file;
                // The first character of each extension is dropped before it reaches
                // FileNameExtensionFilter, which matches the part after a file's last dot. An
                // extension written ".png" would become "png".
                String[] extensions = new String[fileFilterEx.getExtensions().length];
                for (int i = 0; i < extensions.length; i++)
                    extensions[i] = fileFilterEx.getExtensions()[i].substring(1);
                return new FileChooserAssistant(parent).chooseFileToOpen(null, Collections.<javax.swing.filechooser.FileFilter>singletonList(
                        new FileNameExtensionFilter(fileFilterEx.getDescription(languageInfo), extensions)));
            }

            public void reportInvalidImage(Exception e) {
                // The status bar always gets the message, with the exception's text when there is
                // one. A popup appears only when the user chose the file, so a caller passing a
                // file sees no dialog.
                application.getStatusBarLord().setMessage("Not an image" + (e == null ? "" : ": " + e.getMessage()));
                if (file == null)
                    GenericMessageDialog.displayMessage(parent, languageInfo, "Not an image" + (e == null ? "" : ": " + e.getMessage()));
            }
        });
        // False covers both a cancelled chooser and an unreadable image; both return null.
        if (!read)
            return null;
        // The visible rectangle is in the canvas's own coordinates. Scrolled to x 200, y 120, for
        // example, the image lands at (216, 136).
        Rectangle visible = application.getLogicBlockCanvas().getVisibleRect();
        return editor.createImage(new Point(visible.x + 16, visible.y + 16), true);
    }
}
