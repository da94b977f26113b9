/*
 * Checks that consolidating the limit-enable flags of an m$ai block sets low_limit_enabled to
 * "true" and reports true when only high_limit_enabled is on. When neither flag is set, it writes
 * nothing and reports false. The proxy microblock reads and writes its properties in a plain map,
 * so the test inspects that map afterwards.
 */
package com.callazo.logicbuilder.foundation.microblockfixer;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LimitEnablePropertyConsolidatorTest {

    /**
     * Shared prefix of both flag paths; each path closes the final reference name with its own
     * flag name and uses the is-downloaded attribute.
     */
    private static final String LIMITS = "DIR[@reference-name='core']/BLKD[@reference-name='m$ai']/DIR[@reference-name='data']/AISTRUCT[@reference-name='structure']/BOOLSET[@reference-name='limit_enable']/BOOL[@reference-name='";
    private static final Path LOW = new PathInstance(LIMITS + "low_limit_enabled']", "is-downloaded");
    private static final Path HIGH = new PathInstance(LIMITS + "high_limit_enabled']", "is-downloaded");

    /** A microblock of definition m$ai whose property values live in the map (test input). */
    private static Microblock microblock(Map<Path, String> values) {
        // Only three calls are answered and any other call throws, so a consolidator that calls
        // anything else fails the test; writes land in the same map the test holds.
        return (Microblock) Proxy.newProxyInstance(Microblock.class.getClassLoader(), new Class<?>[]{Microblock.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDefinitionName": return "m$ai";
                        case "getPropertyValue": return values.get((Path) args[0]);
                        case "setNonUserEditablePropertyValue": values.put((Path) args[0], (String) args[1]); return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void highLimitAloneTurnsOnTheMasterFlag() {
        Map<Path, String> values = new HashMap<>();
        values.put(HIGH, "true");
        // With only HIGH set, consolidate returns true and LOW reads "true" afterwards.
        assertTrue(new LimitEnablePropertyConsolidator().consolidate(microblock(values), null, "AISTRUCT"));
        assertEquals("true", values.get(LOW));

        Map<Path, String> neither = new HashMap<>();
        assertFalse(new LimitEnablePropertyConsolidator().consolidate(microblock(neither), null, "AISTRUCT"));
        // The empty map stays empty, so nothing is written when no flag is set.
        assertTrue(neither.isEmpty());
    }
}
