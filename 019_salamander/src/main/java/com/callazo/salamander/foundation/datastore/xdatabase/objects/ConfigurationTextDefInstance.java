/*
 * Holds one configuration text record that belongs to either an option or an ICE. Its localized
 * text lives in a separate resource row referenced by resourceID. Text is read and written per
 * Locale through ResourceMapper as bytes, and on write it first passes through
 * StringUtility.stringToNumericEntity. Changing the text or deleting the record bumps the owning
 * equipment's version. For the editor view, the text is parsed as XML with dom4j and each input
 * element gets an onclick handler.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ConfigurationTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.ConfigurationTextIdentifier;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class ConfigurationTextDefInstance implements ConfigurationTextDef{

    private SALCrossDatabase database;
    private long id;
    public Long iceID; //cannot be primitive, it could be null
    public Long optionID; //cannot be primitive, it could be null
    /**
     * Key passed with a Locale to ResourceMapper to read or write the text. delete removes this
     * resource row as well.
     */
    public long resourceID;
    public ConfigurationTextIdentifier identifier;

    public ConfigurationTextDefInstance(SALCrossDatabase database) {
        this.database = database;

    }


    @Override
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName() {
        return database.configurationTextTable.tableSchema.getName();
    }

    @Override
    public Long getICEID() {
        return iceID;
    }

    @Override
    public void setICEID(Long iceID){
        this.iceID = iceID;
    }


    @Override
    public ICEDef getICE() {
        return ICEMapper.findByID(database, iceID);
    }

    @Override
    public void setICE(ICEDef ice) {
        // Only the ID is kept. getICE reloads the ICE from the database on each call.
        this.iceID = ice.getID()  ;
    }

    @Override
    public Long getOptionID() {
        return optionID;
    }

    @Override
    public void setOptionID(Long optionID){
        this.optionID = optionID;
    }

    @Override
    public OptionDef getOptionDef() {
        return OptionMapper.findByID(database, optionID);
    }

    @Override
    public void setOption(OptionDef optionDef) {
        this.optionID = optionDef.getID();
    }

    @Override
    public long getResourceID() {
        return resourceID;
    }

    @Override
    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    @Override
    public ConfigurationTextIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public void setIdentifier(ConfigurationTextIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public EquipmentDef getEquipment() {
        EquipmentDef equipmentDef;
        // A set optionID takes precedence, and the ICE path is used only when optionID is null.
        // Either lookup result is dereferenced directly, so the referenced row must exist.
        if (optionID != null){
            equipmentDef = getOptionDef().getEquipment();
        }
        else {
            equipmentDef = getICE().getEquipment();
        }
        return equipmentDef;
    }

    @Override
    public void incrementEquipmentVersions() {
        EquipmentDef equipment = getEquipment();
        if (equipment != null){
            equipment.incrementVersion();
        }
    }

    @Override
    public void save() {
        try {
            ConfigurationTextMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        try {
            // Versions are bumped first, while iceID or optionID still resolve. Then the text row
            // and its resource row are removed. A failure prints the trace and returns false,
            // possibly after only part of the removal.
            incrementEquipmentVersions();
            ConfigurationTextMapper.delete(database, this.id);
            ResourceMapper.delete(database, resourceID);
            return true;
        }
        catch(DatabaseException e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ConfigurationTextDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef) {
        try {
            // Copies only the text for the given locale into a new record under the given ICE and
            // option, keeping the identifier. Returns null on a database failure.
            return ConfigurationTextMapper.createConfigurationTextDef(database, locale, this.getConfigurationText(locale), iceDef, optionDef, this.getIdentifier());
        }
        catch(DatabaseException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getConfigurationText(Locale locale) {
        byte[] data = ResourceMapper.getResourceData(database, locale, this.getResourceID());
        // Decodes with the platform default charset, the same one getBytes() uses in
        // setConfigurationText.
        return new String( data);
    }

    @Override
    public void setConfigurationText(Locale locale, String data) {
        // data must not be null. The version bump happens only when the new text differs from what
        // is currently stored for this locale, and the comparison is made before encoding.
        if (!data.equals(getConfigurationText(locale))){
            incrementEquipmentVersions();
        }
        data = StringUtility.stringToNumericEntity(data);
        ResourceMapper.setResourceData(database, locale, this.getResourceID(), data.getBytes() );
    }

    @Override
    public String getTextFormattedForEditor(Locale locale){
        String rawHtml = getConfigurationText(locale);
        // The source literal is the regex replacement backslash-backslash-quote, which inserts a
        // literal backslash before each single quote: it's becomes it\'s. This escaping happens
        // before parsing.
        rawHtml = rawHtml.replaceAll("'", "\\\\'");
        return addOnClickHandler(rawHtml);
    }

    @Override
    public Element getTextAsElement(Locale locale){
        return Dom4JUtility.loadXMLDocumentFromString(getConfigurationText(locale));
    }



    private static String addOnClickHandler(String rawHtml) {

        // Parses the text as an XML document. The descendant axis reaches input elements at any
        // depth below the root.
        InputStream inputStream = Dom4JUtility.createDOMFriendlyStream(rawHtml);
        Element root = Dom4JUtility.loadXMLDocument(inputStream);
        String xpathExpression = "descendant::input";

        List<Element> inputs = root.selectNodes(xpathExpression);

        for (Element inputElement : inputs) {
            // addAttribute replaces any onclick value the element already has.
            inputElement.addAttribute("onclick", "parent.select( this )");
        }

        // Only the root element is serialized, so the result carries no XML declaration.
        return root.asXML();
    }


    @Override
    public String toString() {
        return "id=" + id +
                " iceID=" + iceID +
                " optionID=" + optionID +
                " resourceID=" + resourceID +
                " identifier=" + identifier;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ConfigurationTextDef)) return false;
        ConfigurationTextDef otherObject = (ConfigurationTextDef) object;
        // identifier is compared by reference.
        return otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getICEID(), iceID) &&
                SALDefinitionUtility.areEqual(otherObject.getOptionID(), optionID) &&
                otherObject.getResourceID() == resourceID &&
                otherObject.getIdentifier() == identifier;
    }
}
