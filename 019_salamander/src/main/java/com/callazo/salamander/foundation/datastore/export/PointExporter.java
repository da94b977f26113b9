package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;

import java.util.Locale;

import org.dom4j.Element;

/**
 * Exports a point list as a "point_list" element with one "point" per point (name in the default
 * locale, type and the trend, alarm and graphic flags, as PointListReader reads them).
 */
public class PointExporter implements DataStoreConstants {

    public Element export(PointListDef pointListDef, ExportSettings exportSettings) {
        Locale locale = exportSettings.getDefaultLocale().getLocale();
        Element pointListRoot = Dom4JUtility.createDocument("point_list");
        pointListRoot.addAttribute("identifier", String.valueOf(pointListDef.getIdentifier()));
        for (PointDef pointDef : pointListDef.getPoints()) {
            Element pointElement = pointListRoot.addElement("point");
            pointElement.addAttribute("name", pointDef.getDisplayName(locale));
            pointElement.addAttribute("type", String.valueOf(pointDef.getType()));
            pointElement.addAttribute("is_trend", String.valueOf(pointDef.isTrend()));
            pointElement.addAttribute("is_alarm", String.valueOf(pointDef.isAlarm()));
            pointElement.addAttribute("show_on_graphic", String.valueOf(pointDef.isShowOnGraphic()));
        }
        return pointListRoot;
    }
}
