/*
 * Checks the order that DetermineExecutionOrderEditor gives the blocks of a page, and the errors
 * it reports while doing so. Blocks come from TestLogic.microblock and are joined directly or
 * through a wire. Each order() call wraps the page in a new ControlProgram and passes a proxy that
 * collects reported errors in the shared list. Further checks cover OSpaceCalculator's output
 * slots, fatal and multi-source input errors, and the splitting of long runs of "m$pid2ra" blocks.
 */
package com.callazo.logicbuilder.foundation.executionorder;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.callazo.logicbuilder.foundation.TestLogic.join;
import static com.callazo.logicbuilder.foundation.TestLogic.microblock;
import static com.callazo.logicbuilder.foundation.TestLogic.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionOrderTest {

    /**
     * Errors in the order the editor reports them; later assertions index into this list.
     */
    private final List<ErrorHolder> reported = new ArrayList<>();
    /**
     * The proxy answers only getLanguageInfo and reportSerializationError, so the test fails with
     * UnsupportedOperationException if the editor calls any other method.
     */
    private final SerializeErrorInteraction errors = (SerializeErrorInteraction) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SerializeErrorInteraction.class}, (proxy, method, args) -> {
                if (method.getName().equals("getLanguageInfo")) return new LanguageInfo(Locale.US);
                // The error is stored and the call returns null whatever add returns.
                if (method.getName().equals("reportSerializationError")) return reported.add((ErrorHolder) args[0]) ? null : null;
                throw new UnsupportedOperationException(method.getName());
            });

    /**
     * A fresh ControlProgram of the normal classification is built around the page on every call.
     */
    private List<DetermineExecutionOrderEditor.MicroblockLink> order(LogicBlock page) {
        return new DetermineExecutionOrderEditor().generateExecutionOrder(page, errors, new ControlProgram(page, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL));
    }

    /**
     * Keeps the microblock of each link in link order, so a whole order can be compared with one
     * list.
     */
    private static List<Microblock> blocks(List<DetermineExecutionOrderEditor.MicroblockLink> links) {
        List<Microblock> blocks = new ArrayList<>();
        for (DetermineExecutionOrderEditor.MicroblockLink link : links) blocks.add(link.getMicroblock());
        return blocks;
    }

    @Test
    void sourcesRunBeforeTheBlocksTheyFeed() {
        // From the uses below, the two numbers are the counts of input and output receptacles:
        // this sensor has no input and one output.
        Microblock sensor = microblock("ai1", "m$ai", 0, 1);
        Microblock pid = microblock("pid1", "m$pid", 1, 1);
        Microblock output = microblock("ao1", "m$ao", 1, 0);
        // the pid's output reaches the analog output through a wire
        Wire wire = new Wire(Arrays.asList(new Point(0, 0), new Point(50, 0)));
        join(sensor.getOutputReceptacles().get(0), pid.getInputReceptacles().get(0));
        join(pid.getOutputReceptacles().get(0), wire);
        join(wire, output.getInputReceptacles().get(0));
        // The page lists the blocks in reverse, so the expected order can only come from the
        // wiring.
        LogicBlock page = page(output, pid, sensor);

        List<DetermineExecutionOrderEditor.MicroblockLink> links = order(page);
        assertEquals(Arrays.asList(sensor, pid, output), blocks(links));
        // The second link belongs to the pid; it resolves the pid's input straight to the sensor's
        // output.
        assertSame(sensor.getOutputReceptacles().get(0), links.get(1).getSourceReceptacle(pid.getInputReceptacles().get(0)));
        assertTrue(reported.isEmpty());

        // each output gets its place in execution order; inputs are read from their source's place
        OSpaceCalculator space = new OSpaceCalculator(links);
        assertEquals(Arrays.asList(0), space.getOutputReceptacleIndices(sensor));
        assertEquals(Arrays.asList(1), space.getOutputReceptacleIndices(pid));
        assertEquals(Arrays.asList(0), space.getInputReceptacleIndices(pid));
        assertEquals(Arrays.asList(1), space.getInputReceptacleIndices(output));
    }

    @Test
    void inputsWithoutOneSourceAreFatal() {
        Microblock lonely = microblock("lonely", "m$ao", 1, 0);
        Microblock a = microblock("a", "m$ai", 0, 1);
        Microblock b = microblock("b", "m$ai", 0, 1);
        Microblock sum = microblock("sum", "m$add", 1, 0);
        // Two outputs join one input, which triggers the "more than one output" error against sum.
        join(a.getOutputReceptacles().get(0), sum.getInputReceptacles().get(0), b.getOutputReceptacles().get(0));

        // the blocks whose inputs are fed come first; an unfed input is only guessed at last
        assertEquals(Arrays.asList(a, b, sum, lonely), blocks(order(page(lonely, a, b, sum))));
        // Exactly two errors, in this order: the doubly fed input of sum, then the fatal unfed
        // input of lonely.
        assertEquals(2, reported.size());
        assertEquals("More than one output feeds this input or connection", reported.get(0).getMessage(null));
        assertSame(sum, reported.get(0).getSources().get(0).getSource());
        assertEquals("No output feeds this input or connection", reported.get(1).getMessage(null));
        assertEquals(ErrorLevel.FATAL, reported.get(1).getErrorLevel());
    }

    @Test
    void moreThanThreeReverseActingPidsInARowAreSplit() {
        // The blocks have no receptacles, so only page order and the reverse-acting pid rule
        // decide the order.
        Microblock x = microblock("x", "m$ai", 0, 0);
        Microblock y = microblock("y", "m$ai", 0, 0);
        Microblock p1 = microblock("p1", "m$pid2ra", 0, 0);
        Microblock p2 = microblock("p2", "m$pid2ra", 0, 0);
        Microblock p3 = microblock("p3", "m$pid2ra", 0, 0);
        Microblock p4 = microblock("p4", "m$pid2ra", 0, 0);

        // Page order x, y, p1..p4 would run four pids in a row; y is moved after p1, which leaves
        // runs of one and three.
        assertEquals(Arrays.asList(x, p1, y, p2, p3, p4), blocks(order(page(x, y, p1, p2, p3, p4))));
    }

    @Test
    void aLaterRunOfMoreThanThreeReverseActingPidsIsSplitToo() {
        Microblock x = microblock("x", "m$ai", 0, 0);
        Microblock y = microblock("y", "m$ai", 0, 0);
        Microblock p1 = microblock("p1", "m$pid2ra", 0, 0);
        Microblock p2 = microblock("p2", "m$pid2ra", 0, 0);
        Microblock p3 = microblock("p3", "m$pid2ra", 0, 0);
        Microblock p4 = microblock("p4", "m$pid2ra", 0, 0);
        Microblock p5 = microblock("p5", "m$pid2ra", 0, 0);

        // The four pids p2..p5 are split by moving y after p2, giving runs p2 and p3..p5, while p1
        // before x stays in place.
        assertEquals(Arrays.asList(p1, x, p2, y, p3, p4, p5), blocks(order(page(p1, x, y, p2, p3, p4, p5))));
    }

}
