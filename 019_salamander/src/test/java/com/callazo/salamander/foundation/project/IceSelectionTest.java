/*
 * Tests ICE selection on an Equipment. An ICE reached by include links stays included while any
 * selected ICE still links to it. A reset clears both selections and inclusions, and an
 * engineering option can be picked by its reference name. The helper ice builds an ICE with the
 * same reference and display name, strips its links and registers it with its category. Each test
 * then adds only the links it needs.
 */
package com.callazo.salamander.foundation.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Selecting ICEs of an equipment: include links, single-select categories and resets. */
class IceSelectionTest {

    private static ICE ice(ICECategory category, String referenceName) {
        ICE ice = new ICE(category, referenceName, referenceName, false, false, false, true, true, false);
        // Any links the new ICE starts with are removed, so inclusion depends only on the links
        // the test adds.
        ice.clearLinks();
        category.addIce(ice);
        return ice;
    }

    @Test
    void includedIceStaysWhileAnotherSelectedIceIncludesIt() {
        Equipment ahu = new Equipment("AHU", "variable_air_volume_ahu", "2.1");
        ICECategory fans = ahu.addIceCategory("fans_category", "Fans", true, true, true);
        ICECategory status = ahu.addIceCategory("status_category", "Status", true, true, true);
        ICE supplyFan = ice(fans, "supply_fan");
        ICE returnFan = ice(fans, "return_fan");
        ICE fanStatus = ice(status, "fan_status");
        supplyFan.addLink(new Link("include", "supply_fan", "fan_status"));
        // Both fans include the same status ICE, which lets the test see inclusion outlast the
        // removal of one includer.
        returnFan.addLink(new Link("include", "return_fan", "fan_status"));

        assertTrue(ahu.setIceSelection("supply_fan", true));
        assertTrue(ahu.setIceSelection("return_fan", true));
        assertTrue(fanStatus.isIncluded());
        // getWhoIncludes is expected to list the includers in the order they were selected, supply
        // fan first.
        assertEquals(List.of(supplyFan, returnFan), ahu.getWhoIncludes(fanStatus));

        ahu.setIceSelection("supply_fan", false);
        assertTrue(fanStatus.isIncluded(), "return fan still includes the status");
        ahu.setIceSelection("return_fan", false);
        // Once the last includer is unselected, the status ICE is no longer included.
        assertFalse(fanStatus.isIncluded());

        // setSelectionIce reports false for a reference name no category holds.
        assertFalse(ahu.setIceSelection("no_such_ice", true));
    }

    @Test
    void resetClearsSelectionsAndInclusions() {
        Equipment ahu = new Equipment("AHU", "variable_air_volume_ahu", "2.1");
        ICECategory fans = ahu.addIceCategory("fans_category", "Fans", false, true, true);
        ICE supplyFan = ice(fans, "supply_fan");
        ICE fanStatus = ice(fans, "fan_status");
        supplyFan.addLink(new Link("include", "supply_fan", "fan_status"));
        ahu.setIceSelection("supply_fan", true);

        ahu.resetIceSelections();

        // After the reset nothing is selected, and the ICE that the selected supply fan had
        // included is no longer included either.
        assertTrue(ahu.getSelectedIces(true).isEmpty());
        assertFalse(fanStatus.isIncluded());
    }

    @Test
    void engineeringOptionIsChosenWhenNoneIsMarkedSelected() {
        Equipment ahu = new Equipment("AHU", "variable_air_volume_ahu", "2.1");
        ICE supplyFan = ice(ahu.addIceCategory("fans_category", "Fans", true, true, true), "supply_fan");
        supplyFan.setEngineeringOptions(List.of(new EngineeringOption("vfd", "VFD", false, "supply_fan", false),
                new EngineeringOption("constant", "Constant speed", false, "supply_fan", false)));
        assertFalse(supplyFan.hasGraphicOption());

        // The option is chosen by reference name even though neither option was built as selected;
        // true reports that a match was found.
        assertTrue(supplyFan.setSelectedEngineeringOption("vfd"));
        assertEquals("vfd", supplyFan.getSelectedEngineeringOption().getReferenceName());
    }
}
