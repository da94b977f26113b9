/*
 * Maps each UI kind to a lowercase reference name that toString returns, so string output differs
 * from name(); for example, EQUIPMENTBUILDER prints equipmentbuilder_plugin.
 */
package com.callazo.salamander.foundation.types;

public enum UI {
    CTRLSPECBUILDER("ctrlspecbuilder"),
    EBWEB("ebweb"),
    EQUIPMENTBUILDER("equipmentbuilder_plugin"),
    EQUIPMENTBUILDER_CARRIER("equipmentbuilder"),
    FACTORY("factory"),
    FIELD("field")
    ;

    private String referenceName;
    UI(String referenceName) {
        this.referenceName = referenceName;
    }
    public String toString() {
        return referenceName;
    }
}
