/*
 * Declares one selectable option of an ICE, with a reference name, a localized display name,
 * default, publish and breaksZNRules flags, a sort order and CCN properties. A family of has and
 * get pairs exposes the content that can be attached to an option: point list, sequence of
 * operation, configuration text, help text, logic, graphics, BACview texts and alarms, and program
 * specification. update writes the editable fields for one locale, and copy builds the option
 * under another ICE.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import java.util.List;
import java.util.Locale;

/**
 * Definition of a library record; the members are those its database implementation
 * (OptionDefInstance) provides.
 */
public interface OptionDef extends CcnPropertiesDef.CCNPropertyContainer, Identifiable, EquipmentDescendant, Sortable {

    long getID();

    void setID(long id);

    String getReferenceName();

    void setReferenceName(String referenceName);

    long getResourceID();

    void setResourceID(long resourceID);

    boolean isDefault();

    void setIsDefault(boolean isDefault);

    long getICEID();

    void setICEID(long iceID);

    void setICE(ICEDef ice);

    ICEDef getICE();

    long getSortOrder();

    void setSortOrder(long sortOrder);

    boolean isPublish();

    void setPublish(boolean publish);

    boolean breaksZNRules();

    void setBreaksZNRules(boolean breaksZNRules);

    String getDisplayName(Locale locale);

    void setDisplayName(Locale locale, String displayName);

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    String getDBTableName();

    void save();

    boolean delete();

    /**
     * Writes one locale's display name together with the reference name, default flag, sort order,
     * publish and breaksZNRules flags.
     */
    void update(String referenceName, Locale locale, String displayName, boolean isDefault, long sortOrder, boolean publish, boolean breaksZNRules);

    /**
     * The locale and copySortOrder sit in the same positions as in ICECategoryDef.copy, with the
     * target ICE in the middle.
     */
    OptionDef copy(Locale locale, ICEDef iceDef, boolean copySortOrder);

    /**
     * Each hasX method pairs with a getter for the same content, such as hasPointList with
     * getPointListDef.
     */
    boolean hasPointList();

    PointListDef getPointListDef();

    boolean hasSequenceOfOperation();

    SequenceOfOperationDef getSequenceOfOperationDef();

    boolean hasConfigurationText();

    ConfigurationTextDef getConfigurationTextDef();

    boolean hasHelpText();

    IceHelpDef getIceHelpDef();

    boolean hasLogic();

    LogicDef getLogicDef();

    boolean hasGraphic();

    /**
     * Graphics are looked up one at a time by GraphicIdentifier, while getGraphicDefs returns the
     * whole list.
     */
    GraphicDef getGraphicDef(GraphicIdentifier identifier);

    List<GraphicDef> getGraphicDefs();

    boolean hasBacview();

    List<BacviewTextDef> getBacviews();

    /**
     * A BACview text is selected by the screen definition passed in, while getBacviews returns the
     * full list.
     */
    BacviewTextDef getBacview(BacviewScreenDef bacviewScreenDef);

    List<BacviewAlarmDef> getBacviewAlarms();

    boolean hasBacviewAlarm();

    boolean hasProgramSpec();

    ProgramSpecDef getProgramSpecDef();
}
