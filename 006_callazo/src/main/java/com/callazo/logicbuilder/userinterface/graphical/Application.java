package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.MicroblockReferenceNameDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.equipmentbuilder.EquipmentBuilderSerializeInFileInteraction;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.equipmentbuilder.SerializeOutNativeFileInteraction;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.search.ReplaceCriteria;
import com.callazo.logicbuilder.foundation.search.SearchCriteria;
import com.callazo.logicbuilder.foundation.search.SearchMatch;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.FindReplaceService;
import com.callazo.logicbuilder.foundation.services.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.MoveService;
import com.callazo.logicbuilder.foundation.services.SearchEditor;
import com.callazo.logicbuilder.foundation.services.WireMoveMemento;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.userinterface.graphical.palette.LogicBuilderPalette;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
    private final Action undoAction = new AbstractAction("Undo") {
        public void actionPerformed(ActionEvent e) {
            undoService.undo(controlProgram.getUndoLord(), controlProgram, editorInteraction);
            statusBarLord.setMessage("Undone");
        }
    };
    private final Action redoAction = new AbstractAction("Redo") {
        public void actionPerformed(ActionEvent e) {
            undoService.redo(controlProgram.getUndoLord(), controlProgram, editorInteraction);
            statusBarLord.setMessage("Redone");
        }
    };
    private final JButton undoButton = new JButton(undoAction);
    private final JButton redoButton = new JButton(redoAction);
    private ControlProgram controlProgram;

    /** What the editing services tell the window: the page is painted again, the menus follow. */
    private final EditorInteraction editorInteraction = new EditorInteraction() {
        public void needsRepainting(DirtyRegion dirtyRegion) {
            logicBlockCanvas.paint(dirtyRegion);
            updateState();
        }

        public void editingStopped(DirtyRegion dirtyRegion) {
            logicBlockCanvas.paint(dirtyRegion);
            updateState();
        }
    };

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
                return addArmedMicroblock(point);
            }

            public void wireDrawn(Receptacle from, Receptacle to) {
                addWire(from, to);
            }

            public void selectionDragged(Point from, Point to) {
                moveSelection(from, to);
            }
        });
        frame.setJMenuBar(createMenuBar());
        JToolBar toolBar = new JToolBar();
        toolBar.add(undoButton);
        toolBar.add(redoButton);
        frame.getContentPane().add(toolBar, BorderLayout.NORTH);
        frame.getContentPane().add(logicBuilderPalette, BorderLayout.WEST);
        frame.getContentPane().add(new JScrollPane(logicBlockCanvas), BorderLayout.CENTER);
        frame.getContentPane().add(statusBarLord.getComponent(), BorderLayout.SOUTH);
        setControlProgram(newControlProgram());
        frame.setSize(1000, 700);
        frame.setVisible(true);
        statusBarLord.setMessage(foundation.getRootLibrarian().getAllMicroblocks().size() + " microblocks in " + Foundation.MICROBLOCK_LIBRARY_DIRECTORY);
    }

    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.setMnemonic(KeyEvent.VK_F);
        file.add(new AbstractAction("New") {
            public void actionPerformed(ActionEvent e) {
                setControlProgram(newControlProgram());
            }
        });
        file.add(new AbstractAction("Open...") {
            public void actionPerformed(ActionEvent e) {
                open(null);
            }
        });
        file.add(new AbstractAction("Save As...") {
            public void actionPerformed(ActionEvent e) {
                saveAs(null);
            }
        });
        file.addSeparator();
        file.add(new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent e) {
                frame.dispose();
            }
        });
        menuBar.add(file);

        JMenu edit = new JMenu("Edit");
        edit.setMnemonic(KeyEvent.VK_E);
        edit.add(undoAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        edit.add(redoAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        edit.addSeparator();
        edit.add(new AbstractAction("Find/Replace...") {
            public void actionPerformed(ActionEvent e) {
                String find = JOptionPane.showInputDialog(frame, "Find what:");
                String replace = find == null || find.isEmpty() ? null : JOptionPane.showInputDialog(frame, "Replace \"" + find + "\" with:");
                if (replace != null)
                    findReplace(find, replace, false);
            }
        });
        edit.add(new AbstractAction("Reference Name...") {
            public void actionPerformed(ActionEvent e) {
                List<Microblock> selected = controlProgram.getLogicBlock().getSelectionLord().getMicroblocks();
                if (selected.size() != 1)
                    return;
                String name = JOptionPane.showInputDialog(frame, "Reference name:", selected.get(0).getReferenceName());
                if (name != null)
                    setReferenceName(selected.get(0), name);
            }
        });
        edit.add(new AbstractAction("Property Value...") {
            public void actionPerformed(ActionEvent e) {
                List<Microblock> selected = controlProgram.getLogicBlock().getSelectionLord().getMicroblocks();
                if (selected.size() != 1)
                    return;
                String setting = JOptionPane.showInputDialog(frame, "Property and value (name=value):");
                if (setting != null && setting.indexOf('=') > 0)
                    setPropertyValue(selected.get(0), setting.substring(0, setting.indexOf('=')).trim(), setting.substring(setting.indexOf('=') + 1).trim());
            }
        });
        menuBar.add(edit);

        JMenu program = new JMenu("Control Program");
        program.add(new AbstractAction("Validate") {
            public void actionPerformed(ActionEvent e) {
                validate();
            }
        });
        menuBar.add(program);
        return menuBar;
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

    public JButton getUndoButton() {
        return undoButton;
    }

    public JButton getRedoButton() {
        return redoButton;
    }

    /** A new, empty program of the application's default classification, created by its end user. */
    private ControlProgram newControlProgram() {
        ControlProgram controlProgram = new ControlProgram(foundation.getControlProgramLord(), internationalizationLord, getLanguageInfo());
        controlProgram.setEquipmentClassification(foundation.getApplicationContext().getDefaultEquipmentClassification());
        controlProgram.setCreatedBy(foundation.getApplicationContext().getEndUserName());
        return controlProgram;
    }

    private void setControlProgram(ControlProgram controlProgram) {
        this.controlProgram = controlProgram;
        logicBlockCanvas.setControlProgram(controlProgram);
        updateState();
    }

    /** The title, and undo and redo, follow the program. */
    private void updateState() {
        undoAction.setEnabled(controlProgram.getUndoLord().hasUndos());
        redoAction.setEnabled(controlProgram.getUndoLord().hasRedos());
        File file = controlProgram.getFile();
        frame.setTitle(foundation.getApplicationContext().getApplicationName() + " - " + (file == null ? "untitled" : file.getName())
                + (controlProgram.isModified() ? " *" : ""));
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

    /** Moves the selected items by the drag's distance, as one change. */
    private void moveSelection(Point from, Point to) {
        MoveService moveService = foundation.getServiceDirector().getService(MoveService.class);
        LogicList page = controlProgram.getLogicBlock().getLogicList();
        LogicList selection = controlProgram.getLogicBlock().getSelectionLord();
        List<WireMoveMemento> wireMoveMementos = new ArrayList<WireMoveMemento>();
        for (Wire wire : selection.getWires())
            wireMoveMementos.add(new WireMoveMemento(wire, wire.getJoints()));
        List<Label.LabelToken> labelTokens = new ArrayList<Label.LabelToken>();
        for (Label label : selection.getLabels())
            labelTokens.add(label.getLabelToken());

        moveService.moveLogicList(new Point(to.x - from.x, to.y - from.y), selection);
        ConnectionAssistant.breakAndRemakeConnections(selection, page);
        moveService.updateLogicListSize(page);
        moveService.createMoveMemento(controlProgram.getUndoLord(), page, selection, editorInteraction, new Point(from.x - to.x, from.y - to.y),
                controlProgram, wireMoveMementos, labelTokens, new ArrayList<Wire>(), new ArrayList<Wire>());
        controlProgram.setModified(true, 2);
        editorInteraction.editingStopped(null);
        statusBarLord.setMessage("Moved");
    }

    /** Wires an output receptacle to an input, the wire turning half way between them. */
    private void addWire(Receptacle from, Receptacle to) {
        Point start = from.getLocation();
        Point end = to.getLocation();
        int turn = (start.x + end.x) / 2;
        Wire wire = new Wire(new ArrayList<Point>(Arrays.asList(new Point(start), new Point(turn, start.y), new Point(turn, end.y), new Point(end))));
        // a wire of this build has no definition to take a name prefix from: it is named here
        wire.setReferenceName("wire");
        AddService.generateNonStandardUniqueReferenceName(wire, controlProgram.getLogicBlock().getLogicList().getWires());
        foundation.getServiceDirector().getService(AddService.class).addWire(controlProgram.getUndoLord(), controlProgram.getLogicBlock().getLogicList(),
                wire, controlProgram, controlProgram.getLogicBlock(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo());
        editorInteraction.editingStopped(null);
        statusBarLord.setMessage("Wired " + wire.getReferenceName());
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

    /**
     * Replaces the text in every reference name of the page (and inside its multiblocks) that holds
     * it, as one change.
     * @return the fields changed
     */
    public List<DisplayedField> findReplace(String find, String replace, boolean caseSensitive) {
        final List<SearchMatch> matches = new ArrayList<SearchMatch>();
        FindReplaceService findReplaceService = new FindReplaceService(foundation.getServiceDirector());
        SearchEditor searchEditor = findReplaceService.search(controlProgram.getLogicBlock(), new SearchCriteria(find, caseSensitive, true, true, true, true),
                new FindReplaceService.SearchInteraction() {
                    public void startedSearch() {
                    }

                    public void foundAMatch(SearchMatch searchMatch) {
                        matches.add(searchMatch);
                    }

                    public void searchComplete() {
                    }
                }, controlProgram.getUndoLord(), displayedFieldEditorInfo(), controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        List<DisplayedField> replaced = findReplaceService.replace(searchEditor, SearchCriteria.convertSearchMatchesToDisplayedFields(matches),
                new ReplaceCriteria(replace), controlProgram);
        editorInteraction.editingStopped(null);
        statusBarLord.setMessage(matches.size() + " found, " + replaced.size() + " replaced");
        return replaced;
    }

    /** Validates the program for its classification; the mistakes are shown in the status bar. */
    public ErrorList validate() {
        ErrorList mistakes = new ErrorList();
        foundation.getServiceDirector().getService(ValidationService.class).validateImmediately(controlProgram, mistakes);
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
                        JFileChooser chooser = new JFileChooser(suggestedInDirectory);
                        for (FileFilterEx filter : allowedFileFilters)
                            chooser.addChoosableFileFilter(swingFilter(filter));
                        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
                            return null;
                        return new FileAndFormat(chooser.getSelectedFile(), null);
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
        statusBarLord.setMessage("Opened " + opened.getFile() + (errors.isEmpty() ? "" : " (" + describe(errors) + ")"));
        return opened;
    }

    /** The file chooser's form of a format's file filter. */
    private javax.swing.filechooser.FileFilter swingFilter(final FileFilterEx filter) {
        return new javax.swing.filechooser.FileFilter() {
            public boolean accept(File file) {
                return filter.isAcceptedFile(file, true);
            }

            public String getDescription() {
                return filter.getDescription(getLanguageInfo());
            }
        };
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
            JFileChooser chooser = new JFileChooser();
            for (FileFilterEx filter : nativeSerializer.getSaveFileFilters())
                chooser.addChoosableFileFilter(swingFilter(filter));
            if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
                return false;
            file = nativeSerializer.ensureFileHasCorrectExtensionAndCase(chooser.getSelectedFile());
        }
        SerializeOutNativeFileInteraction interaction = new SerializeOutNativeFileInteraction(controlProgram, getLanguageInfo());
        boolean saved = nativeSerializer.serializeOutToSpecificFile(file, controlProgram, interaction, internationalizationLord,
                foundation.getApplicationContext().getEndUserName());
        updateState();
        statusBarLord.setMessage(saved ? "Saved " + file : "Not saved: " + describe(interaction.getErrorList()));
        return saved;
    }
}
