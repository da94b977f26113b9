/*
 * Builds an "ice_category" element for one category. It adds the category's display and visibility
 * attributes, an optional CCN properties child, and then one child per published ICE. Each ICE is
 * exported into its own folder, named by its reference name and created under the given directory.
 * The display name always uses the fixed locale field, not the locales in ExportSettings.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class ICECategoryExporter implements DataStoreConstants {
    /**
     * Fixed to English and never changed, so display_name ignores the requested locales.
     */
    private Locale locale = Locale.ENGLISH;

    public Element export(ICECategoryDef iceCategoryDef, String directory, ExportSettings exportSettings) throws Exception {
        // create the file
        Element iceCategoryRoot = Dom4JUtility.createDocument("ice_category");

        // add the attributes
        addICECategoryToXML(iceCategoryDef, iceCategoryRoot);

        // get the properties linked to this ice category def
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper. findByRelatedObject(exportSettings.getSalCrossDatabase(), iceCategoryDef);
        // Properties are added only when the category has a linked properties record and the
        // exporter returns an element for it.
        if (ccnPropertiesDef != null) {
            CcnPropertiesExporter propertiesExporter = new CcnPropertiesExporter();
            Element propertiesRoot = propertiesExporter.export(ccnPropertiesDef, exportSettings);
            if (propertiesRoot != null) {
                iceCategoryRoot.add(propertiesRoot);
            }
        }

        // get all published ice defs linked to this ice category def
        ICEExporter iceExporter = new ICEExporter();
        // Only published ICEs of this category ID are exported, in the order the mapper returns
        // them.
        List<ICEDef> iceDefs = ICEMapper.findByIceCategoryIDAndPublished(exportSettings.getSalCrossDatabase(), iceCategoryDef.getID());
        for (ICEDef iceDef : iceDefs) {
            // The folder is directory plus the reference name. Two ICEs with the same reference
            // name write into the same folder.
            String iceFolderPath = ExportUtility.makeDirectory(directory, iceDef.getReferenceName());
            iceCategoryRoot.add(iceExporter.export(iceDef, iceFolderPath, exportSettings));
        }

        return iceCategoryRoot;
    }

    private void addICECategoryToXML(ICECategoryDef iceCategoryDef, Element iceCategoryRoot) {
        iceCategoryRoot.addAttribute("display_name", iceCategoryDef.getDisplayName(locale));
        // The booleans are written as the strings "true" or "false".
        iceCategoryRoot.addAttribute("is_multiselect", String.valueOf(iceCategoryDef.isMultiSelect()));
        iceCategoryRoot.addAttribute("show_in_spec", String.valueOf(iceCategoryDef.isShowInSpec()));
        iceCategoryRoot.addAttribute("show_in_engineering", String.valueOf(iceCategoryDef.isShowInEngineering()));
    }
}
