/*
 * Holds one ICE help row in memory as IDs and resolves them through the mappers when asked, using
 * the shared SALCrossDatabase. The IDs are an ICE ID or an option ID, plus the resource ID whose
 * per-locale bytes hold the help text. Help text is read and written per locale through
 * ResourceMapper. A text change or a deletion first bumps the version of the owning equipment,
 * which is found through the option when one is set and otherwise through the ICE. save, delete
 * and copy hand persistence to ICEHelpMapper.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEHelpMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implements the IceHelpDef interface. Reflects a single row from the
 * ICE Help table in the cross-database.
 */
public class ICEHelpDefInstance implements IceHelpDef {
    private SALCrossDatabase database;
    private long id;
    /**
     * Nullable; when optionID is set, equipment is resolved through the option and this ICE ID is
     * not consulted.
     */
    private Long iceID;
    private Long optionID;
    /**
     * Key of the resource row that stores the help text bytes for each locale; delete removes that
     * resource along with this row.
     */
    private long resourceID;


    public ICEHelpDefInstance(SALCrossDatabase database){
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id){
        this.id = id;
    }

    public String getDBTableName() {
        return database.iceHelpTable.tableSchema.getName();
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
        return ICEMapper.findByID(database, this.iceID);
    }

    public Long getOptionID() {
        return optionID;
    }

    public void setOptionID(Long optionID) {
        this.optionID = optionID;
    }

    public OptionDef getOptionDef() {
        return OptionMapper.findByID(database, this.optionID);
    }

    public void setOption(OptionDef optionDef) {
        this.optionID = optionDef.getID();
    }

    public long getResourceID() {
        return resourceID;
    }

    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    public EquipmentDef getEquipment() {
        EquipmentDef equipmentDef = null;
        // The option takes precedence: if both IDs are set, the equipment comes from the option
        // alone.
        if(optionID != null){
            equipmentDef = getOptionDef().getEquipment();
        }else{
            equipmentDef = getICE().getEquipment();
        }
        return equipmentDef;
    }

    public void incrementEquipmentVersions() {
        EquipmentDef equipmentDef = getEquipment();
        // Null equipment is skipped, so a row whose equipment cannot be resolved bumps nothing.
        if(equipmentDef != null){
            equipmentDef.incrementVersion();
        }
    }

    public void save(){
        try {
            ICEHelpMapper.save(database, this);
        } catch (DatabaseException e) {
            // save rethrows the DatabaseException unchecked, while delete and copy print the trace
            // and report failure through their return value.
            throw new RuntimeException(e);
        }
    }

    public boolean delete() {
        try{
            // Versions are bumped first, while the option or ICE can still be reached through this
            // row; if a later delete throws, the bump stays and false is returned.
            incrementEquipmentVersions();
            ICEHelpMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);
            return true;
        }catch (DatabaseException e){
            e.printStackTrace();
        }
        return false;
    }

    public IceHelpDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef) {
        IceHelpDef iceHelpDef = null;
        try{
            // The copy carries over the help text of only the given locale; on DatabaseException
            // the trace is printed and null is returned.
            iceHelpDef = ICEHelpMapper.createIceHelpDef(database, locale, getHelpText(locale), iceDef, optionDef);
        }catch (DatabaseException e){
            e.printStackTrace();
        }
        return iceHelpDef;
    }

    public String getHelpText(Locale locale) {
        byte[] data = ResourceMapper.getResourceData(database, locale, getResourceID());
        // Decoded with the platform default charset, the same charset setHelpText uses through
        // getBytes.
        return new String(data);
    }

    public void setHelpText(Locale locale, String data) {
        String oldHelpText = getHelpText(locale);
        // The new text is compared with the stored text before it is converted, and only a
        // difference bumps the equipment versions.
        boolean textHasChanged = !data.equals(oldHelpText);
        if(textHasChanged){
            incrementEquipmentVersions();
        }

        // The text passes through stringToNumericEntity before it is stored as bytes for this
        // locale and resource.
        data = StringUtility.stringToNumericEntity(data);
        ResourceMapper.setResourceData(database, locale, getResourceID(), data.getBytes());
    }

    public String getTextFormattedForEditor(Locale locale){
        String rawHtml = getHelpText(locale);
        // Escape single quotes
        rawHtml = rawHtml.replaceAll("'", "\\\\'");
        return rawHtml;
    }

    public String getConfigTextHtml(Locale locale) {
        Node node = null;
        String socHtml = "";
        String rawHtml = getHelpText(locale);

        // The text is parsed as XML and only the root's direct children are joined: elements keep
        // their markup, and text nodes keep their text. The root tag itself and any other node
        // kind, such as comments, are dropped.
        InputStream inputStream = Dom4JUtility.createDOMFriendlyStream(rawHtml);
        Element root = Dom4JUtility.loadXMLDocument(inputStream);
        for (Iterator nodes = root.nodeIterator(); nodes.hasNext();){
            node = (Node)nodes.next();

            if (node.getNodeType() == Node.ELEMENT_NODE){
                socHtml += node.asXML();
            }else if (node.getNodeType() == Node.TEXT_NODE){
                socHtml += node.getText();
            }
        }

        return socHtml;
    }

    public Element getTextAsElement(Locale locale){
        return Dom4JUtility.loadXMLDocumentFromString(getHelpText(locale));
    }

    public String toString(){
        return          "id=" + id +
                        " iceID=" + iceID +
                        " optionID=" + optionID +
                        " resourceID=" + resourceID;
    }

    public boolean equals(Object object){
        // Matches any IceHelpDef by all four IDs; the nullable ICE and option IDs are compared
        // through areEqual.
        if(!(object instanceof IceHelpDef)){
            return false;
        }
        IceHelpDef otherObject = (IceHelpDef) object;
        return  otherObject.getID() == this.id &&
                SALDefinitionUtility.areEqual(otherObject.getICEID(), this.iceID) &&
                SALDefinitionUtility.areEqual(otherObject.getOptionID(), this.optionID) &&
                otherObject.getResourceID() == this.resourceID;
    }
}
