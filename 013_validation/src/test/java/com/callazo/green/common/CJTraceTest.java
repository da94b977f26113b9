package com.callazo.green.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The web trace page's filter: it turns the tracing of a class up or off at run time, and refuses unknown classes and levels. */
class CJTraceTest {
    private static final class Traced {
    }

    @Test
    void filterChangesTheTracingOfAClassAtRunTime() {
        CJTrace trace = new CJTrace(Traced.class);
        assertFalse(trace.detail);
        assertTrue(CJTrace.applyFilter("Traced", CJTrace.findLevelByName("detail")));
        assertTrue(trace.general && trace.detail && !trace.verbose);
        assertTrue(new CJTrace(Traced.class).detail);
        assertTrue(CJTrace.applyFilter(Traced.class.getName(), CJTrace.Level.OFF));
        assertFalse(trace.on);

        assertFalse(CJTrace.applyFilter("com.example.NoSuchClass", CJTrace.Level.GENERAL));
        assertThrows(IllegalArgumentException.class, () -> CJTrace.findLevelByName("loud"));
    }
}
