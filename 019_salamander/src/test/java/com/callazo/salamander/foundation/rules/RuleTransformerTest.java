/*
 * Renders specification templates through RuleTransformer and checks which rule content is kept. A
 * rule or RULE element whose class attribute names a rule that evaluates true for the project is
 * replaced by its children. Elements with an unknown class or no class are dropped, while text
 * outside rules is always kept. The result is wrapped in a div, and in html and body as well when
 * render is given true. Further tests evaluate CheckLocalCodeCO2 on ICE selections and
 * ProjectQuery.isSectionNumberMismatch directly.
 */
package com.callazo.salamander.foundation.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.Settings;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** Rendering a specification template: only the content of rules that hold is kept. */
class RuleTransformerTest {

    /**
     * Rule classes are named in full in the class attribute, so this package prefix is prepended
     * to each simple class name.
     */
    private static final String RULES = "com.callazo.salamander.foundation.rules.";

    /**
     * Settings and Bidders are set because rules such as LimitBidders read them; no connection is
     * set.
     */
    private static Project project() {
        Project project = new Project("Plant");
        project.setSettings(new Settings());
        project.setBidders(new Bidders());
        return project;
    }

    private static Equipment equipment(Project project, String type) {
        Equipment equipment = new Equipment(type, type, "1.0");
        // The equipment is added to the project so rules that look through the project's equipment
        // can find it.
        project.addEquipment(equipment);
        return equipment;
    }

    private static String render(Project project, String template) throws Exception {
        Element result = new RuleTransformer(project, Dom4JUtility.loadXMLDocumentFromString(template)).render(false);
        return result.asXML();
    }

    @Test
    void keepsOnlyContentOfRulesThatHold() throws Exception {
        Project project = project();
        project.getBidders().addBidder("Acme Controls");
        equipment(project, "variable_air_volume_zone");

        // With one bidder added and only a variable_air_volume_zone equipment, LimitBidders and
        // NeedVAVAHU1 are expected to hold and NeedElectricMeter is not. The upper-case RULE tag
        // is handled like rule.
        String xhtml = render(project, "<section><p>Always</p>"
                + "<rule class='" + RULES + "LimitBidders'><p>Bidders changed</p></rule>"
                + "<RULE class='" + RULES + "NeedVAVAHU1'><p>Add an AHU</p></RULE>"
                + "<rule class='" + RULES + "NeedElectricMeter'><p>Meter</p></rule>"
                + "<rule class='no.such.Rule'><p>Unknown</p></rule>"
                + "<rule><p>No class</p></rule></section>");

        // Each kept rule element is replaced by its children, and the rule, unknown-class and
        // no-class elements themselves disappear.
        assertEquals("<div><section><p>Always</p><p>Bidders changed</p><p>Add an AHU</p></section></div>", xhtml);
    }

    @Test
    void headerWrapsTheResultInHtmlBody() throws Exception {
        // With true, the div that render(false) would return is placed inside html and body.
        Element html = new RuleTransformer(project(), Dom4JUtility.loadXMLDocumentFromString("<p>x</p>")).render(true);
        assertEquals("<html><body><div><p>x</p></div></body></html>", html.asXML());
    }

    @Test
    void selectedIceIsFoundByPartOfItsName() {
        Project project = project();
        Equipment ahu = equipment(project, "variable_air_volume_ahu");
        ICECategory dampers = ahu.addIceCategory("dampers_category", "Dampers", false, true, true);
        // The rule is expected to find this ICE by the part of its reference name it looks for,
        // without an exact match.
        ICE co2 = new ICE(dampers, "ahu_dmpr_co2", "CO2 damper control", false, false, false, true, true, false);
        dampers.addIce(co2);

        assertFalse(new CheckLocalCodeCO2().evaluate(project));
        co2.setSelection(true, false);
        // Selecting the ICE alone turns the rule from false to true.
        assertTrue(new CheckLocalCodeCO2().evaluate(project));
    }

    @Test
    void singleSelectCategoryKeepsOneIce() {
        Project project = project();
        Equipment ahu = equipment(project, "variable_air_volume_ahu");
        ICECategory dampers = ahu.addIceCategory("dampers_category", "Dampers", false, true, true);
        // co2 is built with its first flag true and fixed with it false. The rule then holds
        // before any setSelection call.
        ICE co2 = new ICE(dampers, "ahu_dmpr_co2", "CO2", true, false, false, true, true, false);
        ICE fixed = new ICE(dampers, "ahu_dmpr_fixed", "Fixed", false, false, false, true, true, false);
        dampers.addIce(co2);
        dampers.addIce(fixed);
        co2.clearLinks();   // no include links: nothing to read from a library

        assertTrue(new CheckLocalCodeCO2().evaluate(project));
        fixed.setSelection(true, false);
        // Selecting fixed in the same category is expected to unselect co2, so the rule no longer
        // holds.
        assertFalse(co2.isSelected());
        assertFalse(new CheckLocalCodeCO2().evaluate(project));
    }

    @Test
    void sectionNumberFormatMustMatchTheSpecFormat() {
        Project project = project();
        project.getSettings().setCsi2004Format(true);
        com.callazo.salamander.foundation.project.ProjectQuery query =
                new com.callazo.salamander.foundation.project.ProjectQuery(project);
        // With the first argument true, a five-digit number like "15900" is a mismatch and a
        // spaced number like "23 09 23" is not. With false, "23 09 23" mismatches while "user"
        // does not.
        assertTrue(query.isSectionNumberMismatch(true, "15900"));
        assertFalse(query.isSectionNumberMismatch(true, "23 09 23"));
        assertTrue(query.isSectionNumberMismatch(false, "23 09 23"));
        assertFalse(query.isSectionNumberMismatch(false, "user"));
    }
}
