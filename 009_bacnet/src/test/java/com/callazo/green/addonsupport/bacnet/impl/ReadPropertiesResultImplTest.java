/*
 * Feeds ReadPropertiesResultImpl a hand-built ReadPropertyMultiple answer and checks how each
 * property's value or error is kept. The answer helper encodes one object with three results: a
 * real for property 85, an unknown-property error for property 28, and an unknown-object error for
 * whichever property the caller names. The spec given to the result decides which properties it
 * accepts, so an answer naming a property outside the spec makes the decode fail.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.MissingPropertyException;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesSpecFactory;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A ReadPropertyMultiple answer decoded into per-property values and errors.
 */
class ReadPropertiesResultImplTest {
    /**
     * Object type 0, instance 1; its getObjectId value is the identifier written into the answer.
     */
    private static final BACnetObjectIdentifier AI1 = new BACnetObjectIdentifier((short) 0, 1);
    private static final PropertyDefinition<BACnetReal> PV = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.presentValue);
    private static final PropertyDefinition<BACnetString> DESC = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.description);
    private static final PropertyDefinition<BACnetReliability> REL = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.reliability, BACnetPropertyIdentifiers.reliability);

    /**
     * Context tag 1 opens the list of results, each property identifier has tag 2, and the result
     * follows either as a value inside tag 4 or as an error class and code inside tag 5.
     */
    private static ASNBuffer answer(int extraProperty) {
        ASNBuffer b = new ASNBuffer(64);
        b.encodeObjectId(0, AI1.getObjectId());
        b.encodeOpen(1);
        b.encodeEnumerated(2, 85);
        b.encodeOpen(4);
        b.encodeReal(-1, 21.5f);
        b.encodeClose(4);
        b.encodeEnumerated(2, 28);
        b.encodeOpen(5);
        b.encodeEnumerated(-1, 2);  // property
        b.encodeEnumerated(-1, 32); // unknown-property
        b.encodeClose(5);
        b.encodeEnumerated(2, extraProperty);
        b.encodeOpen(5);
        b.encodeEnumerated(-1, 1);  // object
        b.encodeEnumerated(-1, 31); // unknown-object
        b.encodeClose(5);
        b.encodeClose(1);
        return b;
    }

    @Test
    void valuesAndErrorsAreKeptPerProperty() throws Exception {
        PropertiesSpecFactory f = new PropertiesSpecFactory();
        f.forObject(AI1).property(PV).property(DESC).property(REL);
        PropertiesSpec spec = f.create();
        ReadPropertiesResultImpl result = new ReadPropertiesResultImpl(spec);
        // Property 103 is REL's identifier here, so each of the three listed properties gets a
        // result.
        result.decodeRPMResults(answer(103));

        assertEquals(new BACnetReal(21.5f), result.getValue(AI1, PV));
        // a missing property is null only when asked for optionally
        assertNull(result.getOptionalValue(AI1, DESC));
        // The plain getter turns the same unknown-property error into MissingPropertyException.
        assertThrows(MissingPropertyException.class, () -> result.getValue(AI1, DESC));
        // An unknown-object error doesn't count as missing: even the optional getter throws, a
        // plain BACnetException carrying the device's BACnetErrorException as its cause.
        BACnetException other = assertThrows(BACnetException.class, () -> result.getOptionalValue(AI1, REL));
        assertFalse(other instanceof MissingPropertyException);
        BACnetErrorException cause = (BACnetErrorException) other.getCause();
        assertSame(BACnetErrorException.ERROR_UNKNOWN_OBJECT, cause.getErrorCode());
    }

    @Test
    void aPropertyThatWasNotAskedForStopsTheDecode() {
        PropertiesSpecFactory f = new PropertiesSpecFactory();
        f.forObject(AI1).property(PV).property(DESC);
        ReadPropertiesResultImpl result = new ReadPropertiesResultImpl(f.create());
        // Without REL in the spec, property 103 in the answer is unexpected and the decode throws
        // CommException.
        assertThrows(CommException.class, () -> result.decodeRPMResults(answer(103)));
    }
}
