package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.green.common.salamander.EquipmentGroup;
import com.callazo.green.common.salamander.EquipmentItem;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.FileConnection;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.Element;

/**
 * Builds equipment menus as lists of EquipmentGroup, either from the categories in the cross
 * database or from the menu element of a specification file. Each call returns a new Vector that
 * belongs to the caller.
 */
public class MenuFactory implements PDDConstants
{
     /**
     * Method to build a list of equipment menu information
     *
     * @param crossDatabase
     * @param salPreferences
     * @param showVersionOnMenu  whether the equipment version is shown on the menu
     * @return list of EquipmentGroups.
     */
    public static List<EquipmentGroup> getEquipmentMenu(SALCrossDatabase crossDatabase
    		                                            ,SalPreferences salPreferences
                                                        ,boolean showVersionOnMenu) {
        List<EquipmentGroup> equipmentGroupList = new Vector<EquipmentGroup>();
        // The locale comes from the current application language, so display names follow the UI
        // language rather than a choice made by the caller.
        Locale locale = salPreferences.getInternationalizationLord().getCurrentApplicationLanguageInfo().getLocale();

        // A null classification set means no category is filtered out by classification; only
        // categories without equipment are dropped. Custom equipment is added after this load, so
        // in the SPEC UI it lands at the end of an existing miscellaneous group or in a new last
        // group.
        loadEquipmentMenu(equipmentGroupList, null, locale, crossDatabase, salPreferences, showVersionOnMenu);

        //if this is the spec tool, add custom equipment
        if (salPreferences.getUiType() == SalPreferences.UiType.SPEC)
            addCustomEquipment(equipmentGroupList);

        return equipmentGroupList;
    }

    /**
     * Method to build a list of equipment menu information
     *
     * @param crossDatabase
     * @param classificationSet
     * @param locale
     * @param salPreferences
     * @param showVersionOnMenu  whether the equipment version is shown on the menu
     * @return list of menus.
     *
     * This method calls the primary equipment menu loading method with
     * the given classification set. If the classification set is null
     * or has no classifications, the equipment menu is not filtered.
     */
    public static List<EquipmentGroup> getEquipmentMenu(SALCrossDatabase crossDatabase,
    		                                            ClassificationSet classificationSet,
                                                        Locale locale,
                                                        SalPreferences salPreferences,
                                                        boolean showVersionOnMenu) {
        List<EquipmentGroup> equipmentGroupList = new Vector<EquipmentGroup>();
        // The caller's locale is used here instead of the application language, and an empty
        // classification set behaves the same as a null one.
        loadEquipmentMenu(equipmentGroupList, classificationSet,
        		          locale, 
        		          crossDatabase, 
        		          salPreferences, 
        		          showVersionOnMenu);

        //if this is the spec tool, add custom equipment
        if (salPreferences.getUiType() == SalPreferences.UiType.SPEC)
            addCustomEquipment(equipmentGroupList);

        return equipmentGroupList;
    }
    
    /**
     * Primary method for establishing the equipment menu structure
     * 
     * This method performs the primary work of establishing the
     * menu structure as a list of equipment groups, which contain
     * equipment items.
     *
     * This method saves any information on to the the 
     * equipmentGroupList parameter and does not return 
     * equipment list.
     *
     * @param equipmentGroupList
     * @param classificationSet
     * @param locale
     * @param crossDatabase
     * @param salPreferences
     * @param showVersionOnMenu
     */
    private static void loadEquipmentMenu(List<EquipmentGroup> equipmentGroupList
                                          ,ClassificationSet classificationSet
                                          ,Locale locale
                                          ,SALCrossDatabase crossDatabase
                                          ,SalPreferences salPreferences
                                          ,boolean showVersionOnMenu)
    {
        // Groups are appended in the mapper's sorted order, so menu order follows that sort. A
        // skipped category leaves no placeholder.
        List<EquipmentCategoryDef> categories = EquipmentCategoryMapper.findAllSorted(crossDatabase);

        for (EquipmentCategoryDef categoryDef : categories)
        {
            if (showCategoryOnMenu(categoryDef, classificationSet, salPreferences))
            {
                // Get the menu display name of the menu
                String menuName = categoryDef.getDisplayName(locale);
                List<EquipmentItem> equipmentItemList = new Vector<EquipmentItem>();
                List<EquipmentDef> equipmentList = categoryDef.getEquipment(salPreferences);

                // Iterate through the equipment definition objects
                // that are associated with each of the equipment categories
                for (EquipmentDef equipmentDef : equipmentList)
                {
                    String equipReference = equipmentDef.getReferenceName();
                    String equipName = equipmentDef.getDisplayName(locale);
                    EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentDef.getMajorVersion(),
                    		                                                             equipmentDef.getMinorVersion());
                    String equipVersion = versionHandler.getFullVersion();
                    String restriction = equipmentDef.getRestriction();

                    // Only the reference name decides whether an item is dropped. The names,
                    // version and restriction above are still read for every definition.
                    if (showEquipmentOnMenu(equipReference))
                    {
                        // Save the equipment information as a menu item
                        EquipmentItem item = new EquipmentItem(equipReference, 
                        		                               equipName,
                        		                               equipVersion, 
                        		                               showVersionOnMenu,
                        		                               restriction);
                        equipmentItemList.add(item);
                    }

                }

                // Place the menu reference name and the menu name parameters on the menu
                String menuReference = categoryDef.getReferenceName();
                // The group is added even if the null-reference check dropped all of its items.
                // showCategoryOnMenu only checks that the category has equipment definitions, so
                // an empty group can still appear.
                EquipmentGroup group = new EquipmentGroup(menuReference, 
                		                                  menuName, 
                		                                  equipmentItemList);
                equipmentGroupList.add(group);
            }
        }
    }

    /**
     * Used in equipment selection pages to filter things to be displayed
     *
     * @param equipCat EquipmentCategoryDef is a wrapper for the equipment definition
     * @param cs ClassificationSet for restricting the display
     * @param prefs SalPreferences specifying the salamander product requirements
     * @return boolean
     */
    private static boolean showCategoryOnMenu(EquipmentCategoryDef equipCat,
                                              ClassificationSet cs,
                                              SalPreferences prefs)
    {
        // A category with no equipment for these preferences is never shown, even when the
        // classification set lists it.
        boolean hasEquipment = equipCat.getEquipment(prefs).size() != 0;
        boolean isInClassificationSet = true;
        // With a null or empty set nothing is filtered. Otherwise the category reference name must
        // match a classification exactly.
        if(cs != null && !cs.getClassifications().isEmpty())
        {
            isInClassificationSet = cs.getClassifications().contains(equipCat.getReferenceName());
        }
        return ( hasEquipment && isInClassificationSet );
    }

    /**
     * Used in equipment selection pages to filter things to be displayed
     *
     * @param equipType String
     * @return boolean
     */
    private static boolean showEquipmentOnMenu(String equipType)
    {
        // Only a null reference is excluded; an empty string still passes.
        return equipType != null;
    }

    /**
     * Method for adding the creation of customized equipment to category
     * of miscellaneous.
     *
     * Method will look for miscellaneous equipment category, add to
     * that category or create one. Custom equipment will be added
     * to the end of the list.
     *
     * The reference name for the Custom Equipment item is "custom"
     *
     * @param equipmentGroupList
     */
    public static void addCustomEquipment(List<EquipmentGroup> equipmentGroupList)
    {
   // make the menu item and the drop down item
        List<EquipmentItem> equipmentItemList = new Vector<EquipmentItem>();
        // The custom item has a null version, has version display off and has an empty
        // restriction. Its display name is fixed English and is not localized. Each call adds
        // another custom item.
        EquipmentItem customItem = new EquipmentItem("custom", "Custom Equipment", null, false, "");
        equipmentItemList.add(customItem);
    // find miscellaneous category and add custom to it.
        EquipmentGroup miscellaneous = EquipmentGroup.find("miscellaneous", equipmentGroupList);
        // The lookup is by the reference name "miscellaneous". If that group exists, the item goes
        // to the end of its list and equipmentItemList is not used.
        if (miscellaneous != null)
            miscellaneous.addMenuItem(customItem);
    //  otherwise add a miscellaneous category
        else
        {
            // The new group holds only the custom item and is appended as the last menu group.
            miscellaneous = new EquipmentGroup("miscellaneous", "Miscellaneous", equipmentItemList);
            equipmentGroupList.add(miscellaneous);
        }
    }
    
    /**
     * Method to return the set of menu items that are contained in the
     * specification file format.
     * 
     * No classification filtering is performed; every menu group that
     * contains equipment items is included.
     *
     * @param aFileConnection - Provide access to the data within the file
     * @param aMenuElement
     * @param uiType
     * @return List<EquipmentGroup>
     */
    public static List<EquipmentGroup> getEquipmentMenuFromDefinition(FileConnection aFileConnection,
                                                                      Element aMenuElement,
                                                                      SalPreferences.UiType uiType)
    {
        List<EquipmentGroup> equipmentGroupList = new Vector<EquipmentGroup>();
        // Version visibility is read from the connection once and applied to every item in every
        // group.
        boolean showVersionInMenu = aFileConnection.getConnectionInfo().shouldShowEquipmentVersionInMenu();

        // A null menu element gives an empty list rather than an error.
        if(null != aMenuElement)
        {
            List<Element> menuGroupElementList = aMenuElement.elements("menugroup");
            for ( Element menuGroupElement : menuGroupElementList)
            {
                List<Element> menuItemElementList = menuGroupElement.elements("menuitem");
                // Items are filtered by UI type before the emptiness check, so a group whose items
                // are all hidden for this UI type is left out.
                List<EquipmentItem> equipmentItemList = createMenuItems(menuItemElementList, uiType, showVersionInMenu);

                // Only use the menu groups that contain equipment.
                if ( equipmentItemList.size() > 0 )
                {
                    // A missing attribute gives a null name, which is passed on unchanged.
                    String menuGroupDisplayName = menuGroupElement.attributeValue("display_name");
                    String menuGroupReferenceName = menuGroupElement.attributeValue("reference_name");
    
                    ConnectionInfo info = aFileConnection.getConnectionInfo();
                
                    // Groups built from a file carry the connection's SalID, unlike the groups
                    // built from the cross database.
                    EquipmentGroup equipmentGroup = new EquipmentGroup(info.getSalID(),
                                                                       menuGroupReferenceName,
                                                                       menuGroupDisplayName,
                                                                       equipmentItemList);
                    equipmentGroupList.add(equipmentGroup);
                }
            }
        }
        return equipmentGroupList;
    }
    
    /**
     * This is the variation of the methods that is used to filter data using a classification set
     * 
     * This version of the method returns a list of populated equipment
     * groups as with the other method, but only includes menu groups
     * whose reference name is contained in the classification set.
     * 
     * It iterates through the menu element, rather than the
     * classification set. When checking the classification set,
     * an exact match is used (not partial).
     * 
     * Menu groups without any equipment items are skipped.
     * 
     * @param aFileConnection - Provide access to the data within the file
     * @param aMenuElement
     * @param cs
     * @param locale
     * @param uiType
     * @return List<EquipmentGroup>
     */
    public static List<EquipmentGroup> getEquipmentMenuFromDefinition(FileConnection aFileConnection,
                                                                      Element aMenuElement,
                                                                      ClassificationSet cs,
                                                                      Locale locale,
                                                                      SalPreferences.UiType uiType)
    {
        // Unlike the other overload, aMenuElement and cs are used without a null check, so both
        // must be non-null. An empty classification set gives an empty result here, not an
        // unfiltered menu.
        List<EquipmentGroup> equipmentGroupList = new Vector<EquipmentGroup>();

        boolean showVersionInMenu = aFileConnection.getConnectionInfo().shouldShowEquipmentVersionInMenu();

        // Retrieve the menu groups from the menu element
        List<Element> menuGroupElementList = aMenuElement.elements("menugroup");

        for ( Element menuGroupElement : menuGroupElementList)
        {
            List<Element> menuItemElementList = menuGroupElement.elements("menuitem");
            List<EquipmentItem> equipmentItemList = createMenuItems(menuItemElementList, uiType, showVersionInMenu);

            if ( equipmentItemList.size() > 0 )
            {
                String menuGroupDisplayName = menuGroupElement.attributeValue("display_name");
                String menuGroupReferenceName = menuGroupElement.attributeValue("reference_name");

                // Exact, case-sensitive membership test on the menu group's reference_name.
                if ( cs.getClassifications().contains(menuGroupReferenceName))
                {
                    ConnectionInfo info = aFileConnection.getConnectionInfo();
                    EquipmentGroup equipmentGroup = new EquipmentGroup(info.getSalID(),
                                                                       menuGroupReferenceName,
                                                                       menuGroupDisplayName,
                                                                       equipmentItemList);
                    equipmentGroupList.add(equipmentGroup);
                }
            }
        }
        return equipmentGroupList;
    }
    /**
     * Method to create a list of equipment items from the menu item
     * elements that are shown for the given UI type
     * @param menuItemElements : List<Element>
     * @param uiType
     * @param showVersionInMenu
     * @return List<EquipmentItem>
     */
    public static List<EquipmentItem> createMenuItems(List<Element> menuItemElements,
                                                      SalPreferences.UiType uiType,
                                                      boolean showVersionInMenu)
    {
        // Items keep the document order of the menuitem elements.
        List<EquipmentItem> equipmentItemList = new ArrayList<EquipmentItem> ();

        for ( Element menuItemElement : menuItemElements )
        {
            String menuItemDisplayName = menuItemElement.attributeValue("display_name");
            String menuItemReferenceName = menuItemElement.attributeValue("reference_name");
            // A missing major_version becomes an empty string, while a missing version attribute
            // is passed as null.
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(menuItemElement.attributeValue("major_version" , ""),
                                                                                 menuItemElement.attributeValue("version"));
            String menuItemVersion = versionHandler.getFullVersion();
            // Boolean.parseBoolean gives false for a missing attribute and for anything other than
            // "true" (ignoring case). An item without either flag is therefore hidden in every UI
            // type.
            boolean showInEngineering = Boolean.parseBoolean(menuItemElement.attributeValue("show_in_engineering"));
            boolean showInSpec = Boolean.parseBoolean(menuItemElement.attributeValue("show_in_spec"));

            // A missing restriction becomes "", the same as for the custom item.
            String restriction = menuItemElement.attributeValue("restriction", "");

            // ADMIN counts as both spec and engineering, so it shows an item flagged for either
            // one. Any other UI type shows nothing.
            boolean handlesSpec = uiType == SalPreferences.UiType.SPEC || uiType == SalPreferences.UiType.ADMIN;
            boolean handlesEngineering = uiType == SalPreferences.UiType.ENGINEERING || uiType == SalPreferences.UiType.ADMIN;

            if ( (handlesSpec && showInSpec) || (handlesEngineering && showInEngineering) )
            {
                EquipmentItem item = new EquipmentItem(menuItemReferenceName, 
                		                               menuItemDisplayName,
                		                               menuItemVersion,
                		                               showVersionInMenu,
                		                               restriction);
                equipmentItemList.add(item);
            }
        }
        return equipmentItemList;
    }
}
