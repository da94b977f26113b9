/*
 * Holds the outcome of a write-multiple request: the spec and values that were sent and, after a
 * failure, the error code, the failing object and property, and the part of the spec from that
 * pair onward. Either initForSuccess or initForFailure must run before getRemainingPropertiesSpec
 * or check is used, because remainingSpec has no value until one of them sets it. check then turns
 * the recorded outcome into a per-pair answer. It throws the device's error code for the exact
 * failing pair, throws a generic error for pairs after it, and returns the written value for pairs
 * before it.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesSpecFactory;
import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.WritePropertiesResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WritePropertiesResultImpl implements WritePropertiesResult {
    /**
     * Shared sentinel for a fully successful write; check compares against it by identity, so only
     * this instance skips the spec lookup.
     */
    private static final PropertiesSpec EMPTY_SPEC = new PropertiesSpecImpl(Collections.<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>>emptyMap());
    private final PropertiesSpec spec;
    private final PropertiesValues values;
    private int errorReason;
    private BACnetObjectIdentifier errorObj;
    private PropertyDefinition<? extends BACnetAny> errorProp;
    private PropertiesSpec remainingSpec;

    public WritePropertiesResultImpl(PropertiesSpec spec, PropertiesValues values) {
        this.spec = spec;
        this.values = values;
    }

    @Override
    @NotNull
    public PropertiesSpec getPropertiesSpec() {
        return spec;
    }

    @Override
    @NotNull
    public PropertiesValues getPropertiesValues() {
        return values;
    }

    @Override
    @NotNull
    public PropertiesSpec getRemainingPropertiesSpec() {
        return remainingSpec;
    }

    @Override
    public BACnetObjectIdentifier getWriteErrorObject() {
        return errorObj;
    }

    @Override
    public PropertyDefinition<? extends BACnetAny> getWriteErrorProperty() {
        return errorProp;
    }

    @Override
    public <P extends BACnetAny> P check(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef) throws BACnetException {
        // Example: the spec holds A{p1,p2} and B{p3}, and the write fails at A.p2, so the
        // remaining spec is {A:p2, B:p3}. check(A,p2) throws with errorReason, check(B,p3) throws
        // the generic error, and check(A,p1) returns its value.
        if (remainingSpec!=EMPTY_SPEC && remainingSpec.getObjects().contains(object) && remainingSpec.getProperties(object).contains(propDef)) {
            if (object.equals(errorObj) && propDef.equals(errorProp)) {
                throw BACnetExceptionFactory.createException(errorReason, "Failed to write");
            } else {
                throw BACnetExceptionFactory.createException("Failed to write due to earlier write failure");
            }
        }
        return values.getValue(object, propDef);
    }

    public void initForSuccess() {
        this.remainingSpec = EMPTY_SPEC;
    }

    /**
     * The index argument is accepted but not stored or used here.
     */
    public void initForFailure(int errorReason, int objid, int propid, int index) {
        this.errorReason = errorReason;
        this.errorObj = new BACnetObjectIdentifier(objid);
        // The property is looked up among the properties requested for that object; if the id
        // matches none, errorProp is null and no pair in the remaining spec will match it.
        this.errorProp = findPropertyWithId(spec.getProperties(errorObj), propid);

        remainingSpec = createRemainingPropertiesSpec(this.errorObj, this.errorProp);
    }

    /**
     * Linear scan that returns the first definition whose numeric identifier equals propid, or
     * null when there is none.
     */
    private PropertyDefinition<? extends BACnetAny> findPropertyWithId(Set<PropertyDefinition<? extends BACnetAny>> propdefs, int propid) {
        for (PropertyDefinition pd : propdefs) {
            if (pd.getIdentifier().getId() == propid) {
                return pd;
            }
        }

        return null;
    }

    /**
     * Walks the spec in the same object-then-property order that WritePropertyMultipleContext uses
     * to build the request, so the failed pair and every pair after it in that order are
     * collected.
     */
    private PropertiesSpec createRemainingPropertiesSpec(BACnetObjectIdentifier objId, PropertyDefinition<? extends BACnetAny> prop) {
        boolean failedFromHere = false;
        PropertiesSpecFactory specFactory = new PropertiesSpecFactory();

        for (BACnetObjectIdentifier object : spec.getObjects()) {
            for (PropertyDefinition<? extends BACnetAny> property : spec.getProperties(object)) {
                // Once the flag is set it stays set across later objects, so every subsequent pair
                // is added whatever its object.
                if (!failedFromHere && object.equals(objId) && property.equals(prop)) {
                    failedFromHere = true;                              // found the object and property
                }

                if (failedFromHere) {
                    specFactory.forObject(object).property(property);
                }
            }
        }

        return specFactory.create();
    }
}
