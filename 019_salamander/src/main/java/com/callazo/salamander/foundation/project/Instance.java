/*
 * Base for PDD elements. It holds a reference name, a display name, a disabled flag and a
 * timestamp that is set only when a unique reference name is generated. The capability queries
 * return fixed defaults, allowing only deletion, for subclasses to override.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.sql.Timestamp;

/**
 * Parent class of instances within the PDD.
 */
public abstract class Instance implements PDDConstants {

    protected String referenceName = "";
    protected String displayName = "";
    protected boolean disabled = false;
    protected Timestamp timestamp;


    /**
     * Generates a reference name from the supplied prefix and the current timestamp.
     * @param prefix
     * @return the new reference name
     */
    public String setUniqueReferenceName(String prefix){

        // The timestamp has millisecond resolution, so two calls within the same millisecond with
        // the same prefix produce the same name.
        timestamp = new Timestamp(System.currentTimeMillis());
        String newName = StringUtility.convertStringValueToValidReferenceName(prefix + "_" + timestamp);
        setReferenceName(newName);
        return getReferenceName();
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getDisplayName() {
        // The getter trims, but toString and subclass equals read the raw field.
        return displayName.trim();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean canDelete() {
        // Defaults: deletion allowed; editing, creating, copying, pasting and moving refused.
        return true;
    }

    public boolean canEdit() {
        return false;
    }

    public boolean canPerformNew() {
        return false;
    }

    public boolean canPerformCopy(){
        return false;
    }

    public boolean canPerformPaste(){
        return false;
    }

    public boolean canMoveUp(){
        return false;
    }

    public boolean moveUp(){
        return false;
    }

    public boolean canMoveDown(){
        return false;
    }

    public boolean moveDown(){
        return false;
    }

    @java.lang.Override
    public String toString(){
        return displayName;
    }
}
