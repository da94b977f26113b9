package com.callazo.green.common.salamander.ccn;

/**
 * The CCN properties of an equipment, an ICE or an engineering option of a library: the PIC type,
 * the table it maps to, a point name, a data block with its hash code and the model.
 */
public class CcnProperties {
    private String picType;
    private String tableType;
    private String tableName;
    private String pointName;
    private String data;
    private String hashCode;
    private String model;

    /** Empty properties (every value null). */
    public CcnProperties() {
    }

    public CcnProperties(String picType, String tableType, String tableName, String pointName, String data,
                         String hashCode, String model) {
        this.picType = picType;
        this.tableType = tableType;
        this.tableName = tableName;
        this.pointName = pointName;
        this.data = data;
        this.hashCode = hashCode;
        this.model = model;
    }

    public String getPicType() {
        return picType;
    }

    public String getTableType() {
        return tableType;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPointName() {
        return pointName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public String getModel() {
        return model;
    }

    /**
     * Compares PIC type, table type, table name, point name and model; with compareData the data
     * and its hash code must match as well.
     */
    public boolean equals(CcnProperties other, boolean compareData) {
        if (other == null)
            return false;
        boolean same = same(picType, other.picType) && same(tableType, other.tableType)
                && same(tableName, other.tableName) && same(pointName, other.pointName) && same(model, other.model);
        if (same && compareData)
            same = same(data, other.data) && same(hashCode, other.hashCode);
        return same;
    }

    public boolean equals(Object o) {
        return o instanceof CcnProperties && equals((CcnProperties) o, true);
    }

    public int hashCode() {
        return java.util.Objects.hash(picType, tableType, tableName, pointName, model);
    }

    private static boolean same(String one, String two) {
        return one == null ? two == null : one.equals(two);
    }

    /**
     * True when the properties make a pic-def decision: they name both the table and the point the
     * decision sets.
     */
    public boolean isValidDecision() {
        return tableName != null && tableName.trim().length() > 0 && pointName != null && pointName.trim().length() > 0;
    }
}
