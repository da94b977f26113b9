package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;

import java.util.List;

import org.dom4j.Element;

/**
 * Exports the logic units of an ICE as a "logic_unit" element with one "logic_unit" child per unit
 * (FileConnection.getLogicUnits hands that element to LogicUnit.loadLogicUnits).
 */
public class LogicUnitExporter implements DataStoreConstants {

    public Element export(List<LogicUnitDef> logicUnits, ExportSettings exportSettings) {
        Element unitsRoot = Dom4JUtility.createDocument("logic_unit");
        for (LogicUnitDef unit : logicUnits) {
            Element unitElement = unitsRoot.addElement("logic_unit");
            unitElement.addAttribute("expression", unit.getExpression());
            unitElement.addAttribute("conversion_method", unit.getConversionMethod());
        }
        return unitsRoot;
    }
}
