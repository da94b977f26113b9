/*
 * Describes an ICE record: a sortable, resourced child of an equipment definition that belongs to
 * an ICE category. It exposes its sequence of operation, configuration text, help, program spec,
 * point list, logic, graphics, options, Bacview texts and alarms, and links. The category can be
 * set as an object or as a boxed ID.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public interface ICEDef extends CcnPropertiesDef.CCNPropertyContainer, EquipmentDescendant, Identifiable, Resourced, Sortable {
    /**
     * Same string as DataStoreConstants.TAG_ICE, though one names a table and the other an XML
     * element.
     */
    String TABLE_NAME = "ice";

    long getID();

    /**
     *  Returns the localized name of this ice definition using the
     *  specified locale.
     *
     * @param locale optional locale used to look up this ice's name.
     * @return the ice name in the specified locale.
     */
    String getDisplayName(Locale locale);

    String getDBTableName();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    List<GlobalICEReferenceDef> getGlobalICEReferences();

    boolean delete();

    ICEDef copy(Locale defaultLocale, ICECategoryDef iceCategoryDef, boolean defaultSelected);

    void setReferenceName(String name);

    String getReferenceName();

    /**
     * The getter is getHasOption rather than isHasOption, and the flag shares its name with the
     * has_option XML attribute.
     */
    void setHasOption(boolean hasOption);

    boolean getHasOption();

    boolean isHidden();

    void setHidden(final boolean hidden);

    boolean isDefaultSelected();

    void setDefaultSelected(final boolean defaultSelected);

    boolean isShowInSpec();

    void setShowInSpec(final boolean showInSpec);

    boolean isShowInEngineering();

    void setShowInEngineering(final boolean showInEngineering);

    void setPublish(final boolean publish);

    void setPublish(final boolean publish, boolean update);

    boolean isPublish();

    void setBreaksZNRules(final boolean breaksZNRules);

    boolean breaksZNRules();

    SequenceOfOperationDef getSequenceOfOperation();

    ConfigurationTextDef getConfigurationTextDef();

    IceHelpDef getIceHelpDef();

    ProgramSpecDef getProgramSpecDef();

    List<BacviewTextDef> getBacviews();

    /**
     * Looks up the text for one screen, where getBacviews returns the whole list.
     */
    BacviewTextDef getBacview(final BacviewScreenDef bacviewScreen);

    List<BacviewAlarmDef> getBacviewAlarms();

    OptionDef getOption(String name);

    PointListDef getPointList();

    LogicDef getLogic();

    List<LogicUnitDef> getLogicUnits();

    GraphicDef getGraphicDef(GraphicIdentifier id);

    List<GraphicDef> getGraphicDefs();

    List<OptionDef> getOptions();

    void setICECategory(ICECategoryDef iceCategoryDef);

    void setICECategoryID(Long iceCategoryID);

    Long getICECategoryID();

    ICECategoryDef getICECategory();

    List<LinkDef> getLinks();

    List<LinkDef> getExternalLinks();

    /**
     * Returns the concrete HashMap type keyed by String, while getLinks and getExternalLinks
     * return lists.
     */
    HashMap<String,LinkDef> getLinksAsMap();

    void removeLinks();

    void setSortOrder(final long sortOrder);

    long getSortOrder();

    void setResourceID(long resourceID);

    long getResourceID();

    void save();

    /**
     * name and displayName are both Strings, and seven arguments are positional booleans with the
     * long sortOrder between showInEngineering and hidden; passing same-typed values out of order
     * still compiles, so match each one by position.
     */
    void update(String name, Locale resourceLocale, String displayName, boolean showInSpec, boolean showInEngineering, long sortOrder, boolean hidden, boolean defaultSelected, boolean publish, boolean breaksZNRules, boolean hasOption);
}
