/*
 * Tests compiler operations and compile conditions for compiled properties. The first test
 * registers five operations into one map by constructing them. It then drives each operation's
 * process and validate with proxy microblocks that read property values from a map. The second
 * test checks when a CompiledProperty is compiled, under five kinds of condition: its version
 * bounds, a property comparison, a metric or imperial value set, a compound of conditions, and the
 * entries of a multistate text.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.CompilerOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.ModeledPropertiesOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.NotificationThresholdOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.ProcessPriorityArrayOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.RSFTLOOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.TrendLogObjectNameOperation;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompiledOutputTest {

    /**
     * The trend log directory under ai; the two paths below are the operands of the notification
     * threshold operation.
     */
    private static final String TREND_LOG = "DIR[@reference-name='ai']/DIR[@reference-name='trend_log']";
    private static final Path BUFFER_SIZE = new PathInstance(TREND_LOG + "/UNSIGNED[@reference-name='buffer_size']", "value");
    private static final Path USE_THRESHOLD = new PathInstance(TREND_LOG + "/BOOL[@reference-name='use_notification_threshold']", "value");

    /** A microblock whose property values come from a map (test input). */
    private static Microblock microblock(Map<Path, String> values) {
        // getPropertyValue and evaluateTextValue both read the map by path, so a path missing from
        // the map reads as null; toString gives m$ai, and any other call throws.
        return (Microblock) Proxy.newProxyInstance(Microblock.class.getClassLoader(), new Class<?>[]{Microblock.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPropertyValue":
                        case "evaluateTextValue":
                            return values.get((Path) args[0]);
                        case "getDefinitionName":
                            return "m$ai";
                        case "toString":
                            return "m$ai";
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Answers only isMetric, with the given flag.
     */
    private static ValueSetIdentifier valueSet(boolean metric) {
        return (ValueSetIdentifier) Proxy.newProxyInstance(ValueSetIdentifier.class.getClassLoader(), new Class<?>[]{ValueSetIdentifier.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("isMetric")) return metric;
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Builds a property named prop that always compiles, with the given GQL expression, path,
     * operation and operand properties, and the attribute fixed as value.
     */
    private static CompiledProperty property(String gql, String path, CompilerOperation operation, List<CompiledProperty.OperationProperty> children) {
        return new CompiledProperty("prop", gql, path, "value", operation, children, null, CompiledProperty.ALWAYS_COMPILE, null, null);
    }

    @Test
    void operationsRegisterAndRewriteValues() {
        // Each operation registers itself under its own name in the map its constructor receives,
        // so five constructions give five entries.
        Map<String, CompilerOperation> operations = new HashMap<>();
        NotificationThresholdOperation threshold = new NotificationThresholdOperation(operations);
        new TrendLogObjectNameOperation(operations);
        new RSFTLOOperation(operations);
        new ProcessPriorityArrayOperation(operations);
        new ModeledPropertiesOperation(operations);
        assertEquals(5, operations.size());
        assertSame(threshold, operations.get("notification-threshold"));

        // The order matters: validate expects the buffer size first and the threshold flag second.
        List<CompiledProperty.OperationProperty> children = Arrays.asList(
                new CompiledProperty.OperationProperty(BUFFER_SIZE), new CompiledProperty.OperationProperty(USE_THRESHOLD));
        CompiledProperty thresholdProperty = property("notification_threshold", TREND_LOG + "/UNSIGNED[@reference-name='notification_threshold']", threshold, children);
        Map<Path, String> values = new HashMap<>();
        values.put(BUFFER_SIZE, "1000");
        values.put(USE_THRESHOLD, "false");
        // With the flag false, the operation drops the given 17 and returns 450 for a buffer size
        // of 1000; with the flag TRUE, in capitals, it returns 17 unchanged.
        assertEquals("450", threshold.process(microblock(values), thresholdProperty, "17", null, null));
        values.put(USE_THRESHOLD, "TRUE");
        assertEquals("17", threshold.process(microblock(values), thresholdProperty, "17", null, null));
        // With both operands in order, validate returns null; with one operand, or with the two
        // reversed, it returns an error message.
        assertNull(threshold.validate(null, null, "", children, null, Locale.ENGLISH, null));
        assertTrue(threshold.validate(null, null, null, Collections.singletonList(children.get(0)), null, Locale.ENGLISH, null).startsWith("two compiler operation properties"));
        assertTrue(threshold.validate(null, null, null, Arrays.asList(children.get(1), children.get(0)), null, Locale.ENGLISH, null).startsWith("incorrect first property"));

        CompilerOperation trendName = operations.get("trend-log-object-name");
        Path objectName = new PathInstance("DIR[@reference-name='ai']/CHRSTR[@reference-name='object_name']", "value");
        CompiledProperty trendNameProperty = property("trend_name", TREND_LOG + "/CHRSTR[@reference-name='object_name']", trendName, null);
        // The name is trimmed and suffixed, so " zone_temp " becomes zone_temp_trend_log; a name
        // of only spaces yields null, which the operation declares a legal result.
        assertEquals("zone_temp_trend_log", trendName.process(microblock(Collections.singletonMap(objectName, " zone_temp ")), trendNameProperty, "x", null, null));
        assertNull(trendName.process(microblock(Collections.singletonMap(objectName, "  ")), trendNameProperty, "x", null, null));
        assertTrue(trendName.nullIsLegalProcessReturnValue());
        // A path with no trend log parent fails validation.
        assertTrue(trendName.validate(null, new PathInstance("CHRSTR[@reference-name='object_name']", "value"), null, null, null, null, null)
                .startsWith("Microblock property does not have a parent trend log"));

        CompilerOperation rsf = operations.get("rsf-tlo-operating-sequence");
        CompiledProperty flag = property("Display_Option_Flags/manual_on_enab_tlo", "BOOL[@reference-name='flag']", rsf, null);
        // For this flag, sequence value 3 gives true and 2 gives false.
        assertEquals("true", rsf.process(null, flag, "3", null, null));
        assertEquals("false", rsf.process(null, flag, "2", null, null));
        Path sequence = new PathInstance("ENUM[@reference-name='sequence']", "value");
        // validate reads the sequence from the block: 5 lies outside 0 to 4 and is rejected, while
        // 4 passes the range check but fails on a GQL expression other than the flag's.
        assertEquals("Value at property must be between 0 and 4 (inclusive).",
                rsf.validate(microblock(Collections.singletonMap(sequence, "5")), sequence, null, null, null, null, flag.getGqlExpression()));
        assertTrue(rsf.validate(microblock(Collections.singletonMap(sequence, "4")), sequence, null, null, null, null, "other").startsWith("GQL expression is not valid"));

        // The incoming value 7 is placed into the path #schedulecategories/7/allowedvalues.
        assertEquals("#schedulecategories/7/allowedvalues", operations.get("process-priority-array").process(null, null, "7", null, null));

        CompilerOperation modeled = operations.get("modeled-properties");
        Path uploaded = new PathInstance("BOOL[@reference-name='is_uploaded']", "value");
        CompiledProperty readOnly = property("Object_Name.is-readonly", "CHRSTR[@reference-name='object_name']", modeled,
                Collections.singletonList(new CompiledProperty.OperationProperty(uploaded)));
        // is_uploaded true gives is-readonly false, and the value yes makes process throw a
        // RuntimeException.
        assertEquals("false", modeled.process(microblock(Collections.singletonMap(uploaded, "true")), readOnly, null, null, null));
        assertThrows(RuntimeException.class, () -> modeled.process(microblock(Collections.singletonMap(uploaded, "yes")), readOnly, null, null, null));
    }

    @Test
    void propertiesCompileOnlyWithinTheirVersionsAndConditions() {
        Path units = new PathInstance("ENUM[@reference-name='units']", "value");
        Path states = new PathInstance("CHRSTR[@reference-name='states']", "value");
        // units is degF, and states holds four lines, the third of which is a single space.
        Microblock block = microblock(new HashMap<Path, String>() {{
            put(units, "degF");
            put(states, "Off\nOn\n \nAuto");
        }});

        // Compiles only when units equals degF, which holds for this block.
        CompiledProperty.CompileConditional unitsAreF = new CompiledProperty.ComparePropertyCompileConditional(units, "degF");
        // newOnly has FiveZero as its lower bound, so it compiles for FiveZero but not ThreeZero;
        // oldOnly has ThreeZero as its upper bound, so it does not compile for FiveZero.
        CompiledProperty newOnly = new CompiledProperty("p", "p", "X", "value", null, null, null, unitsAreF, CompileVersion.FiveZero, null);
        assertTrue(newOnly.shouldBeCompiled(CompileVersion.FiveZero, block, null));
        assertFalse(newOnly.shouldBeCompiled(CompileVersion.ThreeZero, block, null));
        CompiledProperty oldOnly = new CompiledProperty("p", "p", "X", "value", null, null, null, unitsAreF, null, CompileVersion.ThreeZero);
        assertFalse(oldOnly.shouldBeCompiled(CompileVersion.FiveZero, block, null));

        CompiledProperty.CompileConditional metric = new CompiledProperty.MetricImperialCompileConditional(true);
        // With the degF check true, the result follows the metric check: true for a metric value
        // set, false otherwise.
        CompiledProperty.CompileConditional both = new CompiledProperty.CompoundCompileConditional(Arrays.asList(unitsAreF, metric));
        assertTrue(both.shouldBeCompiled(block, valueSet(true)));
        assertFalse(both.shouldBeCompiled(block, valueSet(false)));
        // Compound equality compares the parts in order: equal parts in the same order are equal,
        // and the same parts reversed are not.
        assertTrue(both.equals(new CompiledProperty.CompoundCompileConditional(Arrays.asList(
                new CompiledProperty.ComparePropertyCompileConditional(units, "degF"), new CompiledProperty.MetricImperialCompileConditional(true)))));
        assertFalse(both.equals(new CompiledProperty.CompoundCompileConditional(Arrays.asList(metric, unitsAreF))));

        // a state array entry is compiled only where the multistate text has a state
        assertTrue(new CompiledProperty.MultiStateArrayPropertyCompileConditional(states, 1, MultistateExtraInfo.None).shouldBeCompiled(block, null));
        // The state text has four lines, the third only a space; entry 1 compiles, while entries 2
        // and 4 are expected not to.
        assertFalse(new CompiledProperty.MultiStateArrayPropertyCompileConditional(states, 2, MultistateExtraInfo.None).shouldBeCompiled(block, null));
        assertFalse(new CompiledProperty.MultiStateArrayPropertyCompileConditional(states, 4, MultistateExtraInfo.None).shouldBeCompiled(block, null));
    }
}
