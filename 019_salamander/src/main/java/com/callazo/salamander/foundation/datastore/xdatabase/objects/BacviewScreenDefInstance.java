/*
 * Represents one BACview screen of a piece of equipment, with its name, sort order and system
 * flag, persisted through BACViewScreenMapper. update saves the new values and bumps the equipment
 * version only when the name or sort order changed. delete first removes every text on the screen
 * and then the screen itself. copy creates a same-named screen on another piece of equipment and
 * can either keep this sort order or pick a fresh one.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewScreenMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;

public class BacviewScreenDefInstance implements BacviewScreenDef {
    private SALCrossDatabase database;
    private long id;
    private boolean systemScreen;
    private long equipmentID;
    private long sortOrder;
    private String screenName;

    public BacviewScreenDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return this.id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return this.database.bacViewScreenTable.tableSchema.getName();
    }

    public boolean isSystemScreen() {
        return this.systemScreen;
    }

    public void setSystemScreen(boolean systemScreen) {
        this.systemScreen = systemScreen;
    }

    public long getEquipmentID(){
        return this.equipmentID;
    }

    public void setEquipmentID(long equipmentID){
        this.equipmentID = equipmentID;
    }

    @Override
    public void setEquipment(EquipmentDef equipmentDef){this.equipmentID = equipmentDef.getID();}

    @Override
    public EquipmentDef getEquipment(){return EquipmentMapper.findByID(database, this.equipmentID);}

    public long getSortOrder() {
        return this.sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getScreenName() {
        return this.screenName;
    }

    public void setScreenName(String screenName) { this.screenName = screenName;}

    @Override
    public void update(String screenName, boolean isSystemScreen, long sortOrder){
        // The change flag is taken before the setters overwrite the fields, but the version is
        // bumped only after the save succeeds. The system flag is not part of the check, so
        // changing only isSystemScreen from false to true leaves the version as it was. screenName
        // must not be null, because equals is called on it.
        boolean bumpVersion = shouldUpdateEquipmentVersion(screenName, sortOrder);
        setScreenName(screenName);
        setSystemScreen(isSystemScreen);
        setSortOrder(sortOrder);
        save();
        if(bumpVersion){
            incrementEquipmentVersions();
        }
    }

    private boolean shouldUpdateEquipmentVersion(String screenName, long sortOrder){
        //First check the screen name and see if it changed
        if(!screenName.equals(getScreenName())){
            return true;
        }
        //Next we check the order
        if(sortOrder != getSortOrder()){
            return true;
        }
        return false;
    }

    /**
     * The failure is wrapped in an IllegalStateException that names this screen's ID.
     */
    public void save(){
        try {
            BACViewScreenMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new IllegalStateException("Could not save BACview screen " + this.id, e);
        }
    }

    /**
     * Texts are removed before the screen. For BacviewTextDefInstance each text deletion bumps the
     * version through this screen, so a screen with three texts raises the version four times in
     * all. The results of the text deletions are ignored.
     */
    public boolean delete(){
        List<BacviewTextDef> bacviewList = getBacviewText();
        for (BacviewTextDef bacviewTextDef : bacviewList) {
            bacviewTextDef.delete();
        }
        incrementEquipmentVersions();
        try{
            BACViewScreenMapper.delete(this.database, id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * When copySortOrder is false, the sort order comes from
     * SALDefinitionUtility.getUniqueSortOrder over the target equipment's existing screens. Only
     * the screen row is created and its texts are not copied. The method returns null if creation
     * fails.
     */
    public BacviewScreenDef copy(EquipmentDef equipmentDef, boolean copySortOrder){
        long sortOrder = getSortOrder();
        if(!copySortOrder){
            sortOrder = SALDefinitionUtility.getUniqueSortOrder(equipmentDef.getBacviewScreens());
        }
        try {
            return BACViewScreenMapper.createBacviewScreen(this.database, equipmentDef, getScreenName(), isSystemScreen(), sortOrder);
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The texts are queried by this screen's ID on every call, so they reflect the database and
     * not a cached list.
     */
    @Override
    public List<BacviewTextDef> getBacviewText(){return BACViewTextMapper.findByScreenID(database,id);}

    @Override
    public void incrementEquipmentVersions(){getEquipment().incrementVersion();}

    public String toString() {
        return "id=" + this.id + " equipmentID=" + this.equipmentID + " screenName='" + this.screenName + '\'' + " sortOrder=" + this.sortOrder + " isSystemScreen=" + this.systemScreen;
    }

    public boolean equals(Object object) {
        if (!(object instanceof BacviewScreenDef)) {
            return false;
        } else {
            BacviewScreenDef otherObject = (BacviewScreenDef) object;
            return otherObject.getID() != this.id ? false : (otherObject.getEquipmentID() != this.equipmentID ? false : (otherObject.getSortOrder() != this.sortOrder ? false : (otherObject.isSystemScreen() != this.systemScreen ? false : SALDefinitionUtility.areEqual(otherObject.getScreenName(), this.screenName))));
        }
    }
}
