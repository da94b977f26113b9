package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * Points a field of a definition's page that names a property the definition lacks at one of its
 * properties: the user gives the path, which is taken only when the definition has it.
 */
public class FixPathEditor {
    /** Asks the user for the path. */
    public interface Interaction {
        /** @return the new path, or null when the user cancelled */
        Path promptForPath(Path oldPath);

        void reportInvalidPath(Path path);
    }

    private final Pathable pathable;
    private final MicroblockDefinitionEditor microblockDefinitionEditor;
    private final Interaction interaction;

    public FixPathEditor(Pathable pathable, MicroblockDefinitionEditor microblockDefinitionEditor, Interaction interaction) {
        this.pathable = pathable;
        this.microblockDefinitionEditor = microblockDefinitionEditor;
        this.interaction = interaction;
    }

    /** Asks until the user gives a path of the definition or cancels; the path is set on the pathable. */
    public void beginEdit() {
        for (Path path = interaction.promptForPath(pathable.getPath()); path != null; path = interaction.promptForPath(path)) {
            if (microblockDefinitionEditor.isValidPath(path)) {
                pathable.setPath(path);
                return;
            }
            interaction.reportInvalidPath(path);
        }
    }
}
