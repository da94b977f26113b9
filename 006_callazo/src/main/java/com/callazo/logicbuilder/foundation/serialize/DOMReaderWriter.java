package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.jdom.Element;

import java.util.List;

/**
 * Reads and writes one kind of logic item (labels, figures) as an XML element of a program's
 * source.
 */
public interface DOMReaderWriter {

    /**
     * Makes the item the element describes and adds it to the logic block; an item that can't be
     * made is reported to the interaction.
     */
    void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian, LogicBlock logicBlock,
              DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentifierLord,
              NativeSerializer.NativeInSerializerInteraction interaction, ResourceInputter resourceInputter, MultiblockHeritageStack heritage,
              ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
              ControlProgram controlProgram);

    /** Adds the element describing the item to the directory element. */
    void write(Element directory, Object item, NativeSerializer.NativeOutSerializerInteraction interaction, List<ValueSetIdentifier> valueSets);
}
