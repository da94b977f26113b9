/*
 * Implements the Librarian interface by passing each call, with the same arguments, to the
 * librarian given at construction and returning its result unchanged. The only state is that one
 * reference, and no call order is needed beyond construction.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.shape.ImageLord;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * A librarian that hands every call to another (the real) librarian; subclasses keep some
 * definitions of their own.
 */
public class DelegatingLibrarian implements Librarian {
    /**
     * Protected and not final, so subclasses can read it and it may be reassigned after
     * construction. Each method reads it at call time, so a reassignment takes effect on the next
     * call.
     */
    protected Librarian realLibrarian;

    /**
     * No null check is made: a null librarian fails only when a method is first called, with a
     * NullPointerException.
     */
    public DelegatingLibrarian(Librarian realLibrarian) {
        this.realLibrarian = realLibrarian;
    }

    public Definition getDefinition(String definitionName) {
        return realLibrarian.getDefinition(definitionName);
    }

    public List<MicroblockDefinition> getAllMicroblocks() {
        return realLibrarian.getAllMicroblocks();
    }

    public MicroblockDefinition instantiateMicroblockDefinition(InputStream definitionStream, String path, HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults) {
        return realLibrarian.instantiateMicroblockDefinition(definitionStream, path, overriddenDefaults);
    }

    public MultiblockDefinition instantiateNewMultiblockDefinition(String definitionName) {
        return realLibrarian.instantiateNewMultiblockDefinition(definitionName);
    }

    /**
     * Merging is delegated as well, so the real librarian's contents are what goes into the
     * destination.
     */
    public void mergeInto(Librarian destinationLibrarian) {
        realLibrarian.mergeInto(destinationLibrarian);
    }

    public ChoiceLord getChoiceLord() {
        return realLibrarian.getChoiceLord();
    }

    public ImageLord getImageLord() {
        return realLibrarian.getImageLord();
    }

    public DisplayedFieldRuleReaderWriterLord getDisplayedFieldRuleReaderWriterLord() {
        return realLibrarian.getDisplayedFieldRuleReaderWriterLord();
    }

    /**
     * The definition goes to the real librarian, not to this wrapper.
     */
    public void addDefinitionManually(MicroblockDefinition definition) {
        realLibrarian.addDefinitionManually(definition);
    }
}
