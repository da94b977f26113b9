package com.callazo.green.web.jsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class CjvJspConditionalExtractorTest {

    /** An id shown when A is true but hidden when B is true moves to the combined "(A) && !(B)". */
    @Test
    void anIdGovernedBothWaysMovesToACombinedExpression() {
        CjvJspConditionalExtractor extractor = new CjvJspConditionalExtractor();
        extractor.addObject("b1", "p1", "c1", null, "A", " z , w&#10;", null);
        extractor.addObject("b1", "p2", "c2", null, "B", null, "z");

        assertEquals(List.of("w"), extractor.getConditional("A").trueTargets);
        assertNull(extractor.getConditional("B"));
        assertEquals(List.of("z"), extractor.getConditional("(A) && !(B)").trueTargets);
        assertEquals(2, extractor.getNumberOfConditionals());
    }

    /** A negated expression keeps its negation in the combined one: z shows while A fails and B fails. */
    @Test
    void aNegatedExpressionKeepsItsNegationWhenCombined() {
        CjvJspConditionalExtractor extractor = new CjvJspConditionalExtractor();
        extractor.addObject("b1", "p1", "c1", null, "!A", "z", null);
        extractor.addObject("b1", "p2", "c2", null, "B", null, "z");

        assertEquals(List.of("z"), extractor.getConditional("(!A) && !(B)").trueTargets);
        assertEquals(1, extractor.getNumberOfConditionals());
    }

    /** Ids shared on both sides: the true ones show when both hold, the false ones when both fail. */
    @Test
    void idsSharedOnBothSidesShowWhenBothHoldAndWhenBothFail() {
        CjvJspConditionalExtractor extractor = new CjvJspConditionalExtractor();
        extractor.addObject("b1", "p1", "c1", null, "A", "x", "z");
        extractor.addObject("b1", "p2", "c2", null, "B", "x", "z");

        assertEquals(List.of("x"), extractor.getConditional("(A) && (B)").trueTargets);
        assertEquals(List.of(), extractor.getConditional("(A) && (B)").falseTargets);
        assertEquals(List.of("z"), extractor.getConditional("!(A) && !(B)").trueTargets);
        assertEquals(2, extractor.getNumberOfConditionals());
    }
}
