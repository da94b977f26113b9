/*
 * Collects the outcome of a ReadPropertyMultiple reply, with one entry per object and property
 * that holds either a decoded value or the exception that replaced it. decodeRPMResults walks the
 * reply buffer, matches each returned property id against the definitions in the spec, and stores
 * the decoded value or the error. getValue then returns the value or rethrows the stored error,
 * while getOptionalValue turns a missing property into null.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.MissingPropertyException;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ReadPropertyMultipleResultIterator;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ReadPropertiesResultImpl implements ReadPropertiesResult {

    private final PropertiesSpec spec;
    /**
     * Values are BACnetAny or BACnetException; which one it is gets checked only when getResult
     * reads it back.
     */
    private final Map<ObjectPropertyPair, Object> results = new HashMap<ObjectPropertyPair, Object>();

    public ReadPropertiesResultImpl(PropertiesSpec spec) {
        this.spec = spec;
    }

    @NotNull
    public PropertiesSpec getPropertiesSpec() {
        return spec;
    }

    public <P extends BACnetAny> P getValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef) throws BACnetException {
        return getResult(object, propDef);
    }

    public <P extends BACnetAny> P getOptionalValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef) throws BACnetException {
        try {
            return getResult(object, propDef);
        } catch (MissingPropertyException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private PropertyDefinition<? extends BACnetAny> findMyProperty(int propid, BACnetObjectIdentifier object, int index) throws CommException{
        // Searches only the definitions the spec lists for this object, and the first whose
        // numeric id equals propid wins; index plays no part in the match.
        Set<PropertyDefinition<? extends BACnetAny>> propDefs = spec.getProperties(object);

        for (PropertyDefinition<? extends BACnetAny> propDef : propDefs) {
            if (propDef.getIdentifier().getId() == propid) {
                return propDef;
            }
        }
        // An id that is not in the spec stops the whole decode with error code 255, and the
        // entries stored so far stay in place.
        throw new CommException("Could not find Incoming Property id in list of given properties to decode.", 255);
    }

    @SuppressWarnings("unchecked")
    public void decodeRPMResults(ASNBuffer Allbuffer) throws CommException{
        ReadPropertyMultipleResultIterator myiterator = new ReadPropertyMultipleResultIterator(Allbuffer);

        while (myiterator.next()) {
            int propid = myiterator.getPropertyIdentifier();
            int objid = myiterator.getObjectIdentifier();
            int index = myiterator.getIndex();

            BACnetObjectIdentifier objIdentifier = new BACnetObjectIdentifier(objid);
            PropertyDefinition<? extends BACnetAny> property = findMyProperty(propid, objIdentifier, index);
            try {
                BACnetAny value = new DecodingContext(myiterator.getValueBuffer()).decode(property.getType());
                addResult(objIdentifier, property, value);
            } catch (EncodeDecodeException ce) {
                // Decode failures are stored against the property instead of thrown, so one bad
                // value does not stop the rest of the reply.
                addResult(objIdentifier, property, ce);
            } catch (com.callazo.green.comm.bacnet.protocol.BACnetException ex) {
                int error_reason = ex.getReason();
                // The factory turns an unknown-property reason into MissingPropertyException,
                // which getOptionalValue maps to null; any other reason becomes a BACnetException
                // that wraps the reason.
                BACnetException ce = BACnetExceptionFactory.createException(error_reason, "Property=" + property.getIdentifier());
                addResult(objIdentifier, property, ce);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addResult(BACnetObjectIdentifier object, PropertyDefinition<? extends BACnetAny> property, BACnetAny value) {
        results.put(new ObjectPropertyPair(object, property), value);
    }

    private void addResult(BACnetObjectIdentifier object, PropertyDefinition<? extends BACnetAny> property, BACnetException ex) {
        results.put(new ObjectPropertyPair(object, property), ex);
    }

    @SuppressWarnings("unchecked")
    private <P extends BACnetAny> P getResult(BACnetObjectIdentifier object, PropertyDefinition<P> property) throws BACnetException {
        Object valueOrEx = results.get(new ObjectPropertyPair(object, property));
        // A pair that was never decoded has no entry, so get returns null, this test fails, and
        // null comes back as the value.
        if (valueOrEx instanceof BACnetException) {
            throw (BACnetException)valueOrEx;
        } else {
            return (P) valueOrEx;
        }
    }
}
