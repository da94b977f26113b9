/*
 * Builds a PointList of display points for one piece of equipment from a point list definition
 * held in the cross database. Both getPointList overloads create an empty PointList and hand it to
 * addToPointList. That method resolves the definition through getPointListDef and appends one
 * point per PointDef. The lookup prefers the option's point list when an option reference name is
 * given, and otherwise falls back to the ICE's point list for the same equipment and version.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PointType;

import java.util.List;
import java.util.Locale;

public class PointListFactory
{
    /**
     * Convenience method for returning to PointList using the
     * default Locale English.
     *
     * @param equipmentReferenceName
     * @param equipmentVersion
     * @param iceReferenceName
     * @param optionReferenceName
     * @param crossDatabase
     * @return
     */
    public static PointList getPointList(String equipmentReferenceName,
                                         String equipmentVersion,
                                         String iceReferenceName,
                                         String optionReferenceName,
                                         SALCrossDatabase crossDatabase)
    {
        // This overload fixes the locale to Locale.ENGLISH, so point display names come out in
        // English whatever the application language is.
        return getPointList(equipmentReferenceName, equipmentVersion,
                            iceReferenceName, optionReferenceName, Locale.ENGLISH, crossDatabase);
    }

    /**
     *  Method for returning a Point List
     *
     * @param equipmentReferenceName
     * @param equipmentVersion
     * @param iceReferenceName
     * @param optionReferenceName
     * @param locale
     * @param crossDatabase
     * @return
     */
    public static PointList getPointList(String equipmentReferenceName,
                                         String equipmentVersion,
                                         String iceReferenceName,
                                         String optionReferenceName,
                                         Locale locale,
                                         SALCrossDatabase crossDatabase)
    {
        PointList pointList = new PointList();
        // The list passed in is new, so the result holds only this lookup's points; when no
        // definition is found, the caller gets an empty PointList rather than null.
        addToPointList(equipmentReferenceName, equipmentVersion,
                       iceReferenceName, optionReferenceName,
                       pointList, locale, crossDatabase);
        return pointList;
    }

    /**
     * Method for adding point Lists
     *
     * @param equipmentReferenceName
     * @param equipmentVersion
     * @param iceReferenceName
     * @param optionReferenceName
     * @param pointList
     * @param locale
     * @param crossDatabase
     */
    public static void addToPointList(String equipmentReferenceName,
                                      String equipmentVersion,
                                      String iceReferenceName,
                                      String optionReferenceName,
                                      PointList pointList,
                                      Locale locale,
                                      SALCrossDatabase crossDatabase)
    {
        // Nothing is cleared before appending, so calling this repeatedly on the same PointList
        // adds up the points from several equipment, ICE or option lookups.
        PointListDef pointListDef = getPointListDef( equipmentReferenceName, equipmentVersion,
                                                     iceReferenceName, optionReferenceName, crossDatabase);

        // Null means neither an option nor an ICE definition matched; the list is then left
        // unchanged and no error is raised.
        if (pointListDef != null)
        {
            List<PointDef> points = pointListDef.getPoints();
            // Points are appended in the order getPoints returns them, and each one is added even
            // if a point with the same display name is already in the list.
            for (PointDef pointDef : points)
            {
                // Only the display name depends on the locale; the type and the three flags are
                // copied from the definition as they are.
                String displayName = pointDef.getDisplayName(locale);
                PointType type = pointDef.getType();
                boolean isTrend = pointDef.isTrend();
                boolean isAlarm = pointDef.isAlarm();
                boolean isShowOnGraphic = pointDef.isShowOnGraphic();
                pointList.addPoint(displayName, type, isTrend, isAlarm, isShowOnGraphic);
            }
        }
    }

    /**
     *  Method for getting the Point List Definition
     *
     * @param equipmentReferenceName
     * @param equipmentVersion
     * @param iceReferenceName
     * @param optionReferenceName
     * @param crossDatabase
     * @return
     */
    private static PointListDef getPointListDef(String equipmentReferenceName,
                                                String equipmentVersion,
                                                String iceReferenceName,
                                                String optionReferenceName,
                                                SALCrossDatabase crossDatabase)
    {
        // This stays null unless one of the lookups below yields a point list, and a null here is
        // what the caller receives.
        PointListDef pointListDef = null;

        // Construct a version handler using the possible full version
        // in the string
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);

       // The option lookup runs only when an option reference name is given; with a null option
       // name, control goes straight to the ICE lookup.
       if (optionReferenceName != null)
        {
            OptionDef optionDef = OptionMapper.findByReferenceName(crossDatabase,
                                                                   optionReferenceName,
                                                                   equipmentReferenceName,
                                                                   versionHandler.getMajorVersion(),
                                                                   versionHandler.getMinorVersion());
            // An option that exists but has no point list also leaves pointListDef null, so the
            // ICE lookup below still runs.
            if (optionDef != null)
                pointListDef = optionDef.getPointListDef();
        }
        // This runs when there is no option name, when the option is not found, or when it has no
        // point list. An option's point list therefore replaces the ICE's list entirely rather
        // than being merged with it.
        if (pointListDef == null)
        {
            // The same major and minor version parsed from equipmentVersion are used here as in
            // the option lookup, so both searches target the same equipment version.
            ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(crossDatabase,
                                                                    iceReferenceName,
                                                                    equipmentReferenceName,
                                                                    versionHandler.getMajorVersion(),
                                                                    versionHandler.getMinorVersion());
            if (iceDef != null)
                pointListDef = iceDef.getPointList();
        }
        return pointListDef;
    }
}
