/*
 * Builds the XML for one engineering option by combining the other exporters. The option's own
 * attributes come straight from OptionDef, and its CCN properties are fetched from the cross
 * database. Each optional part is added only when it is present. Texts, points, BACviews and
 * alarms become child elements. LogicExporter and GraphicExporter also receive the option's
 * directory, where their files go. A new sub-exporter is created for each use, and the only thing
 * they share is the ExportSettings.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;

import org.dom4j.Element;

/**
 * Exports an engineering option as an "option" element like an ICE: its attributes, CCN
 * properties and texts, and its logic and graphic files into the option's folder.
 */
public class OptionExporter implements DataStoreConstants {

    public Element export(OptionDef optionDef, String directory, ExportSettings exportSettings) throws Exception {
        Element optionRoot = Dom4JUtility.createDocument("option");
        optionRoot.addAttribute("reference_name", optionDef.getReferenceName());
        // Only the display name in the default locale is written; the option name is not exported
        // for any other locale.
        optionRoot.addAttribute("display_name", optionDef.getDisplayName(exportSettings.getDefaultLocale().getLocale()));
        optionRoot.addAttribute("is_default", String.valueOf(optionDef.isDefault()));
        optionRoot.addAttribute("breaks_zn_rules", String.valueOf(optionDef.breaksZNRules()));
        // The flags and the sort order are written with String.valueOf, so a true flag becomes the
        // text "true".
        optionRoot.addAttribute("sort_order", String.valueOf(optionDef.getSortOrder()));

        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(exportSettings.getSalCrossDatabase(), optionDef);
        // The CCN element goes directly under "option". Sequences, configuration texts, program
        // specs and point lists are each placed inside a plural container that holds that single
        // child.
        if (ccnPropertiesDef != null)
            optionRoot.add(new CcnPropertiesExporter().export(ccnPropertiesDef, exportSettings));
        if (optionDef.getSequenceOfOperationDef() != null)
            optionRoot.addElement("sequences").add(new SequenceExporter().export(optionDef.getSequenceOfOperationDef(), exportSettings));
        if (optionDef.getConfigurationTextDef() != null)
            optionRoot.addElement("configuration_texts").add(
                    new ConfigurationTextExporter().export(optionDef.getConfigurationTextDef(), exportSettings));
        if (optionDef.getIceHelpDef() != null)
            optionRoot.add(new IceHelpExporter().export(optionDef.getIceHelpDef(), exportSettings));
        if (optionDef.getProgramSpecDef() != null)
            optionRoot.addElement("program_specs").add(new ProgramSpecExporter().export(optionDef.getProgramSpecDef(), exportSettings));
        if (optionDef.getPointListDef() != null)
            optionRoot.addElement("point_lists").add(new PointExporter().export(optionDef.getPointListDef(), exportSettings));
        // A container element is created only when its list is non-empty, so an option without
        // BACviews has no "bacviews" element. If every text fails to export and returns null, an
        // empty "bacviews" element is still left.
        if (!optionDef.getBacviews().isEmpty()) {
            Element bacviews = optionRoot.addElement("bacviews");
            for (BacviewTextDef bacviewTextDef : optionDef.getBacviews()) {
                Element bacview = new BacviewTextExporter().export(bacviewTextDef, exportSettings);
                if (bacview != null)
                    bacviews.add(bacview);
            }
        }
        if (!optionDef.getBacviewAlarms().isEmpty()) {
            Element alarms = optionRoot.addElement("bacview_alarms");
            for (BacviewAlarmDef alarm : optionDef.getBacviewAlarms())
                alarms.add(new BacviewAlarmExporter().export(alarm, exportSettings));
        }
        if (optionDef.getLogicDef() != null) {
            // LogicExporter may return null; in that case no "logics" container is added, so that
            // container exists only when it has content.
            Element logic = new LogicExporter().export(optionDef.getLogicDef(), directory, exportSettings);
            if (logic != null)
                optionRoot.addElement("logics").add(logic);
        }
        if (!optionDef.getGraphicDefs().isEmpty()) {
            Element graphics = optionRoot.addElement("graphics");
            for (GraphicDef graphicDef : optionDef.getGraphicDefs()) {
                // Graphics that export to null are skipped, but the "graphics" container stays
                // even when every graphic is skipped.
                Element graphic = new GraphicExporter().export(graphicDef, directory, exportSettings);
                if (graphic != null)
                    graphics.add(graphic);
            }
        }
        return optionRoot;
    }
}
