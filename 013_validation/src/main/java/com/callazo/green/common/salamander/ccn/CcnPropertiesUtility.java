package com.callazo.green.common.salamander.ccn;

/**
 * Combines the CCN properties of the layers of an equipment: equipment, ICE category, ICE and
 * engineering option. A more specific layer overrides a less specific one value by value; empty
 * values override nothing. The data and its hash code always come from the same layer.
 */
public class CcnPropertiesUtility {

    private CcnPropertiesUtility() {
    }

    /** Any layer may be null. */
    public static CcnProperties applyOverrides(CcnProperties equipment, CcnProperties iceCategory, CcnProperties ice,
                                               CcnProperties option) {
        CcnProperties[] layers = {equipment, iceCategory, ice, option};
        String picType = null, tableType = null, tableName = null, pointName = null, data = null, hashCode = null, model = null;
        for (CcnProperties layer : layers) {
            if (layer == null)
                continue;
            picType = pick(picType, layer.getPicType());
            tableType = pick(tableType, layer.getTableType());
            tableName = pick(tableName, layer.getTableName());
            pointName = pick(pointName, layer.getPointName());
            model = pick(model, layer.getModel());
            if (!isEmpty(layer.getData())) {
                data = layer.getData();
                hashCode = layer.getHashCode();
            }
        }
        return new CcnProperties(picType, tableType, tableName, pointName, data, hashCode, model);
    }

    private static String pick(String current, String override) {
        return isEmpty(override) ? current : override;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
