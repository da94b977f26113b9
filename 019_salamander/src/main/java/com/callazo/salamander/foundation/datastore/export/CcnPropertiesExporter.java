/*
 * Turns one CCN properties definition into a detached "ccn_properties" element whose seven
 * attributes mirror the definition's string fields; callers such as OptionExporter attach the
 * element under their own.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;

import org.dom4j.Element;

/**
 * Exports CCN properties as a "ccn_properties" element (read by FileConnection.getCcnProperties).
 */
public class CcnPropertiesExporter implements DataStoreConstants {

    public Element export(CcnPropertiesDef ccnPropertiesDef, ExportSettings exportSettings) {
        // A null definition yields null, so callers must check the result before adding it to a
        // tree.
        if (ccnPropertiesDef == null)
            return null;
        Element propertiesRoot = Dom4JUtility.createDocument("ccn_properties");
        // The attributes are written in the order of these calls, from pic_type first to model
        // last, and each value goes through the null-skipping helper below.
        add(propertiesRoot, "pic_type", ccnPropertiesDef.getPicType());
        add(propertiesRoot, "table_type", ccnPropertiesDef.getTableType());
        add(propertiesRoot, "table_name", ccnPropertiesDef.getTableName());
        add(propertiesRoot, "point_name", ccnPropertiesDef.getPointName());
        add(propertiesRoot, "data", ccnPropertiesDef.getData());
        add(propertiesRoot, "hash_code", ccnPropertiesDef.getHashCode());
        add(propertiesRoot, "model", ccnPropertiesDef.getModel());
        return propertiesRoot;
    }

    /** Missing values are left out, so readers get null for them. */
    private static void add(Element element, String name, String value) {
        if (value != null)
            element.addAttribute(name, value);
    }
}
