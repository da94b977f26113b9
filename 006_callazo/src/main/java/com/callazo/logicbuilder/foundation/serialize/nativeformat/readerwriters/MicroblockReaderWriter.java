/*
 * Converts between a Microblock and a microblock element. write stores the definition name,
 * reference name, id and position, plus one property child for each override in each of the given
 * value sets. read rebuilds the microblock from the library definition and applies values in a
 * fixed order. First the defaults saved with the file that differ from the library's current
 * defaults are applied, then the file's per-value-set overrides, so an override wins over a saved
 * default for the same path. Finally read adds the microblock to the logic block's logic list and
 * records it in the caller's id map, which the caller uses to resolve edit and menu order later.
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
import com.callazo.logicbuilder.foundation.XPathPropertyHeritage;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.ExtraSerializationInfo;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.jdom.Attribute;
import org.jdom.Element;

import java.awt.Point;
import java.util.HashMap;
import java.util.List;

/**
 * Reads and writes a microblock of a program's source:
 * {@code <microblock definition="m$add" reference-name="add001" id="1" x="16" y="16">} with one
 * {@code <property value-set=".." path=".." attribute=".." value=".."/>} per value it overrides in
 * a value set.
 */
public class MicroblockReaderWriter {
    /**
     * Both fields are kept from construction; neither method in this class reads them.
     */
    private final ServiceDirector serviceDirector;
    private final Foundation.ApplicationContext applicationContext;

    public MicroblockReaderWriter(ServiceDirector serviceDirector, Foundation.ApplicationContext applicationContext) {
        this.serviceDirector = serviceDirector;
        this.applicationContext = applicationContext;
    }

    /** @return the element written for the microblock. */
    public Element write(Element directory, Microblock microblock, NativeSerializer.NativeOutSerializerInteraction interaction,
                         List<ValueSetIdentifier> valueSets, ExtraSerializationInfo extraSerializationInfo) {
        final Element element = new Element("microblock");
        directory.addContent(element);
        element.setAttribute("definition", microblock.getDefinitionName());
        if (microblock.getReferenceName() != null)
            element.setAttribute("reference-name", microblock.getReferenceName());
        // The unique id is written as a decimal long; read parses it back with Long.parseLong, so
        // it must stay numeric.
        element.setAttribute("id", Long.toString(microblock.getUniqueID()));
        // The position is taken from the top-left corner of the microblock's bounds, which read
        // restores through setLocation.
        Point location = microblock.getBounds().getLocation();
        element.setAttribute("x", Integer.toString(location.x));
        element.setAttribute("y", Integer.toString(location.y));
        // Only a MicroblockInstance can report overrides; other microblocks are written without
        // property children.
        if (microblock instanceof MicroblockInstance) {
            // Each value set is visited in list order, so the property children appear grouped by
            // value set.
            for (final ValueSetIdentifier valueSet : valueSets) {
                ((MicroblockInstance) microblock).visitOverrides(valueSet, new Microblock.OverrideVisitor() {
                    public void visitOverride(ValueSetIdentifier valueSetIdentifier, Path path, String value) {
                        Element property = new Element("property");
                        // The value-set attribute takes the name of the loop's current value set,
                        // which read later matches by name in findValueSet.
                        property.setAttribute("value-set", valueSet.getName());
                        property.setAttribute("path", path.getPath());
                        property.setAttribute("attribute", path.getAttribute());
                        property.setAttribute("value", value);
                        element.addContent(property);
                    }
                });
            }
        }
        return element;
    }

    /**
     * Makes the microblock the element describes from the program's library and adds it to the
     * logic block (its edit and menu order are read later, by id). Defaults the file was saved
     * with that differ from the library's now are kept as the microblock's own values.
     *
     * @return the microblock, or null when its definition isn't in the library (reported)
     */
    public Microblock read(Element element, AddService addService, Librarian librarian, LogicBlock logicBlock,
                           DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentifierLord,
                           HashMap<String, Element> defaultsHashMap, NativeSerializer.NativeInSerializerInteraction interaction,
                           MultiblockHeritageStack heritage, ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator,
                           GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer,
                           HashMap<Long, Microblock> idToMicroblockMap, ControlProgram controlProgram) {
        // Both attributes may be absent, in which case JDOM returns null; a null reference name
        // appears as "null" in the error messages below.
        String definitionName = element.getAttributeValue("definition");
        String referenceName = element.getAttributeValue("reference-name");
        Definition definition = librarian.getDefinition(definitionName);
        // A definition that is missing or of another kind is reported as FATAL, and the caller
        // gets null instead of a microblock.
        if (!(definition instanceof MicroblockDefinition)) {
            interaction.reportSerializationError(new ErrorHolder("The microblock " + referenceName + " is left out: the library has no microblock " + definitionName, ErrorLevel.FATAL));
            return null;
        }
        // The microblock is created for the program's default value set, and saved defaults are
        // later applied to that same value set.
        ValueSetIdentifier defaultValueSet = valueSetIdentifierLord.getDefaultValueSetIdentifier();
        Microblock microblock;
        try {
            // A definition that can't create a microblock throws UnsupportedOperationException,
            // which is reported as FATAL with null returned.
            microblock = ((MicroblockDefinition) definition).createMicroblock(defaultValueSet);
        } catch (UnsupportedOperationException e) {
            interaction.reportSerializationError(new ErrorHolder("The microblock " + referenceName + " is left out", e, ErrorLevel.FATAL));
            return null;
        }
        microblock.setReferenceName(referenceName);
        // A missing or non-numeric id makes Long.parseLong throw NumberFormatException, which this
        // method does not catch.
        long id = Long.parseLong(element.getAttributeValue("id"));
        microblock.setUniqueID(id);
        // The add service is told the id is taken when one is given; a null add service is allowed
        // and skips this step.
        if (addService != null)
            addService.noteIDUsed(id);
        // Only a MicroblockInstance takes a location; x or y falls back to 0 when absent.
        if (microblock instanceof MicroblockInstance) {
            ((MicroblockInstance) microblock).setLocation(new Point(JDomUtility.getAttributeAsInt(element, "x", 0), JDomUtility.getAttributeAsInt(element, "y", 0)));
        }

        // defaultsHashMap is keyed by definition name, so all microblocks of one definition share
        // the same saved defaults.
        Element savedDefaults = defaultsHashMap.get(definitionName);
        if (savedDefaults != null) {
            // Each top-level child of the saved defaults is passed as both top and node, so the
            // paths built inside start from that child.
            for (Object child : savedDefaults.getChildren()) {
                keepSavedDefaults((Element) child, (Element) child, microblock, defaultValueSet);
            }
        }

        // Overrides are applied after the saved defaults so they take precedence. For example, if
        // a saved default sets a value to 5 and the file overrides it to 7 in the default value
        // set, the result is 7.
        for (Object child : element.getChildren("property")) {
            Element property = (Element) child;
            // A property naming a value set the program doesn't have is reported as a warning, and
            // only that one value is skipped.
            ValueSetIdentifier valueSet = findValueSet(valueSetIdentifierLord, property.getAttributeValue("value-set"));
            if (valueSet == null) {
                interaction.reportSerializationError(new ErrorHolder("A value of " + referenceName + " is left out: the program has no value set "
                        + property.getAttributeValue("value-set"), ErrorLevel.WARNING));
                continue;
            }
            // Values are written with setNonUserEditablePropertyValue under a PathInstance built
            // from the stored path and attribute.
            microblock.setNonUserEditablePropertyValue(new PathInstance(property.getAttributeValue("path"), property.getAttributeValue("attribute")),
                    property.getAttributeValue("value"), valueSet);
        }

        // The microblock is added directly to the logic list, not through the add service.
        logicBlock.getLogicList().addMicroblock(microblock);
        // A second microblock with the same id replaces the earlier entry in the map.
        idToMicroblockMap.put(id, microblock);
        return microblock;
    }

    /** Each value attribute of the node and those below it that differs from the library's default becomes the microblock's own. */
    private static void keepSavedDefaults(Element top, Element node, Microblock microblock, ValueSetIdentifier defaultValueSet) {
        // The property path is built by the heritage helper from top to the current node and is
        // shared by all attribute values on this node.
        String path = XPathPropertyHeritage.generateXPath(top, node);
        for (Object attributeObject : node.getAttributes()) {
            Attribute attribute = (Attribute) attributeObject;
            // The reference-name attribute is skipped, so it is never set as a property.
            if (attribute.getName().equals(NativeFormatConstants.REFERENCE_NAME))
                continue;
            PathInstance propertyPath = new PathInstance(path, attribute.getName());
            // The value is compared with what the microblock holds now in the default value set.
            // For example, saved "5" against current "3" sets "5"; saved "3" against current "3"
            // changes nothing.
            String current = microblock.getPropertyValue(propertyPath, defaultValueSet);
            // A null current value means the library has no such property now, and the saved value
            // is dropped.
            if (current != null && !current.equals(attribute.getValue()))
                microblock.setNonUserEditablePropertyValue(propertyPath, attribute.getValue(), defaultValueSet);
        }
        // The method recurses depth-first through every descendant, always passing the same top.
        for (Object child : node.getChildren()) {
            keepSavedDefaults(top, (Element) child, microblock, defaultValueSet);
        }
    }

    /**
     * Searches the program's value sets linearly by name and returns the first match, or null when
     * none matches, including when the name is null.
     */
    private static ValueSetIdentifier findValueSet(ValueSetIdentifierLord valueSetIdentifierLord, String name) {
        for (ValueSetIdentifier valueSet : valueSetIdentifierLord.getValueSetIdentifiers()) {
            if (valueSet.getName().equals(name))
                return valueSet;
        }
        return null;
    }
}
