package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.shape.ImageLord;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the definitions of a library and finds them by name.
 */
public interface Librarian {

    /**
     * @return the definition of that name, or null when the library has none.
     */
    Definition getDefinition(String definitionName);

    /**
     * @return the definitions of all microblocks in the library.
     */
    List<MicroblockDefinition> getAllMicroblocks();

    /**
     * Reads one definition.
     *
     * @param definitionStream   the definition's XML
     * @param path               where it was read from, for messages
     * @param overriddenDefaults default values to replace, by definition name
     * @return the definition, or null when it can't be read (the reason is reported)
     */
    MicroblockDefinition instantiateMicroblockDefinition(InputStream definitionStream, String path, HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults);

    /**
     * Makes a new multiblock definition.
     *
     * @param definitionName its name, or null for a new name no definition has yet
     * @return the definition, or null when the librarian can't make one
     */
    MultiblockDefinition instantiateNewMultiblockDefinition(String definitionName);

    /**
     * Adds this librarian's definitions that the destination lacks to the destination.
     */
    void mergeInto(Librarian destinationLibrarian);

    /** @return the choice lists of the library. */
    ChoiceLord getChoiceLord();

    /** @return the images of the library. */
    ImageLord getImageLord();

    /** @return the reader-writers of the library's displayed-field rules. */
    DisplayedFieldRuleReaderWriterLord getDisplayedFieldRuleReaderWriterLord();

    /**
     * Adds a definition that came from elsewhere than the library files (a program's multiblock,
     * say); it replaces a definition of the same name.
     */
    void addDefinitionManually(MicroblockDefinition definition);
}
