/*
 * Represents one BACview text entry. It belongs to a screen and may also point to an ICE, an
 * option and a piece of equipment by ID. Its actual content is stored separately for each locale
 * as resource data under resourceID, which is read and written through ResourceMapper. Changing
 * the stored content bumps the equipment version through the owning screen. getBacviewHtml parses
 * the content as XML with dom4j and re-serialises it, with an option to add onclick handlers to
 * inputs. copy works out the target equipment, finds or creates a matching screen, and creates a
 * new text from this entry's content in one locale.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewScreenMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;
import org.dom4j.Node;

public class BacviewTextDefInstance implements BacviewTextDef {
    private SALCrossDatabase database;
    private long id;
    /**
     * iceID, optionID and equipmentID are Long and may be null, which is why equals compares them
     * with SALDefinitionUtility.areEqual rather than !=.
     */
    private Long iceID;
    private Long optionID;
    private Long equipmentID;
    /**
     * Key of the per-locale resource that holds the text itself. delete removes this resource
     * along with the row.
     */
    private long resourceID;
    private long bacviewScreenID;
    private BacviewIdentifier identifier;

    public BacviewTextDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public long getID(){return this.id;}
    public void setID(long id) { this.id = id; }

    public String getDBTableName() {
        return this.database.bacViewTextTable.tableSchema.getName();
    }

    @Override
    public Long getICEID(){ return this.iceID; }

    @Override
    public void setICEID(Long iceID) { this.iceID = iceID; }

    @Override
    public void setICE(ICEDef ice){this.iceID = ice.getID();}

    @Override
    public ICEDef getICE(){return ICEMapper.findByID(database, iceID);}

    public Long getOptionID() {
        return this.optionID;
    }

    public void setOptionID(Long optionID) { this.optionID = optionID; }

    @Override
    public OptionDef getOptionDef(){return OptionMapper.findByID(database, this.optionID);}


    @Override
    public void setOption(OptionDef optionDef){this.optionID = optionDef.getID();}

    @Override
    public long getResourceID(){ return this.resourceID; }

    @Override
    public void setResourceID(long resourceID) { this.resourceID = resourceID; }

    @Override
    public Long getEquipmentID(){return this.equipmentID;}

    @Override
    public void setEquipmentID(Long equipmentID){this.equipmentID = equipmentID;}

    @Override
    public void setEquipment(EquipmentDef equipmentDef){this.equipmentID = equipmentDef.getID();}

    @Override
    public EquipmentDef getEquipment(){return EquipmentMapper.findByID(database,this.equipmentID);}

    @Override
    public long getBacviewScreenID(){return this.bacviewScreenID;}

    @Override
    public void setBacviewScreenID(long bacviewScreenID){this.bacviewScreenID = bacviewScreenID;}

    @Override
    public BacviewScreenDef getBacviewScreen(){return BACViewScreenMapper.findByID(database,this.bacviewScreenID);}

    @Override
    public void setBacviewScreen(BacviewScreenDef bacviewScreenDef){this.bacviewScreenID = bacviewScreenDef.getID();}

    @Override
    public BacviewIdentifier getIdentifier() {  return identifier;  }

    @Override
    public void setIdentifier(BacviewIdentifier identifier) {  this.identifier = identifier; }

    public void save() {
        try {
            BACViewTextMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The version is bumped first, through getBacviewScreen, so the screen must still exist. If
     * deleting the text row fails, the resource is left in place and false is returned.
     */
    public boolean delete() {
        try {
            incrementEquipmentVersions();
            BACViewTextMapper.delete(this.database, this.id);
            ResourceMapper.delete(this.database, getResourceID());
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The target equipment is chosen in this order: the option's ICE's category's equipment, then
     * the ICE's category's equipment, and otherwise the equipmentDef passed in. The screen is
     * matched by name on that equipment and, if none exists, is copied with its sort order kept.
     * Only the text for the given locale is carried over. The method returns null if creation
     * fails.
     */
    public BacviewTextDef copy(Locale locale, EquipmentDef equipmentDef, ICEDef iceDef, OptionDef optionDef){
        //Find the equipment to copy to
        if(optionDef != null)
        {
            equipmentDef = optionDef.getICE().getICECategory().getEquipment();
        }
        else if(iceDef != null)
        {
            equipmentDef = iceDef.getICECategory().getEquipment();
        }

        //Find the recipient screen, create if necessary
        BacviewScreenDef copyFromScreenDef = getBacviewScreen();
        BacviewScreenDef copyToScreenDef = BACViewScreenMapper.findByScreenName(database, copyFromScreenDef.getScreenName(), equipmentDef.getID());
        if(copyToScreenDef == null){
            copyToScreenDef = copyFromScreenDef.copy(equipmentDef, true);
        }

        //Copy the text
        try {
            return BACViewTextMapper.createBacviewTextDef(database, locale, getBacviewText(locale), equipmentDef, iceDef, optionDef, copyToScreenDef, getIdentifier());
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Goes through the owning screen, so it depends on bacviewScreenID resolving to a stored
     * screen.
     */
    @Override
    public void incrementEquipmentVersions(){getBacviewScreen().incrementEquipmentVersions();}

    @Override
    public String getBacviewText(Locale locale){
        String bacviewText = "";
        // When no data is stored for the locale, the method returns "". The bytes are decoded with
        // the platform default charset, the same charset that setBacviewText uses for getBytes.
        byte[] data = ResourceMapper.getResourceData(database, locale, getResourceID());
        if(data != null)
        {
            bacviewText = new String(data);
        }
        return bacviewText;
    }

    @Override
    public void setBacviewText(Locale locale, String data){
        // The change check compares the converted form, as it is stored, with the stored text. data
        // must not be null.
        data = StringUtility.stringToNumericEntity(data);
        if(!data.equals(this.getBacviewText(locale))){
            incrementEquipmentVersions();
        }
        // The resource is written even when the text is unchanged. Only the version bump depends
        // on the comparison.
        ResourceMapper.setResourceData(database, locale, getResourceID(), data.getBytes());
    }

    /**
     * Only the top-level children of the parsed root are emitted: elements as markup and text
     * nodes as text with &, < and > escaped. The root's own tag and all other node types are dropped.
     */
    @Override
    public String getBacviewHtml(Locale locale, boolean addOnClickHandlers) {
        String bacviewHtml = "";
        String rawHtml = getBacviewText(locale);
        // With handlers requested, the text is parsed and serialised once in addOnClickHandler and
        // then parsed again below.
        if (addOnClickHandlers) {
            rawHtml = addOnClickHandler(rawHtml);
        }
        InputStream inputStream = com.callazo.salamander.common.Dom4JUtility.createDOMFriendlyStream(rawHtml);
        Element root = Dom4JUtility.loadXMLDocument(inputStream);
        Iterator nodes = root.nodeIterator();
        while (nodes.hasNext()) {
            Node child = (Node) nodes.next();
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                bacviewHtml += child.asXML();
            } else if (child.getNodeType() == Node.TEXT_NODE) {
                // The text is escaped by hand because getText returns unescaped content, while
                // asXML on elements already produces escaped markup.
                bacviewHtml += child.getText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            }
        }
        return bacviewHtml;
    }

    private static String addOnClickHandler(String rawHtml) {
        ByteArrayInputStream inputStream = com.callazo.salamander.common.Dom4JUtility.createDOMFriendlyStream(rawHtml);
        Element root = Dom4JUtility.loadXMLDocument(inputStream);
        // Matches input elements at any depth below the root. Each match gets onclick set to
        // "parent.select( this )", and the whole root, including its own tag, is returned as XML.
        String xpathExpression = "descendant::input";
        List<Element> inputs = root.selectNodes(xpathExpression);
        for (Element inputElement : inputs) {
            inputElement.addAttribute("onclick", "parent.select( this )");
        }
        return root.asXML();
    }

    /**
     * Returns the parsed stored text for the locale, without the onclick pass and without the
     * top-level filtering done by getBacviewHtml.
     */
    public Element getBacviewAsElement(Locale locale) {
        return Dom4JUtility.loadXMLDocumentFromString(getBacviewText(locale));
    }

    /**
     * The locale is not used, and the name comes from the owning screen's single screenName.
     */
    @Override
    public String getScreenName(Locale locale){ return getBacviewScreen().getScreenName(); }

    public String toString() {
        return "id=" + this.id + " iceID=" + this.iceID + " optionID=" + this.optionID + " resourceID=" + this.resourceID + " equipmentID=" + equipmentID + " bacviewScreenID=" + this.bacviewScreenID + " identifier=" + this.identifier;
    }

    /**
     * Compares ID, resource ID, screen ID and the three nullable IDs. The identifier is compared
     * by reference, and the text content itself is not compared.
     */
    public boolean equals(Object object) {
        if (!(object instanceof BacviewTextDef)) {
            return false;
        } else {
            BacviewTextDef otherObject = (BacviewTextDef) object;
            return otherObject.getID() != this.id ? false : (otherObject.getIdentifier() != this.identifier ? false : (otherObject.getResourceID() != this.resourceID ? false : (otherObject.getBacviewScreenID() != this.bacviewScreenID ? false : (!SALDefinitionUtility.areEqual(otherObject.getICEID(), this.iceID) ? false : (!SALDefinitionUtility.areEqual(otherObject.getOptionID(), this.optionID) ? false : SALDefinitionUtility.areEqual(otherObject.getEquipmentID(), this.equipmentID))))));
        }
    }
}
