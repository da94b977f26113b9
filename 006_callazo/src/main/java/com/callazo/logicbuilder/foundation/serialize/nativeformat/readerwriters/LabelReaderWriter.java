/*
 * Converts between a Label and a label element under a given directory. write records the label's
 * reference name when it has one, its display name, its direction and its position as attributes.
 * read rebuilds a Label from those attributes using the library's input or output label definition
 * and checks its display name. It then hands the label to the add service, which places it in the
 * logic block's logic list. Problems found while reading are reported as warnings through the
 * interaction instead of being thrown, and the label is then dropped.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.jdom.Element;

import java.awt.Point;
import java.util.List;

/**
 * Reads and writes a label of a program's source:
 * {@code <label reference-name=".." display-name=".." input="true" x=".." y=".."/>}.
 */
public class LabelReaderWriter implements DOMReaderWriter {
    private final Foundation.ApplicationContext applicationContext;

    public LabelReaderWriter(Foundation.ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void write(Element directory, Object item, NativeSerializer.NativeOutSerializerInteraction interaction, List<ValueSetIdentifier> valueSets) {
        Label label = (Label) item;
        Element element = new Element("label");
        directory.addContent(element);
        // A label with no reference name gets no reference-name attribute, and read then sets the
        // null that JDOM returns for the missing attribute.
        if (label.getReferenceName() != null)
            element.setAttribute("reference-name", label.getReferenceName());
        element.setAttribute("display-name", label.getDisplayName());
        // Boolean.toString writes "true" or "false", the form that read parses back; x and y hold
        // the label's location as decimal ints.
        element.setAttribute("input", Boolean.toString(label.isInput()));
        element.setAttribute("x", Integer.toString(label.getLocation().x));
        element.setAttribute("y", Integer.toString(label.getLocation().y));
    }

    /**
     * Adds the label to the logic block, connected to what it meets. A label whose definition the
     * library lacks, or whose name is refused, is reported and left out.
     */
    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian, LogicBlock logicBlock,
                     DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentifierLord,
                     NativeSerializer.NativeInSerializerInteraction interaction, ResourceInputter resourceInputter, MultiblockHeritageStack heritage,
                     ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
                     ControlProgram controlProgram) {
        // A missing input attribute counts as true, so such a label is read back as an input
        // label.
        boolean input = JDomUtility.getAttributeAsBoolean(element, "input", true);
        String displayName = element.getAttributeValue("display-name");
        // The direction picks which library definition is looked up: INPUT_NAME for input labels
        // and OUTPUT_NAME otherwise.
        Definition definition = librarian.getDefinition(input ? LabelDefinition.INPUT_NAME : LabelDefinition.OUTPUT_NAME);
        // instanceof is also false for null, so an unknown name and a definition of another kind
        // are both reported with the same warning.
        if (!(definition instanceof LabelDefinition)) {
            interaction.reportSerializationError(new ErrorHolder("The label " + displayName + " is left out: the library has no label definition", ErrorLevel.WARNING));
            return;
        }
        Label label = new Label((LabelDefinition) definition, input, interaction.getLanguageInfo());
        // The reference name is set as stored, or null when the attribute is absent.
        label.setReferenceName(element.getAttributeValue("reference-name"));
        // setDisplayName returns an error instead of throwing. A non-null error means the name was
        // refused, and the label is dropped before it gets a location or is added.
        DisplayedFieldError error = label.setDisplayName(displayName);
        if (error != null) {
            interaction.reportSerializationError(new ErrorHolder("The label " + displayName + " is left out: " + error.getMessage(interaction.getLanguageInfo()), ErrorLevel.WARNING));
            return;
        }
        // A missing x or y falls back to 0, so a label with neither attribute sits at (0, 0).
        label.setLocation(new Point(JDomUtility.getAttributeAsInt(element, "x", 0), JDomUtility.getAttributeAsInt(element, "y", 0)));
        // Only labels that pass both checks reach the add service, and they go into the logic
        // block's own logic list.
        addService.addLabel(null, logicBlock.getLogicList(), label, displayedFieldEditorInfo, logicBlock, resourceDirector, graphicInfo);
    }
}
