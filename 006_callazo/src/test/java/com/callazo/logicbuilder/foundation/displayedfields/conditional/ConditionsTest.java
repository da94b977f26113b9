/*
 * Tests the conditions that decide whether a displayed piece is shown. A property-value condition
 * reads its path through the payload's Evaluator. A classification condition compares against the
 * classification the payload carries. A licence condition checks a feature.
 * ConditionalReaderWriter writes a condition onto a JDOM element and reads it back.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConditionsTest {

    @Test
    void piecesAreShownByPropertyValueAndClassification() {
        PathInstance mode = new PathInstance("DIR[@reference-name='setup']/ENUM[@reference-name='mode']", "value");
        // The evaluator answers heat only for the mode path and null for any other path.
        Evaluator heating = (path, valueSet) -> mode.equals(path) ? "heat" : null;
        Evaluator nothing = (path, valueSet) -> null;

        // The condition is checked through a copy, so the copy must keep both the path and the
        // expected value.
        ConditionallyShownInfo whenHeating = new PropertyValueCondition(mode, "heat").copy();
        assertTrue(whenHeating.isShown(new ConditionalPayload(heating, null)));
        assertFalse(new PropertyValueCondition(mode, "cool").isShown(new ConditionalPayload(heating, null)));
        // A null property value matches no expected value, so the piece is hidden.
        assertFalse(whenHeating.isShown(new ConditionalPayload(nothing, null)));

        EquipmentClassification zn = new EquipmentClassification("ZN");
        ConditionallyShownInfo znOnly = new EquipmentClassificationCondition(zn);
        assertTrue(znOnly.isShown(new ConditionalPayload(nothing, null, zn)));
        assertFalse(znOnly.isShown(new ConditionalPayload(nothing, null, new EquipmentClassification("UNI"))));
        // A payload without a classification hides a piece that needs ZN, while a condition built
        // with a null classification is shown even then.
        assertFalse(znOnly.isShown(new ConditionalPayload(nothing, null)));
        assertTrue(new EquipmentClassificationCondition(null).isShown(new ConditionalPayload(nothing, null)));
    }

    @Test
    void licencedPiecesStayHiddenWithoutALicence() {
        Evaluator nothing = (path, valueSet) -> null;
        ConditionallyShownInfo customOnly = new LicenseCondition(Feature.CustomMicroblocks).copy();
        // Where CustomMicroblocks is not licensed, the copied licence condition reports the piece
        // as hidden.
        assertFalse(customOnly.isShown(new ConditionalPayload(nothing, null)));
    }

    @Test
    void classificationConditionIsWrittenAndReadBack() {
        Evaluator nothing = (path, valueSet) -> null;
        EquipmentClassification psm = EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM;
        Element element = new Element("ENUM");
        ConditionalReaderWriter.writeConditional(new EquipmentClassificationCondition(psm), element);

        // After the round trip the condition matches PSM but not NORMAL.
        ConditionallyShownInfo read = ConditionalReaderWriter.readConditional(element);
        assertTrue(read.isShown(new ConditionalPayload(nothing, null, psm)));
        assertFalse(read.isShown(new ConditionalPayload(nothing, null, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL)));
        // An element with nothing written to it reads back as null rather than as a condition.
        assertNull(ConditionalReaderWriter.readConditional(new Element("ENUM")));
    }
}
