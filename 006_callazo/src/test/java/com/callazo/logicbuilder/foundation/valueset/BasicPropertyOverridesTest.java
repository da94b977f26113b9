/*
 * Tests BasicPropertyOverrides, which keeps per-value-set values on top of defaults supplied by a
 * path lookup, and XPathPropertyHeritage, which builds property paths from reference-name
 * attributes. node() makes Hierarchy proxies that answer only getName and getAttribute. The first
 * test sets, reads, visits and drops overrides in two value sets; the second builds the same
 * three-level path once from a JDOM tree and once by visiting nodes one at a time.
 */
package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.XPathPropertyHeritage;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BasicPropertyOverridesTest {

    private static final Path SETPOINT = new PathInstance("DIR[@reference-name='core']/REAL[@reference-name='setpoint']", "value");

    /** A property node with the given name and attributes (test input). */
    private static Hierarchy node(String name, Map<String, String> attributes) {
        // getAttribute reads the map, so an attribute that is not in the map comes back as null.
        return (Hierarchy) Proxy.newProxyInstance(Hierarchy.class.getClassLoader(), new Class<?>[]{Hierarchy.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName": return name;
                        case "getAttribute": return attributes.get((String) args[0]);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Every call on this Modifiable proxy returns null.
     */
    private static final Modifiable UNUSED = (Modifiable) Proxy.newProxyInstance(Modifiable.class.getClassLoader(), new Class<?>[]{Modifiable.class},
            (proxy, method, args) -> null);

    @Test
    void valueSetsOverrideTheDefaultsOnlyWhereTheyDiffer() {
        ValueSetIdentifierLord lord = new ValueSetIdentifierLord(UNUSED, new LanguageInfo(Locale.US));
        ValueSetIdentifier standard = lord.getDefaultValueSetIdentifier();
        ValueSetIdentifier night = lord.createValueSet("Night", false, UNUSED, Locale.US, false);
        Hierarchy setpointDefault = node("REAL", Collections.singletonMap("value", "72"));
        // The lookup gives a default node only for SETPOINT, whose default is "72"; every other
        // path gets null.
        BasicPropertyOverrides overrides = new BasicPropertyOverrides(standard, path -> SETPOINT.equals(path) ? setpointDefault : null);

        // Night has no value of its own yet, so it reads the default.
        assertEquals("72", overrides.getPropertyValue(night, SETPOINT));
        assertTrue(overrides.setPropertyValue(night, SETPOINT, "65"));
        assertTrue(overrides.setPropertyValue(standard, SETPOINT, "70"));
        // Each value set now returns its own value, independent of the other.
        assertEquals("65", overrides.getPropertyValue(night, SETPOINT));
        assertEquals("70", overrides.getPropertyValue(standard, SETPOINT));
        assertTrue(overrides.isOverridden(night, SETPOINT));

        List<String> visited = new ArrayList<>();
        overrides.visitOverrides((valueSet, path, value) -> visited.add(valueSet.getName() + "=" + value));
        // Overrides are visited in value-set order, and the default set's name is "Default".
        assertEquals(Arrays.asList("Default=70", "Night=65"), visited);

        // setting a value set to what the default value set holds drops its own override
        assertTrue(overrides.setPropertyValue(night, SETPOINT, "70"));
        assertFalse(overrides.isOverridden(night, SETPOINT));
        // Setting the default set back to the node's "72" drops its override too, so Night reads
        // "72" again through the default.
        assertTrue(overrides.setPropertyValue(standard, SETPOINT, "72"));
        assertEquals("72", overrides.getPropertyValue(night, SETPOINT));
        visited.clear();
        // Visiting from the default set finds nothing, because both overrides have been dropped.
        overrides.visitOverrides(standard, (valueSet, path, value) -> visited.add(value));
        assertTrue(visited.isEmpty());

        // The lookup has no default node for this path, so the set is refused and returns false.
        assertFalse(overrides.setPropertyValue(night, new PathInstance("BOOL[@reference-name='other']", "value"), "true"));
    }

    @Test
    void propertyPathsAreBuiltFromReferenceNames() {
        Element root = new Element("DIR").setAttribute("reference-name", "core");
        Element block = new Element("BLKD").setAttribute("reference-name", "m$ai");
        Element value = new Element("REAL").setAttribute("reference-name", "setpoint");
        root.addContent(block);
        block.addContent(value);
        // generateXPath includes the root element and every element down to the target, each
        // written as Name[@reference-name='...'].
        assertEquals("DIR[@reference-name='core']/BLKD[@reference-name='m$ai']/REAL[@reference-name='setpoint']",
                XPathPropertyHeritage.generateXPath(root, value));

        // The heritage is fed nodes from the leaf upward and builds the path in root-to-leaf
        // order.
        XPathPropertyHeritage heritage = new XPathPropertyHeritage(false);
        heritage.starting();
        assertTrue(heritage.visitedProperty(node("REAL", Collections.singletonMap("reference-name", "setpoint")), false));
        assertTrue(heritage.visitedProperty(node("BLKD", Collections.singletonMap("reference-name", "m$ai")), false));
        // Visiting DIR with the second argument true returns false, and DIR is left out of the
        // path.
        assertFalse(heritage.visitedProperty(node("DIR", Collections.singletonMap("reference-name", "core")), true));
        assertEquals("BLKD[@reference-name='m$ai']/REAL[@reference-name='setpoint']", heritage.getXPath());
    }
}
