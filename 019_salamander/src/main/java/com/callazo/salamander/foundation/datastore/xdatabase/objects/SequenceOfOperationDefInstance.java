/*
 * Holds one sequence-of-operation row: a type, an identifier, an id for locale-keyed text stored
 * through ResourceMapper, and an owner that is an option or an ICE, each referenced by a nullable
 * Long id. The text itself is never held here. Each read goes to ResourceMapper for the given
 * locale, and each write goes straight back, bumping the owning equipment's version when the text
 * changes. The editor and HTML views parse that text with dom4j through Dom4JUtility. Equipment
 * lookups and version bumps try the option first and fall back to the ICE.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SequenceOfOperationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.SequenceIdentifier;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;
import org.dom4j.Node;

public class SequenceOfOperationDefInstance implements SequenceOfOperationDef {
    private SALCrossDatabase database;
    private long id;
    /**
     * Boxed, so null is a possible value; optionID below works the same way.
     */
    private Long iceID;
    private Type type;
    private long resourceID;
    private Long optionID;
    private SequenceIdentifier identifier;

    public SequenceOfOperationDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.sequenceOfOperationTable.tableSchema.getName();
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getResourceID() {
        return resourceID;
    }

    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    public Long getOptionID() {
        return optionID;
    }


    public void setOptionID(Long optionID) {
        this.optionID = optionID;
    }

    /**
     * optionID may be null, and what findByID returns then decides whether getEquipment and
     * incrementEquipmentVersions fall back to the ICE.
     */
    public OptionDef getOptionDef() {
        return OptionMapper.findByID(database, optionID);
    }

    public void setOption(OptionDef optionDef) {
        this.optionID = optionDef.getID();
    }

    public Long getICEID() {
        return iceID;
    }

    public void setICEID(Long iceID) {
        this.iceID = iceID;
    }

    public void setICE(ICEDef ice) {
        this.iceID = ice.getID();
    }

    public ICEDef getICE() {
        return ICEMapper.findByID(database, iceID);
    }


    public SequenceIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(SequenceIdentifier identifier) {
        this.identifier = identifier;
    }

    public EquipmentDef getEquipment() {
        OptionDef optionDef = getOptionDef();
        EquipmentDef equipmentDef;

        if (optionDef != null) {
            equipmentDef = optionDef.getEquipment();
        }
        else {
            // The ICE decides the equipment only when no option is found; a found option always
            // wins.
            equipmentDef = getICE().getEquipment();
        }

        return equipmentDef;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Save and delete Methods
    //------------------------------------------------------------------------------------------------------------------

    public void incrementEquipmentVersions() {
        OptionDef optionDef = getOptionDef();

        if (optionDef != null) {
            // Mirrors getEquipment: the option's equipment is bumped when an option exists,
            // otherwise the ICE's.
            optionDef.incrementEquipmentVersions();
        }
        else {
            getICE().incrementEquipmentVersions();
        }
    }

    public void save() {
        try {
            // Only the row is saved here; the sequence text goes to the resource store through
            // setSequenceText.
            SequenceOfOperationMapper.save(database, this);
        }
        catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean delete() {
        try {
            incrementEquipmentVersions();
            // The row is removed before its resource text. If the resource delete throws, the row
            // is already gone and false is returned.
            SequenceOfOperationMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);

            return true;
        }
        catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public SequenceOfOperationDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef) {
        try {
            // Only the text for the given locale is read, and it is handed to the mapper with the
            // same type and identifier under the new ICE and option.
            return SequenceOfOperationMapper.createSequenceOfOperationDef(database, locale, getSequenceText(locale), getType(), iceDef, optionDef, getIdentifier());
        }
        catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSequenceText(Locale locale) {
        byte[] data = ResourceMapper.getResourceData(database, locale, getResourceID());

        // new String here and getBytes in setSequenceText both use the platform default charset,
        // so text round-trips only while that charset stays the same.
        return new String(data);
    }

    /**
     * The version is bumped when the incoming text differs from the stored text. The comparison
     * uses the text after numeric-entity conversion. The text is written whether or not it
     * changed, and data must be non-null.
     */
    public void setSequenceText(Locale locale, String data) {
        data = StringUtility.stringToNumericEntity(data);
        if (!data.equals(getSequenceText(locale))) {
            incrementEquipmentVersions();
        }

        ResourceMapper.setResourceData(database, locale, getResourceID(), data.getBytes());
    }

    public String getTextFormattedForEditor(Locale locale) {
        String rawHtml = getSequenceText(locale);
        // Each single quote gains a backslash before parsing, so it's becomes it\'s, because the
        // replacement \\' is the regex form of a literal backslash followed by a quote.
        rawHtml = rawHtml.replaceAll("'", "\\\\'");

        // Unlike getSequenceHtml, the returned XML includes the root element.
        return addOnClickHandler(rawHtml);
    }

    private static String addOnClickHandler(String rawHtml) {
        InputStream inputStream = Dom4JUtility.createDOMFriendlyStream(rawHtml);
        Element root = Dom4JUtility.loadXMLDocument(inputStream);

        String xpathExpression = "descendant::input";

        // descendant::input matches input elements at any depth below root, not just its direct
        // children.
        List<Element> inputs = root.selectNodes(xpathExpression);

        for (Element inputElement : inputs) {
            // Every matched input gets the same handler, which calls parent.select with the
            // element itself.
            inputElement.addAttribute("onclick", "parent.select( this )");
        }

        return root.asXML();
    }

    /**
     * Returns only the root's children, without the root tag. Elements are serialized and text
     * nodes are appended with &, < and > escaped. Other node types, such as comments, are
     * dropped. A root with no children gives "".
     */
    public String getSequenceHtml(Locale locale) {
        String socHtml = "";
        String rawHtml = getSequenceText(locale);

        InputStream inputStream = Dom4JUtility.createDOMFriendlyStream(rawHtml);
        Element root = Dom4JUtility.loadXMLDocument(inputStream);

        // For example, a root holding the text a&b and the element <p>x</p> gives a&amp;b<p>x</p>.
        // Text read from the parsed tree is unescaped, so it must be escaped again.
        for (Iterator nodes = root.nodeIterator(); nodes.hasNext();) {
            Node child = (Node) nodes.next();

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                socHtml += child.asXML();
            }
            else if (child.getNodeType() == Node.TEXT_NODE) {
                socHtml += child.getText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            }
        }

        return socHtml;
    }

    public Element getSequenceAsElement(Locale locale) {
        // Parses the stored string directly, without the createDOMFriendlyStream step the other
        // two views use.
        return Dom4JUtility.loadXMLDocumentFromString(getSequenceText(locale));
    }

    //============================================================================================================================
    // Utility Methods
    //============================================================================================================================

    public String toString() {
        return "id=" + id + " iceID=" + iceID + " type=" + type + " resourceID=" + resourceID + " optionID=" + optionID + " identifier=" + identifier;
    }

    public boolean equals(Object object) {
        if (!(object instanceof SequenceOfOperationDef)) {
            return false;
        }

        SequenceOfOperationDef otherObject = (SequenceOfOperationDef) object;

        // areEqual is used for the boxed ICE and option ids, where == would compare Long
        // references rather than values; the other fields use ==.
        return otherObject.getID() == id
                && SALDefinitionUtility.areEqual(otherObject.getICEID(), iceID)
                && otherObject.getType() == type
                && otherObject.getResourceID() == resourceID
                && SALDefinitionUtility.areEqual(otherObject.getOptionID(), optionID)
                && otherObject.getIdentifier() == identifier;
    }

}
