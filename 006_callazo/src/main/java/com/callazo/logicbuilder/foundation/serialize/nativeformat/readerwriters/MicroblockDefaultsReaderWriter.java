package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import org.jdom.Element;

import java.util.HashMap;

/**
 * Reads and writes the default properties of the definitions a program uses, as they were when it
 * was saved: a directory named by the definition holding its default property tree. A program
 * read with a library whose defaults have changed since keeps the values it was saved with.
 */
public class MicroblockDefaultsReaderWriter {

    /** Adds the definition's defaults to the defaults directory. */
    public void write(Element defaultsDirectory, MicroblockDefinition definition, NativeSerializer.NativeOutSerializerInteraction interaction) {
        Element definitionDirectory = NativeFormatConstants.addDirectoryElement(defaultsDirectory, definition.getDefinitionName());
        if (definition instanceof MicroblockDefinitionInstance) {
            for (Object child : ((MicroblockDefinitionInstance) definition).getDefaultProperties().getChildren()) {
                definitionDirectory.addContent((Element) ((Element) child).clone());
            }
        }
    }

    /** Notes the defaults directory of one definition by the definition's name. */
    public void read(Element defaultsElement, HashMap<String, Element> defaultsHashMap, NativeSerializer.NativeInSerializerInteraction interaction) {
        String definitionName = defaultsElement.getAttributeValue(NativeFormatConstants.REFERENCE_NAME);
        if (definitionName == null) {
            interaction.reportSerializationError(new ErrorHolder("The file holds defaults of a definition without a name", ErrorLevel.WARNING));
            return;
        }
        defaultsHashMap.put(definitionName, defaultsElement);
    }
}
