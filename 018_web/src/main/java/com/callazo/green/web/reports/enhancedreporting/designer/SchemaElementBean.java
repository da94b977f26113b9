package com.callazo.green.web.reports.enhancedreporting.designer;

/**
 * The elements of the report designer's data source schema.
 */
public class SchemaElementBean {

    private SchemaElementBean() {
    }

    /**
     * A data source, or one of its fields, as the designer lists it: its reference name and the
     * name shown.
     */
    public static class DatasourceSchemeBean {
        private final String referenceName;
        private final String displayName;

        public DatasourceSchemeBean(String referenceName, String displayName) {
            this.referenceName = referenceName;
            this.displayName = displayName;
        }

        public String getReferenceName() {
            return referenceName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
