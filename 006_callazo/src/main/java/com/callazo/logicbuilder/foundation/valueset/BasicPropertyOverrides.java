package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lookup is layered. A non-default value set falls back to the default value set's overrides,
 * which fall back to the owner's default hierarchy. For example, with an owner default of "10" and
 * a default-set override of "20", an unknown value set reads "20".
 */
public class BasicPropertyOverrides implements PropertyOverrides {

    private ValueSetOverrides defaultValueSetOverrides;

    private ValueSetIdentifier defaultValueSetIdentifier;
    private Map<ValueSetIdentifier, ValueSetOverrides> nonDefaultValueSetOverrides = new HashMap<ValueSetIdentifier, ValueSetOverrides>();
    private PropertyOwner propertyOwner;


    /**
     * Constructor. Must specify the default value set identifier
     * @param defaultValueSetIdentifier
     */

    //todo:do we want to or can we use a locale rather than the value set identifier for the key in the map?
    //      Then we wouldn't need two maps...
    //todo:compare the default value set with the owner and monitor for removal of the value set?
    //todo:implement the value set changed.
    public BasicPropertyOverrides(ValueSetIdentifier defaultValueSetIdentifier, PropertyOwner propertyOwner) {

        // propertyOwner is not checked here. Lookups of paths that are not overridden, and every
        // set, call it.
        if (defaultValueSetIdentifier == null)
            throw new RuntimeException("Default null value set id!");

        this.propertyOwner = propertyOwner;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
        defaultValueSetOverrides = new DefaultValueSetOverrides(); // set up the maps for the default locale.
    }

    /**
     * Gets the property value for the value set id.
     * @param valueSetIdentifier of the overrides set.
     * @param path which describes the property value.
     * @return the value of the property given the overrides.
     */
    public String getPropertyValue(ValueSetIdentifier valueSetIdentifier, Path path) {

        // defaultValueSetIdentifier can only become null through swapValueSetIdentifierInstances.
        if ((valueSetIdentifier == null) || (defaultValueSetIdentifier == null))
            throw new RuntimeException("Null value set id!");

        String propertyValue;
        if (valueSetIdentifier.equals(defaultValueSetIdentifier)) {
            propertyValue = defaultValueSetOverrides.getValue(path);
        }
        else {
            ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get(valueSetIdentifier);
            //  use default map if there is no override for the locale
            if (valueSetOverrides == null) {
                // A value set with no stored overrides reads exactly what the default value set
                // reads.
                valueSetOverrides = defaultValueSetOverrides;
            }
            // A per-set map falls back to the default value set's overrides when the path is
            // missing.
            propertyValue = valueSetOverrides.getValue(path);
        }

        return propertyValue;
    }

    /**
     * @see PropertyOverrides#setPropertyValue
     * @param valueSetIdentifier
     * @param path
     * @param newValue
     * @return
     */
    public boolean setPropertyValue(ValueSetIdentifier valueSetIdentifier, Path path, String newValue) {

        if ((valueSetIdentifier == null) || (defaultValueSetIdentifier == null))
            throw new RuntimeException("Null value set id!");

        // Paths with no owner default are rejected and nothing is stored. A true result does not
        // mean anything changed.
        Hierarchy defaultValue = propertyOwner.getDefaultHierarchy(path);
        if (defaultValue == null) {
            return false;
        }
        String realDefaultValue = defaultValue.getAttribute(path.getAttribute());

        // newValue must be non-null, or this throws NullPointerException.
        if (newValue.equals(realDefaultValue)) {
            // the value is no longer overridden if it is default
            if (valueSetIdentifier.isDefault()) {
                // The default value set keeps only values that differ from the owner's default.
                // This branch is chosen by isDefault(), not by comparing identifiers.
                defaultValueSetOverrides.removeValue(path);
            } else {
                String overridenDefaultValue = defaultValueSetOverrides.getValue(path);
                // the value is no longer overridden if it equals the default locale
                if (newValue.equals(overridenDefaultValue)) {
                    // A per-set value equal to the default value set's effective value needs no
                    // entry, because lookup falls back to it. For example, with owner "10" and
                    // default-set "20", setting "20" removes the entry, but setting "10" stores
                    // it.
                    removeNonDefaultOverride(valueSetIdentifier, path);
                } else {
                    // a specific override for the locale which shares the real default values
                    setNonDefaultOverride(valueSetIdentifier, path, newValue);
                }
            }
        } else {

            if (valueSetIdentifier.isDefault()) {
                // for the default, just set the value and forget about other locales
                defaultValueSetOverrides.setValue(path, newValue);
            } else {
                String overridenDefaultValue = defaultValueSetOverrides.getValue(path);
                // for specific locales, only override the value in the locale. For no locale, override all values.
                if (newValue.equals(overridenDefaultValue)) {
                    removeNonDefaultOverride(valueSetIdentifier, path);
                } else {
                    // a specific override for the locale which shares the real default values
                    setNonDefaultOverride(valueSetIdentifier, path, newValue);
                }
            }
        }

        // Returns true whenever the path has an owner default, even if the store ended unchanged.
        return true;
    }

    /**
     * Each per-set map is created on the first override for that set.
     */
    private void setNonDefaultOverride(ValueSetIdentifier valueSetIdentifier, Path path, String newValue) {
        // first we need to get (or create) the locale-specific overrides map
        ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get(valueSetIdentifier);
        if (valueSetOverrides == null) {
            valueSetOverrides = new LocaleValueSetOverrides();
            nonDefaultValueSetOverrides.put(valueSetIdentifier, valueSetOverrides);
        }
        // now set the value in the locale-specific map
        valueSetOverrides.setValue(path, newValue);
    }

    /**
     * Does nothing for a set without a map. An emptied map stays registered.
     */
    private void removeNonDefaultOverride(ValueSetIdentifier valueSetIdentifier, Path path) {
        ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get(valueSetIdentifier);
        if (valueSetOverrides == null) {
            return;
        }
        valueSetOverrides.removeValue(path);
    }

    /**
     * stores overrides as a map
     */
    private class LocaleValueSetOverrides implements ValueSetOverrides {

        /**
         * Protected so that DefaultValueSetOverrides reads the same map.
         */
        protected HashMap<Path, String> overrides;

        /**
         * Constructor.
         */
        public LocaleValueSetOverrides() {
            overrides = new HashMap<Path, String>();
        }

        public void removeValue(Path path) {
            overrides.remove(path);
        }

        /**
         * Returns only the stored value, with no fallback. isOverridden depends on this.
         */
        public String getTrueValue(Path path) {
            return overrides.get(path);
        }

        public String getValue(Path path) {
            String value = overrides.get(path);
            if (value != null)
                return value;

            //todo: maybe we should search through all overrides until a value is found
            // and then place it into the specific map? This might make adding locales easier?
            // Also, this will make Locale easier? as it too will not need two maps?

            // deafult to the default locale overrides
            return defaultValueSetOverrides.getValue(path);
        }

        public void setValue(Path path, String newValue) {
            overrides.put(path, newValue);
        }

        public List<Path> getPaths() {
            // Returns a copy, so visitors can change overrides while iterating without disturbing
            // the key set.
            return new ArrayList<Path>(overrides.keySet());
        }
    }

    /**
     * The default map will return default/hardcoded values is no other value is found
     */
    private class DefaultValueSetOverrides extends LocaleValueSetOverrides {

        public String getValue(Path path) {
            String value = overrides.get(path);
            if (value != null)
                return value;

            // Returns null when the owner has no default for the path.
            Hierarchy defaultValue = propertyOwner.getDefaultHierarchy(path);
            if (defaultValue == null) {
                return null;
            } else {
                // use the default value from the owner's hierarchy
                return defaultValue.getAttribute(path.getAttribute());
            }
        }
    }

    /**
     * Visits the overrides of a single value set.
     * @param valueSetIdentifier
     * @param overrideVisitor
     */
    public void visitOverrides(ValueSetIdentifier valueSetIdentifier, Microblock.OverrideVisitor overrideVisitor) {

        ValueSetOverrides valueSetOverrides = null;
        // Either the same instance as the default identifier or any identifier marked default
        // selects the default overrides. An unknown set visits nothing.
        if ((valueSetIdentifier == defaultValueSetIdentifier) || (valueSetIdentifier.isDefault()))
            valueSetOverrides = defaultValueSetOverrides;
        else
            valueSetOverrides = nonDefaultValueSetOverrides.get(valueSetIdentifier);

        if (valueSetOverrides == null)
            return;

        Iterator<Path> paths = valueSetOverrides.getPaths().iterator();
        while (paths.hasNext()) {
            Path path = paths.next();
            // Paths come from the stored keys, so this yields the stored value rather than a
            // fallback.
            String value = valueSetOverrides.getValue(path);
            overrideVisitor.visitOverride(valueSetIdentifier, path, value);
        }
    }

    /**
     * Visits all of the overrides, the default and the specifics.
     *
     * NOTE: This code will cause the same microblock to be visited twice if that same microblock has overrides
     *       connected to the default value set and to a specific value set.
     * @param overrideVisitor
     */
    public void visitOverrides(Microblock.OverrideVisitor overrideVisitor) {

        // call for the default
        visitValueSetOverrides(defaultValueSetIdentifier, defaultValueSetOverrides, overrideVisitor);

        // now for all of the value set specifics
        Iterator<ValueSetIdentifier> valueSetIds = nonDefaultValueSetOverrides.keySet().iterator();
        // HashMap order is unspecified. Only the default set is guaranteed to be visited first.
        while (valueSetIds.hasNext()) {
            ValueSetIdentifier valueSetIdentifier = valueSetIds.next();
            ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get(valueSetIdentifier);

            visitValueSetOverrides(valueSetIdentifier, valueSetOverrides, overrideVisitor);
        }
    }

    /**
     * Simple helper routine which will use a visitor to visit each of the overrides for a value set.
     * @param valueSetIdentifier
     * @param valueSetOverrides
     * @param overrideVisitor
     */
    private void visitValueSetOverrides(ValueSetIdentifier valueSetIdentifier, ValueSetOverrides valueSetOverrides, Microblock.OverrideVisitor overrideVisitor) {

        if (valueSetOverrides == null)
            return;

        Iterator<Path> paths = valueSetOverrides.getPaths().iterator();
        while (paths.hasNext()) {
            Path path = paths.next();
            String value = valueSetOverrides.getValue(path);

            overrideVisitor.visitOverride(valueSetIdentifier, path, value);
        }
    }

    /**
     * @see PropertyOverrides#getDefaultValueSetIdentifier()
     * @return
     */
    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        return defaultValueSetIdentifier;
    }

    /**
     * @see PropertyOverrides#isOverridden(ValueSetIdentifier, Path)
     * @param valueSetIdentifier
     * @param path
     * @return
     */
    public boolean isOverridden(ValueSetIdentifier valueSetIdentifier, Path path) {
        // Only per-set maps are searched. An override held in the default value set is not
        // reported, and an unknown set returns false.
        ValueSetOverrides valueSetOverrides = nonDefaultValueSetOverrides.get(valueSetIdentifier);
        if (valueSetOverrides == null)
            return false;

        String value = valueSetOverrides.getTrueValue(path);

        return value != null;
    }


    /**
     * @see PropertyOverrides#swapValueSetIdentifierInstances(ValueSetIdentifier, ValueSetIdentifier)
     */
    public void swapValueSetIdentifierInstances(ValueSetIdentifier existingValueSetIdentifier, ValueSetIdentifier newValueSetIdefIdentifier) {
        // For the default set, only the identifier is replaced and its overrides object is kept.
        if ((existingValueSetIdentifier == defaultValueSetIdentifier) || (existingValueSetIdentifier.isDefault()))
            defaultValueSetIdentifier = newValueSetIdefIdentifier;
        else {
            // Removing before putting makes the new instance the stored key. A plain put on an
            // equal key would keep the old instance.
            ValueSetOverrides overrides = nonDefaultValueSetOverrides.remove(existingValueSetIdentifier);
            nonDefaultValueSetOverrides.put(newValueSetIdefIdentifier, overrides);
        }
    }

    /**
     * getTrueValue returns only stored entries. getValue applies the fallback chain.
     */
    private interface ValueSetOverrides {
        public String getTrueValue(Path path);
        public String getValue(Path path);
        public void removeValue(Path path);
        public void setValue(Path path, String value);
        public List<Path> getPaths();
    }

    /**
     * Supplies the default values that overrides are compared against. Returning null means the
     * path has no default and cannot be set.
     */
    public interface PropertyOwner {
        /**
         * Provide the object which controls the default value.
         * @param path
         * @return
         */
        public Hierarchy getDefaultHierarchy(Path path);
    }
}
