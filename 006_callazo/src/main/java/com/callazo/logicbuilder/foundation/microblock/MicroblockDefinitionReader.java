/*
 * Turns one parsed definition element into a definition object. A multiblock-definition root
 * becomes a MultiblockDefinitionInstance and a microblock-definition root becomes a
 * MicroblockDefinitionInstance. Any other root, or one missing a required attribute, yields null
 * after one line on standard output. The restriction level, the allowed and disallowed
 * classifications and the properties child are read first, for both kinds. Receptacles, well-known
 * property paths and overridden defaults are gathered only for a microblock. read never changes
 * the reader's fields, so one reader can read many elements.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads microblock definitions from their XML, with the library's choices, displayed-field rule
 * reader-writers and images at hand (library definitions carry no property pages yet, so these
 * wait for them).
 */
public class MicroblockDefinitionReader {
    private final ChoiceLord choiceLord;
    private final DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord;
    private final ImageLord imageLord;

    public MicroblockDefinitionReader(ChoiceLord choiceLord, DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord, ImageLord imageLord) {
        this.choiceLord = choiceLord;
        this.displayedFieldRuleReaderWriterLord = displayedFieldRuleReaderWriterLord;
        this.imageLord = imageLord;
    }

    /**
     * Makes the definition an element of the library format describes (see LibrarianInstance).
     *
     * @param path               where it was read from, for messages
     * @param overriddenDefaults default values to replace, by definition name
     * @return the definition, or null when the element describes none (the reason is reported)
     */
    public MicroblockDefinition read(Element root, String path, Map<String, List<OverriddenPropertyInfo>> overriddenDefaults) {
        // A null result from the lookup becomes None, so every definition built here carries a
        // level.
        RestrictionLevel restrictionLevel = RestrictionLevel.getRestrictionLevelFromSerializationText(root.getAttributeValue("restriction"));
        if (restrictionLevel == null)
            restrictionLevel = RestrictionLevel.None;
        // These are read before the root name is checked, so they are gathered even for a root
        // that is then rejected.
        List<EquipmentClassification> allowed = readClassifications(root, "allowed");
        List<EquipmentClassification> disallowed = readClassifications(root, "disallowed");
        Element properties = root.getChild("properties");

        // A multiblock is keyed by its definition-prefix instead of a name.
        if (root.getName().equals("multiblock-definition")) {
            String prefix = root.getAttributeValue("definition-prefix");
            if (prefix == null) {
                System.out.println("Couldn't read definition " + path + ": it has no definition-prefix");
                return null;
            }
            float minimumVersion;
            try {
                // A missing attribute defaults to "0", giving version 0, and "1.5" gives 1.5f.
                // Text that is not a number is reported and yields null instead of an exception
                // reaching the caller.
                minimumVersion = Float.parseFloat(root.getAttributeValue("minimum-logic-builder-version", "0"));
            } catch (NumberFormatException e) {
                System.out.println("Couldn't read definition " + path + ": bad minimum-logic-builder-version");
                return null;
            }
            // The reference-name prefix falls back to the definition prefix. secure is true only
            // when the attribute is exactly "true", so "TRUE" or a missing attribute gives false.
            return new MultiblockDefinitionInstance(prefix, root.getAttributeValue("display-name-key"), root.getAttributeValue("menu-image-key"),
                    root.getAttributeValue("reference-name-prefix", prefix), restrictionLevel, allowed, disallowed, properties,
                    minimumVersion, "true".equals(root.getAttributeValue("secure")));
        }
        if (!root.getName().equals("microblock-definition")) {
            System.out.println("Couldn't read definition " + path + ": <" + root.getName() + "> is no definition");
            return null;
        }
        String name = root.getAttributeValue("name");
        if (name == null) {
            System.out.println("Couldn't read definition " + path + ": it has no name");
            return null;
        }
        // The category must match an enum constant's name exactly. A missing or unmatched
        // attribute leaves it null, and that null goes into the flags.
        MicroblockCategory category = null;
        for (MicroblockCategory microblockCategory : MicroblockCategory.values()) {
            if (microblockCategory.name().equals(root.getAttributeValue("category")))
                category = microblockCategory;
        }
        List<ReceptacleDefinition> receptacles = new ArrayList<ReceptacleDefinition>();
        int inputs = 0;
        int outputs = 0;
        // Only input and output children become receptacles, in document order, and each kind is
        // counted from 0 on its own. For example, input, output, input gives the inputs indices 0
        // and 1 and the output index 0. The type defaults to analog and the description to an
        // empty string.
        for (Object child : root.getChildren()) {
            Element receptacle = (Element) child;
            boolean input = receptacle.getName().equals("input");
            if (!input && !receptacle.getName().equals("output"))
                continue;
            int index = input ? inputs++ : outputs++;
            receptacles.add(new ReceptacleDefinition(input, index, index, receptacle.getAttributeValue("name"), receptacle.getAttributeValue("description", ""),
                    new Type(receptacle.getAttributeValue("type", "analog")), null, null, true, null, null, null, null));
        }
        // A later well-known-property with the same name replaces the earlier one. The attribute
        // defaults to "value".
        Map<String, Path> wellKnownProperties = new HashMap<String, Path>();
        for (Object child : root.getChildren("well-known-property")) {
            Element wellKnown = (Element) child;
            wellKnownProperties.put(wellKnown.getAttributeValue("name"), new PathInstance(wellKnown.getAttributeValue("path"), wellKnown.getAttributeValue("attribute", "value")));
        }
        // A name with no overrides gets an empty list, so the definition is never handed null.
        List<OverriddenPropertyInfo> overrides = overriddenDefaults.get(name);
        // String.replace is literal, not a regular expression, so every "m$" is removed from the
        // default prefix. For example, "m$adder" gives "adder".
        return new MicroblockDefinitionInstance(name, root.getAttributeValue("display-name-key"), root.getAttributeValue("menu-image-key"),
                root.getAttributeValue("reference-name-prefix", name.replace("m$", "")), root.getAttributeValue("default-reference-name"),
                new MicroblockDefinitionFlags(category), restrictionLevel,
                allowed, disallowed, properties, overrides == null ? Collections.<OverriddenPropertyInfo>emptyList() : overrides,
                receptacles, wellKnownProperties);
    }

    /**
     * Looks up the classification attribute of each child named childName. Lookups that give null
     * are dropped without a message, so the list may be empty but is never null.
     */
    private static List<EquipmentClassification> readClassifications(Element root, String childName) {
        List<EquipmentClassification> classifications = new ArrayList<EquipmentClassification>();
        for (Object child : root.getChildren(childName)) {
            EquipmentClassification classification = EquipmentClassification.getEquipmentClassificationFromSerializationKey(((Element) child).getAttributeValue("classification"), false);
            if (classification != null)
                classifications.add(classification);
        }
        return classifications;
    }
}

