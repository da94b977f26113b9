package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.util.List;

/**
 * The microblock builder's editing of definitions: the kinds of change an editor tells, and the
 * walk over every definition of a library with an editor for each.
 */
public class MicroblockDefinitionEditorService {
    /** A change of a definition's property page. */
    public static final int PROPERTY_EDITOR_CHANGE = 1;
    /** A change of the help IDs of a definition's property page. */
    public static final int PROPERTY_EDITOR_HELP_CHANGE = 2;

    /** What an editor checks of its definition's page when it is opened. */
    public enum ValidationOptions {
        NONE,
        PAGE_AND_HELP
    }

    /** Makes an editor the one the user sees. */
    public interface EditDefinitionInteraction {
        void makeEditorCurrent(MicroblockDefinitionEditor editor);
    }

    /** Visits the definitions of a library, each with its own editor. */
    public interface MicroblockDefinitionsVisitor {
        boolean hasCanceled();

        void reportProgress(MicroblockDefinition definition, int percentageComplete);

        boolean shouldVisitMicroblockDefinition(MicroblockDefinition microblockDefinition);

        void visitDefinition(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditor editor);

        void reportError(String error);
    }

    /** Told of every change an editor makes to its definition. */
    public interface MicroblockDefinitionObserver {
        void microblockDefinitionChanged(MicroblockDefinitionEditor editor, int changeType);
    }

    private static final ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * @param inEventQueue true to tell the observer on the AWT event thread
     */
    public static void addMicroblockDefinitionObserver(MicroblockDefinitionObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    static void notifyMicroblockDefinitionChanged(final MicroblockDefinitionEditor editor, final int changeType) {
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((MicroblockDefinitionObserver) observer).microblockDefinitionChanged(editor, changeType);
            }
        });
    }

    /**
     * Opens an editor on each definition of the library the visitor wants, in the library's order,
     * makes it current and hands it to the visitor, until the visitor cancels. A definition whose
     * editor can't be made is reported and passed over.
     */
    public static void visitAllMicroblockDefinitions(EditDefinitionInteraction editDefinitionInteraction, Librarian librarian,
                                                     ValidationOptions validationOptions, boolean isAdvancedMode,
                                                     FrameParentHTMLViewer frameParentHTMLViewer, MicroblockDefinitionsVisitor visitor,
                                                     List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier) {
        List<MicroblockDefinition> definitions = librarian.getAllMicroblocks();
        for (int i = 0; i < definitions.size() && !visitor.hasCanceled(); i++) {
            MicroblockDefinition definition = definitions.get(i);
            visitor.reportProgress(definition, i * 100 / definitions.size());
            if (!visitor.shouldVisitMicroblockDefinition(definition))
                continue;
            MicroblockDefinitionEditor editor;
            try {
                editor = new MicroblockDefinitionEditor(definition, librarian, validationOptions, isAdvancedMode, frameParentHTMLViewer,
                        allHelpIDs, defaultValueSetIdentifier);
            } catch (RuntimeException e) {
                visitor.reportError(definition.getDefinitionName() + ": " + e);
                continue;
            }
            editDefinitionInteraction.makeEditorCurrent(editor);
            visitor.visitDefinition(definition, editor);
        }
    }
}
