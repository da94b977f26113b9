/*
 * Enumerates three file kinds whose constant names, logic, graphic and bacview, double as their
 * string forms.
 */
package com.callazo.salamander.foundation.types;

public enum PermissionsFileType {
    logic,
    graphic,
    bacview,
}
