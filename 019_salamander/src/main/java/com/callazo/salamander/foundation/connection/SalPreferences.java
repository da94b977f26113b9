/*
 * Supplies the settings a SAL connection works with: internationalization, the user-interface
 * kind, licensing and how SAL files are handled. FileConnectionPool reads onlyLoadLatestSals when
 * building its connections.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.salamander.common.license.LicensePreferences;

public interface SalPreferences {

    public InternationalizationLord getInternationalizationLord();

    public UiType getUiType();

    public boolean shouldDeleteOldSalFiles();

    public boolean onlyLoadLatestSals();

    public LicensePreferences getLicensePreferences();


    enum UiType {
        ADMIN("admin"),
        SPEC("spec"),
        ENGINEERING("engineering");

        private String referenceName;

        UiType(String referenceName) {
            this.referenceName = referenceName;
        }

        public String toString() {
            return referenceName;
        }

        /**
         * Exact, case-sensitive inverse of toString; any other string, or null, gives null.
         */
        public static UiType getUiType(String referenceName) {
            if ("admin".equals(referenceName)) {
                return ADMIN;
            } else if ("spec".equals(referenceName)) {
                return SPEC;
            } else if ("engineering".equals(referenceName)) {
                return ENGINEERING;
            } else {
                return null;
            }
        }
    }

}
