package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLordInstance;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.MicroblockReferenceNameDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.equipmentbuilder.EquipmentBuilderSerializeInFileInteraction;
import com.callazo.logicbuilder.foundation.equipmentbuilder.SerializeOutNativeFileInteraction;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.RedoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UndoAction;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLordInstance;
import com.callazo.logicbuilder.userinterface.graphical.palette.LogicBuilderPalette;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The logic builder program: starts the foundation on the microblock libraries of the folder the
 * setting logicbuilder.home names, and makes its window with the menus, the palette of the
 * libraries, the logic page of the current control program and the status bar.
 */
public class Application {
    private final InternationalizationLord internationalizationLord = new InternationalizationLord();
    private final Foundation foundation = new Foundation(new LogicBuilderApplicationContext());
    private final StatusBarLord statusBarLord = new StatusBarLord();
    private final UndoService undoService = new UndoService();
    private JFrame frame;
    private LogicBuilderPalette logicBuilderPalette;
    private LogicBlockCanvas logicBlockCanvas;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord = new ControlProgramViewInfoLord();
    private final ActionLord actionLord = new ActionLord();
    private final EnableDisableLord enableDisableLord = new EnableDisableLord();
    private final ErrorContainer errorContainer = new ErrorContainer();
    private LogicBuilderBackgroundValidationEditor backgroundValidationEditor;
    private ControlProgramUI controlProgramUI;
    private EnableableButton undoButton;
    private EnableableButton redoButton;
    private final MenuLord menuLord = new MenuLord();
    private final ContextMenuLord contextMenuLord = new ContextMenuLord();
    private final MagnetismOption magnetismOption = new MagnetismOption();
    private final PropertyEditorLord propertyEditorLord = new PropertyEditorLord();
    /** The window's editor interpreter: the gestures and keys on the page go to it, and it paints the page. */
    private final MasterEditorInterpreter masterEditorInterpreter = new MasterEditorInterpreter();
    private UIEditorLord uiEditorLord;
    private FileChooserAssistant fileChooserAssistant;
    /** The favorites, kept in the application folder's "favorites" folder. */
    private final FavoritesLord favoritesLord = new FavoritesLordInstance(new File(Foundation.RESOURCES_DIRECTORY.getParentFile(), "favorites"));

    /** The window takes no input, and shows it is busy, while a file opens. */
    private final BlockingParent blockingParent = new BlockingParent() {
        public void block() {
            frame.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            frame.getGlassPane().setVisible(true);
        }

        public void unblock() {
            frame.getGlassPane().setVisible(false);
        }
    };

    /**
     * A tool bar button of an action, which the lord of enabling enables with it.
     */
    public static class EnableableButton extends JButton implements EnableDisableLord.Enableable {
        public EnableableButton(Action action) {
            super(action);
        }
    }

    /** The program shown (the view lord's active one), or null. */
    private ControlProgram controlProgram;
    /** Pasted items taken up, which the next press on the page drops, or null. */
    private MergeEditor takenUp;
    /** The top left corner of the items taken up where they were copied. */
    private Point takenUpCorner;

    /**
     * Adds items of a definition for the editor interpreter (a press on a connection point, or
     * Ctrl+W, asks for a wire): the definition's add editor, whose interpreter takes the gestures
     * that follow.
     */
    private final DefinitionableAdderAndEditor definitionAdder = new DefinitionableAdderAndEditor() {
        public void addFromDefinition(Definition definition) {
            if (definition == null || controlProgram == null)
                return;
            DefinitionableEditor addEditor = definition.createAddEditor(foundation.getServiceDirector(), true, controlProgram.getUndoLord(),
                    controlProgram.getLogicBlock(), masterEditorInterpreter, controlProgram, controlProgram.getValueSetLord().getDefaultValueSetIdentifier(),
                    controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), foundation.getApplicationContext(), controlProgram, controlProgram);
            masterEditorInterpreter.setEditorInterpreter(uiEditorLord.getEditorInterpretor(addEditor));
        }
    };

    /** The page, the title and the actions follow the program shown. */
    private final ActiveControlProgramObserver activeControlProgramObserver = new ActiveControlProgramObserver() {
        public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
            controlProgram = controlProgramViewInfo == null ? null : controlProgramViewInfo.getControlProgram();
            // a paste taken up ends with its program, and so does the status bar's call for its press
            if (takenUp != null)
                statusBarLord.setMessage(null);
            takenUp = null;
            logicBlockCanvas.setControlProgram(controlProgram);
            updateState();
        }

        public void availableControlProgramsChanged() {
        }
    };

    /**
     * What the editing services tell the window: the page is painted again, and the title and the
     * lord of enabling follow the program and its selection.
     */
    private final EditorInteraction editorInteraction = new EditorInteraction() {
        public void needsRepainting(DirtyRegion dirtyRegion) {
            logicBlockCanvas.paint(dirtyRegion);
            programChanged(dirtyRegion);
        }

        public void editingStopped(DirtyRegion dirtyRegion) {
            logicBlockCanvas.paint(dirtyRegion);
            programChanged(dirtyRegion);
        }
    };

    private void programChanged(DirtyRegion dirtyRegion) {
        updateState();
        if (controlProgram == null)
            return;
        enableDisableLord.controlProgramModifiedFlagChanged(controlProgram);
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        enableDisableLord.selectionChanged(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this, dirtyRegion);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(Application::start);
    }

    /** Starts the foundation and shows the window with a new, empty control program (on the event thread). */
    public static Application start() {
        Application application = new Application();
        application.initialize();
        return application;
    }

    private void initialize() {
        internationalizationLord.getResourceLord().addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
        foundation.initialize(internationalizationLord.getResourceLord(), internationalizationLord.getLanguageFontRelations(), getLanguageInfo(), true, null);
        PaletteLord paletteLord = new PaletteLord((LibrarianInstance) foundation.getRootLibrarian(), foundation.getApplicationContext());

        frame = new JFrame(foundation.getApplicationContext().getApplicationName());
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        logicBuilderPalette = new LogicBuilderPalette(paletteLord, getLanguageInfo());
        logicBlockCanvas = new LogicBlockCanvas(new LogicBlockCanvas.CanvasInteraction() {
            public boolean pressed(Point point) {
                return dropTakenUp(point) || addArmedMicroblock(point);
            }

            public void selectionChanged() {
                programChanged(null);
            }

            public void microblockDoubleClicked(Microblock microblock) {
                editProperties(microblock);
            }

            public void contextMenuRequested(Point componentPoint) {
                contextMenuLord.showPopup(controlProgramViewInfoLord.getCurrentLogicBlock(), logicBlockCanvas, componentPoint.x, componentPoint.y);
            }
        });
        fileChooserAssistant = new FileChooserAssistant(frame);
        controlProgramUI = new ControlProgramUI(logicBlockCanvas);
        backgroundValidationEditor = new LogicBuilderBackgroundValidationEditor(foundation.getServiceDirector());
        backgroundValidationEditor.addValidationObserver(errorContainer, false);
        controlProgramViewInfoLord.addActiveControlProgramObserver(activeControlProgramObserver, false);
        HTMLViewer htmlViewer = new HTMLViewer(new File(Foundation.RESOURCES_DIRECTORY.getParentFile(), "help").toURI().toString().replaceAll("/?$", "/"));
        actionLord.initialize(this, frame, internationalizationLord, htmlViewer, controlProgramViewInfoLord, controlProgramUI, foundation.getServiceDirector(),
                undoService, editorInteraction, logicBuilderPalette, magnetismOption, propertyEditorLord, foundation.getApplicationContext());
        undoButton = new EnableableButton(actionLord.getAction(UndoAction.class));
        redoButton = new EnableableButton(actionLord.getAction(RedoAction.class));
        // the gestures on the page go to the editor interpreter: it selects, moves the selection (its
        // wires rerouted), draws wires from a connection point, nudges with Ctrl and the arrows and
        // deletes with the Delete key
        KeyStateManager keyStateManager = new KeyStateManager();
        uiEditorLord = new UIEditorLordInstance(keyStateManager);
        masterEditorInterpreter.initialize(actionLord, foundation.getServiceDirector(), controlProgramViewInfoLord, uiEditorLord, logicBlockCanvas,
                propertyEditorLord, foundation.getServiceDirector().getService(ValueSetService.class), internationalizationLord, keyStateManager,
                controlProgramUI, definitionAdder, foundation.getRootLibrarian(), backgroundValidationEditor);
        controlProgramViewInfoLord.addActiveControlProgramObserver(masterEditorInterpreter, false);
        logicBlockCanvas.setUIEditorInterpreter(masterEditorInterpreter);
        logicBlockCanvas.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                masterEditorInterpreter.keyPressed(e.getKeyCode(), e.getModifiersEx());
                programChanged(null);
            }

            public void keyReleased(KeyEvent e) {
                masterEditorInterpreter.keyReleased(e.getKeyCode(), e.getModifiersEx());
                programChanged(null);
            }
        });
        // plugins, the value set menu and debugging aids are not in this build: the lord of menus
        // is given none of them
        menuLord.initialize(blockingParent, internationalizationLord, actionLord, controlProgramViewInfoLord, foundation.getControlProgramLord(),
                uiEditorLord, masterEditorInterpreter, editorInteraction, controlProgramUI, foundation.getServiceDirector(), favoritesLord,
                new ZoomFacility(internationalizationLord, logicBlockCanvas), 0, magnetismOption, new MetricOption(controlProgramViewInfoLord),
                new LogicPageSuppressionOption(controlProgramViewInfoLord), new UseUnitaryNamingOption(controlProgramViewInfoLord), propertyEditorLord,
                logicBlockCanvas, null, null, statusBarLord, fileChooserAssistant, null, null, paletteLord, null);
        menuLord.notifyDefinitionsLoaded(controlProgramViewInfoLord, logicBuilderPalette);
        contextMenuLord.initialize(internationalizationLord, actionLord);
        frame.setJMenuBar(menuLord.getMenu());
        controlProgramViewInfoLord.addActiveControlProgramObserver(menuLord, false);
        enableDisableLord.initialize(this);
        controlProgramViewInfoLord.addActiveControlProgramObserver(enableDisableLord, false);
        CompileTypeService compileTypeService = foundation.getServiceDirector().getService(CompileTypeService.class);
        compileTypeService.addCompileTypeObserver(enableDisableLord, false);
        compileTypeService.addCompileTypeObserver(menuLord, false);
        JToolBar toolBar = new JToolBar();
        toolBar.add(undoButton);
        toolBar.add(redoButton);
        frame.getContentPane().add(toolBar, BorderLayout.NORTH);
        frame.getContentPane().add(logicBuilderPalette, BorderLayout.WEST);
        frame.getContentPane().add(controlProgramUI.getComponent(), BorderLayout.CENTER);
        frame.getContentPane().add(statusBarLord.getComponent(), BorderLayout.SOUTH);
        newControlProgram();
        frame.setSize(1000, 700);
        frame.setVisible(true);
        statusBarLord.setMessage(foundation.getRootLibrarian().getAllMicroblocks().size() + " microblocks in " + Foundation.MICROBLOCK_LIBRARY_DIRECTORY);
    }

    public Foundation getFoundation() {
        return foundation;
    }

    public LanguageInfo getLanguageInfo() {
        return internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    public JFrame getFrame() {
        return frame;
    }

    public ControlProgram getControlProgram() {
        return controlProgram;
    }

    public LogicBlockCanvas getLogicBlockCanvas() {
        return logicBlockCanvas;
    }

    public LogicBuilderPalette getLogicBuilderPalette() {
        return logicBuilderPalette;
    }

    public StatusBarLord getStatusBarLord() {
        return statusBarLord;
    }

    public EnableableButton getUndoButton() {
        return undoButton;
    }

    public EnableableButton getRedoButton() {
        return redoButton;
    }

    public ErrorContainer getErrorContainer() {
        return errorContainer;
    }

    public LogicBuilderBackgroundValidationEditor getBackgroundValidationEditor() {
        return backgroundValidationEditor;
    }

    public ActionLord getActionLord() {
        return actionLord;
    }

    public ControlProgramViewInfoLord getControlProgramViewInfoLord() {
        return controlProgramViewInfoLord;
    }

    public MasterEditorInterpreter getMasterEditorInterpreter() {
        return masterEditorInterpreter;
    }

    public FavoritesLord getFavoritesLord() {
        return favoritesLord;
    }

    public UIEditorLord getUIEditorLord() {
        return uiEditorLord;
    }

    /** Shows a new, empty program of the application's default classification, created by its end user. */
    public ControlProgram newControlProgram() {
        ControlProgram controlProgram = new ControlProgram(foundation.getControlProgramLord(), internationalizationLord, getLanguageInfo());
        controlProgram.setEquipmentClassification(foundation.getApplicationContext().getDefaultEquipmentClassification());
        controlProgram.setCreatedBy(foundation.getApplicationContext().getEndUserName());
        controlProgram.setLastEditedBy(foundation.getApplicationContext().getEndUserName());
        setControlProgram(controlProgram);
        return controlProgram;
    }

    /** The window shows one program at a time: the one shown before is closed. */
    private void setControlProgram(ControlProgram controlProgram) {
        if (this.controlProgram != null)
            controlProgramViewInfoLord.removeControlProgram(this.controlProgram);
        controlProgramViewInfoLord.addControlProgram(controlProgram);
    }

    /** The title, and undo and redo, follow the program. */
    private void updateState() {
        if (controlProgram == null) {
            frame.setTitle(foundation.getApplicationContext().getApplicationName());
            return;
        }
        File file = controlProgram.getFile();
        frame.setTitle(foundation.getApplicationContext().getApplicationName() + " - " + (file == null ? "untitled" : file.getName())
                + (controlProgram.isModified() ? " *" : ""));
    }

    /**
     * Takes up pasted items: the next press on the page drops them there.
     * @param mergeEditor the pasted items' editor, or null when there was nothing to paste
     */
    public void takeUp(MergeEditor mergeEditor) {
        takenUp = mergeEditor;
        takenUpCorner = mergeEditor == null ? null : mergeEditor.getMergeSourceLogicList().calculateSmallestRectangle(false).getLocation();
        statusBarLord.setMessage(mergeEditor == null ? "Nothing to paste" : "Press where the pasted items go");
    }

    /** Drops the pasted items taken up with their top left corner at the point, when they can go there. */
    private boolean dropTakenUp(Point point) {
        if (takenUp == null)
            return false;
        // the items were taken up at the page's origin: they move by the point's distance from the corner they were copied at
        Point location = new Point(point.x - takenUpCorner.x, point.y - takenUpCorner.y);
        takenUp.setWayPoint(location, magnetismOption.isSelected());
        if (!takenUp.isAtLegalDropPoint()) {
            statusBarLord.setMessage("The pasted items can't go there: press where they go");
            return true;
        }
        MergeEditor mergeEditor = takenUp;
        takenUp = null;
        mergeEditor.setFinalLocation(location, magnetismOption.isSelected());
        statusBarLord.setMessage("Pasted");
        return true;
    }

    /** Adds a block of the palette's pressed button with its top left corner at the point. */
    private boolean addArmedMicroblock(Point point) {
        MicroblockDefinition definition = logicBuilderPalette.getArmedDefinition();
        if (definition == null)
            return false;
        AddMicroblockEditor editor = new AddMicroblockEditor(foundation.getServiceDirector(), true, definition, controlProgram.getUndoLord(),
                controlProgram.getLogicBlock(), editorInteraction, controlProgram, controlProgram.getValueSetLord().getDefaultValueSetIdentifier(),
                controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram, controlProgram);
        Microblock microblock = editor.addMicroblockAtLocation(point);
        logicBuilderPalette.disarm();
        statusBarLord.setMessage("Added " + microblock.getReferenceName());
        return true;
    }

    /** What the property page and the find and replace of the current program edit through. */
    private DisplayedFieldEditorInfo displayedFieldEditorInfo() {
        return new DisplayedFieldEditorInfo(editorInteraction, controlProgram, controlProgram, new BasicDesignTimeEnabled(true), null,
                controlProgram.getEquipmentClassification());
    }

    private MicroblockDisplayedFieldEditor propertyPage(Microblock microblock) {
        return (MicroblockDisplayedFieldEditor) microblock.getMicroblockDefinition().createDisplayedFieldEditor(
                displayedFieldEditorInfo(), controlProgram.getLogicBlock().getLogicList(), microblock, controlProgram.getUndoLord(),
                foundation.getServiceDirector(), controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
    }

    /** The paths of the properties on a microblock's property page. */
    public List<Path> getPropertyPaths(Microblock microblock) {
        List<Path> paths = new ArrayList<Path>();
        for (DisplayedField displayedField : ((MicroblockInstanceDisplayedFieldEditor) propertyPage(microblock)).getPropertyDisplayedFields())
            paths.add(((PropertyDisplayedField) displayedField).getPropertyPath());
        return paths;
    }

    /**
     * The properties of a microblock, edited in a small dialog (until the property editor of the
     * window lands): its reference name and its number properties; the values changed are set
     * through its property page, each refusal told in the status bar.
     */
    private void editProperties(Microblock microblock) {
        List<String> names = new ArrayList<String>();
        List<JTextField> fields = new ArrayList<JTextField>();
        List<String> values = new ArrayList<String>();
        JPanel panel = new JPanel(new java.awt.GridLayout(0, 2, 4, 4));
        JTextField referenceName = new JTextField(microblock.getReferenceName(), 16);
        panel.add(new JLabel(getLanguageInfo().getText("reference-name")));
        panel.add(referenceName);
        for (DisplayedField displayedField : ((MicroblockInstanceDisplayedFieldEditor) propertyPage(microblock)).getPropertyDisplayedFields()) {
            String path = ((PropertyDisplayedField) displayedField).getPropertyPath().getPath();
            int start = path.lastIndexOf("[@reference-name='");
            if (start < 0)
                continue;
            String name = path.substring(start + 18, path.length() - 2);
            JTextField field = new JTextField(displayedField.getValue(), 16);
            names.add(name);
            fields.add(field);
            values.add(field.getText());
            panel.add(new JLabel(name));
            panel.add(field);
        }
        if (JOptionPane.showConfirmDialog(frame, panel, microblock.getReferenceName(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        if (!referenceName.getText().equals(microblock.getReferenceName()))
            setReferenceName(microblock, referenceName.getText());
        for (int i = 0; i < names.size(); i++)
            if (!fields.get(i).getText().equals(values.get(i)))
                setPropertyValue(microblock, names.get(i), fields.get(i).getText());
    }

    /**
     * Sets a number property (its reference name in the definition's property tree) of a microblock
     * of the page through its property page.
     * @return the reason the value is refused, or null when it was set
     */
    public String setPropertyValue(Microblock microblock, String propertyName, String value) {
        String message = "no-such-property";
        for (DisplayedField displayedField : ((MicroblockInstanceDisplayedFieldEditor) propertyPage(microblock)).getPropertyDisplayedFields()) {
            if (((PropertyDisplayedField) displayedField).getPropertyPath().getPath().endsWith("[@reference-name='" + propertyName + "']")) {
                DisplayedFieldError error = displayedField.setValue(value);
                message = error == null ? null : error.getMessage(getLanguageInfo());
            }
        }
        statusBarLord.setMessage(message == null ? propertyName + " = " + value : "Not set: " + message);
        return message;
    }

    /**
     * Gives a microblock of the page a new reference name through its property page.
     * @return the reason the name is refused, or null when it was given
     */
    public String setReferenceName(Microblock microblock, String referenceName) {
        DisplayedFieldError error = new MicroblockReferenceNameDisplayedField(propertyPage(microblock), null).setValue(referenceName);
        String message = error == null ? null : error.getMessage(getLanguageInfo());
        statusBarLord.setMessage(message == null ? "Renamed " + referenceName : "Not renamed: " + message);
        return message;
    }

    /** Validates the program for its classification; the mistakes are shown in the status bar. */
    public ErrorList validate() {
        ErrorList mistakes = backgroundValidationEditor.validate(controlProgram);
        statusBarLord.setMessage(mistakes.isEmpty() ? "No mistakes" : mistakes.size() + " mistake(s): " + describe(mistakes));
        return mistakes;
    }

    private String describe(ErrorList errors) {
        StringBuilder text = new StringBuilder();
        for (ErrorHolder error : errors) {
            if (text.length() > 0)
                text.append("; ");
            text.append(error.getMessage(getLanguageInfo()));
        }
        return text.toString();
    }

    /**
     * Opens a program file of a format the application opens; with no file given the user chooses
     * one. A file that is refused leaves the current program, and the status bar says why.
     * @return the program opened, or null
     */
    public ControlProgram open(final File file) {
        final ErrorList errors = new ErrorList();
        FileSerializationService fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);
        ControlProgram opened = fileSerializationService.serializeInUnknownFileType(new Class[0], getLanguageInfo(), true,
                new FileSerializationService.SerializeInUnknownInteraction() {
                    public LanguageInfo getLanguageInfo() {
                        return Application.this.getLanguageInfo();
                    }

                    public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters) {
                        if (file != null)
                            return new FileAndFormat(file, null);
                        File chosen = fileChooserAssistant.chooseFileToOpen(suggestedInDirectory, swingFilters(allowedFileFilters));
                        return chosen == null ? null : new FileAndFormat(chosen, null);
                    }

                    public void reportPreSerializationError(ErrorHolder errorHolder) {
                        errors.add(errorHolder);
                    }

                    public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction() {
                        return new EquipmentBuilderSerializeInFileInteraction(getLanguageInfo(), errors);
                    }

                    public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction() {
                        return new EquipmentBuilderSerializeInFileInteraction(getLanguageInfo(), errors);
                    }
                }, internationalizationLord, SerializationContext.EndUser);
        if (opened == null || errors.hasFatalErrors()) {
            statusBarLord.setMessage(errors.isEmpty() ? "Nothing opened" : "Not opened: " + describe(errors));
            return null;
        }
        setControlProgram(opened);
        controlProgramViewInfoLord.getMostRecentlyUsedList().add(opened.getFile().getPath());
        statusBarLord.setMessage("Opened " + opened.getFile() + (errors.isEmpty() ? "" : " (" + describe(errors) + ")"));
        return opened;
    }

    /** The file chooser's form of the formats' file filters. */
    private List<javax.swing.filechooser.FileFilter> swingFilters(List<FileFilterEx> filters) {
        List<javax.swing.filechooser.FileFilter> swingFilters = new ArrayList<javax.swing.filechooser.FileFilter>();
        for (final FileFilterEx filter : filters) {
            swingFilters.add(new javax.swing.filechooser.FileFilter() {
                public boolean accept(File file) {
                    return filter.isAcceptedFile(file, true);
                }

                public String getDescription() {
                    return filter.getDescription(getLanguageInfo());
                }
            });
        }
        return swingFilters;
    }

    /**
     * Saves the program in its file; one that has none yet is saved as a file the user chooses.
     * @return true when it was saved
     */
    public boolean save() {
        return saveAs(controlProgram.getFile());
    }

    /**
     * Saves the program in the application's default format; with no file given the user chooses
     * one.
     * @return true when it was saved
     */
    public boolean saveAs(File file) {
        Object serializer = foundation.getServiceDirector().getService(FileSerializationService.class)
                .getSerializerForClass(foundation.getApplicationContext().getDefaultFileSerializerClass(null));
        NativeSerializer nativeSerializer = (NativeSerializer) serializer;
        if (file == null) {
            File chosen = fileChooserAssistant.chooseFileToSave(swingFilters(nativeSerializer.getSaveFileFilters()));
            if (chosen == null)
                return false;
            file = nativeSerializer.ensureFileHasCorrectExtensionAndCase(chosen);
        }
        SerializeOutNativeFileInteraction interaction = new SerializeOutNativeFileInteraction(controlProgram, getLanguageInfo());
        boolean saved = nativeSerializer.serializeOutToSpecificFile(file, controlProgram, interaction, internationalizationLord,
                foundation.getApplicationContext().getEndUserName());
        programChanged(null);
        if (saved)
            controlProgramViewInfoLord.getMostRecentlyUsedList().add(file.getPath());
        statusBarLord.setMessage(saved ? "Saved " + file : "Not saved: " + describe(interaction.getErrorList()));
        return saved;
    }
}
