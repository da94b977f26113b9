/*
 * Turns the outcome of every checklist rule for one project into a name-to-boolean lookup. The
 * constructor runs each rule class once against the project and stores the result under its
 * ChecklistRule key. Afterwards getValue only converts a property name to that key and reads the
 * stored answer. The rules are never re-run, so the map is a snapshot of the project at
 * construction time, and a new instance is needed to see later changes.
 */
package com.callazo.salamander.renderer.spec.odt.property;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.rules.CheckLocalCodeCO2;
import com.callazo.salamander.foundation.rules.ConflictingSchedulesDDA;
import com.callazo.salamander.foundation.rules.ConflictingSchedulesVAV;
import com.callazo.salamander.foundation.rules.ControlAndMonitorBoiler;
import com.callazo.salamander.foundation.rules.ControlAndMonitorChiller;
import com.callazo.salamander.foundation.rules.ControlAndMonitorVFD;
import com.callazo.salamander.foundation.rules.EditSchematic;
import com.callazo.salamander.foundation.rules.ElectricalService;
import com.callazo.salamander.foundation.rules.FurnishedNotInstalledMismatch;
import com.callazo.salamander.foundation.rules.InstalledNotFurnishedMismatch;
import com.callazo.salamander.foundation.rules.InterlockWithAHU;
import com.callazo.salamander.foundation.rules.LimitBidders;
import com.callazo.salamander.foundation.rules.MarkExistingControlComponents;
import com.callazo.salamander.foundation.rules.MarkExistingEthernet;
import com.callazo.salamander.foundation.rules.NeedBoilerControls;
import com.callazo.salamander.foundation.rules.NeedChilledWaterPumps;
import com.callazo.salamander.foundation.rules.NeedChillerControls;
import com.callazo.salamander.foundation.rules.NeedDualDuctAHU1;
import com.callazo.salamander.foundation.rules.NeedDualDuctAHU2;
import com.callazo.salamander.foundation.rules.NeedDualDuctTerminalUnits1;
import com.callazo.salamander.foundation.rules.NeedDualDuctTerminalUnits2;
import com.callazo.salamander.foundation.rules.NeedDualDuctTerminalUnits3;
import com.callazo.salamander.foundation.rules.NeedDualDuctTerminalUnitsCO2;
import com.callazo.salamander.foundation.rules.NeedElectricMeter;
import com.callazo.salamander.foundation.rules.NeedEvironmentalIndex;
import com.callazo.salamander.foundation.rules.NeedHotWaterLoopPumps;
import com.callazo.salamander.foundation.rules.NeedLoopMonitor;
import com.callazo.salamander.foundation.rules.NeedMultiZoneAHU1;
import com.callazo.salamander.foundation.rules.NeedMultiZoneAHU2;
import com.callazo.salamander.foundation.rules.NeedMultiZoneTerminalUnits1;
import com.callazo.salamander.foundation.rules.NeedMultiZoneTerminalUnits2;
import com.callazo.salamander.foundation.rules.NeedMultiZoneTerminalUnits3;
import com.callazo.salamander.foundation.rules.NeedMultizoneTerminalWithCO2;
import com.callazo.salamander.foundation.rules.NeedOAMonitoring;
import com.callazo.salamander.foundation.rules.NeedPoints;
import com.callazo.salamander.foundation.rules.NeedSequenceText;
import com.callazo.salamander.foundation.rules.NeedVAVAHU1;
import com.callazo.salamander.foundation.rules.NeedVAVAHU2;
import com.callazo.salamander.foundation.rules.NeedVAVTerminalUnits1;
import com.callazo.salamander.foundation.rules.NeedVAVTerminalUnits2;
import com.callazo.salamander.foundation.rules.NeedVAVTerminalUnits3;
import com.callazo.salamander.foundation.rules.NeedVAVTerminalUnitsCO2;
import com.callazo.salamander.foundation.rules.NoDemandLimitingEquipment;
import com.callazo.salamander.foundation.rules.PhoneLineForModem;
import com.callazo.salamander.foundation.rules.ProductsFurnishedNotInstalled;
import com.callazo.salamander.foundation.rules.ProductsInstalledNotFurnished;
import com.callazo.salamander.foundation.rules.ProductsIntegratedMismatch;
import com.callazo.salamander.foundation.rules.RelatedProductsBoilerControls;
import com.callazo.salamander.foundation.rules.RelatedProductsChillerControls;
import com.callazo.salamander.foundation.rules.RelatedProductsVFDs;
import com.callazo.salamander.foundation.rules.RelatedWorkMismatch;
import com.callazo.salamander.foundation.rules.TerminalUnitsWithFan;
import com.callazo.salamander.foundation.rules.XReferenceAHUFactoryControls;
import com.callazo.salamander.foundation.rules.XReferenceAHUSpecs;
import com.callazo.salamander.foundation.rules.XReferenceBoilerSpecs;
import com.callazo.salamander.foundation.rules.XReferenceChillerSpecs;
import com.callazo.salamander.foundation.rules.XReferenceFanCoilSpecs;
import com.callazo.salamander.foundation.rules.XReferenceVAVBoxSpecs;
import com.callazo.salamander.foundation.rules.XReferenceVFDSpecs1;
import com.callazo.salamander.foundation.rules.XReferenceVFDSpecs2;
import com.callazo.salamander.foundation.rules.XReferenceVFDSpecs3;
import com.callazo.salamander.foundation.rules.XReferenceVFDSpecs4;

import java.util.HashMap;

/**
 * Implements BooleanPropertyMap by answering from precomputed rule results rather than evaluating
 * on demand, so the cost of all rules is paid up front even if a caller asks for only one.
 */
public class RuleResultsMap implements BooleanPropertyMap {
    /**
     * Holds one Boolean per ChecklistRule constant and is only written during construction. Every
     * constant having an entry is what keeps getValue from unboxing a null.
     */
    private HashMap<ChecklistRule, Boolean> booleanMap;
    
    /**
     * The project is only read during construction and is not kept as a field, so nothing here
     * refers to it after the constructor returns.
     */
    public RuleResultsMap(Project project) {
        // The map must exist before buildMapFromRuleResults runs, since that method writes
        // straight into it.
        booleanMap = new HashMap<ChecklistRule, Boolean>(); 
        buildMapFromRuleResults(project);
    }
    
    @Override
    public boolean getValue(String propertyName) {
        // Resolution takes two steps. First, valueOf turns the name into a constant; it throws
        // IllegalArgumentException for any name that matches no constant exactly (for example
        // "needPoints" or "NeedMultiZoneTerminalWithCO2") and NullPointerException for null. Then
        // the stored Boolean is unboxed, so a constant without a put would end in
        // NullPointerException rather than false. For "NeedPoints" it returns whatever
        // NeedPoints.evaluate gave.
        return booleanMap.get(ChecklistRule.valueOf(propertyName)).booleanValue();
    }
    
    /**
     * Evaluates the rules in the order written, each through a fresh instance that is discarded
     * after its single evaluate call, and boxes each result into the map. The key on each line
     * must name the same rule as the class instantiated on that line, because nothing checks the
     * pairing and a mismatched key would silently report another rule's answer.
     */
    private void buildMapFromRuleResults(Project project) {
        // Every ChecklistRule constant appears as a key exactly once below. A repeated key would
        // overwrite the earlier result, and a missing one leaves getValue unable to answer for it.
        booleanMap.put(ChecklistRule.NeedElectricMeter, new NeedElectricMeter().evaluate(project));
        booleanMap.put(ChecklistRule.NoDemandLimitingEquipment, new NoDemandLimitingEquipment().evaluate(project));
        booleanMap.put(ChecklistRule.InterlockWithAHU, new InterlockWithAHU().evaluate(project));
        booleanMap.put(ChecklistRule.XReferenceBoilerSpecs, new XReferenceBoilerSpecs().evaluate(project));
        booleanMap.put(ChecklistRule.XReferenceChillerSpecs, new XReferenceChillerSpecs().evaluate(project));
        booleanMap.put(ChecklistRule.XReferenceAHUSpecs, new XReferenceAHUSpecs().evaluate(project));
        booleanMap.put(ChecklistRule.XReferenceAHUFactoryControls, new XReferenceAHUFactoryControls().evaluate(project));
        booleanMap.put(ChecklistRule.XReferenceFanCoilSpecs, new XReferenceFanCoilSpecs().evaluate(project));
        booleanMap.put(ChecklistRule.XReferenceVAVBoxSpecs, new XReferenceVAVBoxSpecs().evaluate(project));
        booleanMap.put(ChecklistRule.NeedLoopMonitor, new NeedLoopMonitor().evaluate(project));
        // The numbered variants are separate rule classes with separate keys, so each is evaluated
        // and looked up independently and none reuses another's result.
        booleanMap.put(ChecklistRule.NeedMultiZoneAHU1, new NeedMultiZoneAHU1().evaluate(project));
        booleanMap.put(ChecklistRule.NeedMultiZoneAHU2, new NeedMultiZoneAHU2().evaluate(project));
        booleanMap.put(ChecklistRule.NeedDualDuctAHU1, new NeedDualDuctAHU1().evaluate(project));
        booleanMap.put(ChecklistRule.NeedDualDuctAHU2, new NeedDualDuctAHU2().evaluate(project));
        booleanMap.put(ChecklistRule.NeedVAVAHU1, new NeedVAVAHU1().evaluate(project));
        booleanMap.put(ChecklistRule.NeedVAVAHU2, new NeedVAVAHU2().evaluate(project));
        booleanMap.put(ChecklistRule.NeedMultiZoneTerminalUnits1, new NeedMultiZoneTerminalUnits1().evaluate(project));
        booleanMap.put(ChecklistRule.NeedMultiZoneTerminalUnits2, new NeedMultiZoneTerminalUnits2().evaluate(project));
        booleanMap.put(ChecklistRule.NeedMultiZoneTerminalUnits3, new NeedMultiZoneTerminalUnits3().evaluate(project));
        booleanMap.put(ChecklistRule.NeedDualDuctTerminalUnits1, new NeedDualDuctTerminalUnits1().evaluate(project));
        booleanMap.put(ChecklistRule.NeedDualDuctTerminalUnits2, new NeedDualDuctTerminalUnits2().evaluate(project));
        booleanMap.put(ChecklistRule.NeedDualDuctTerminalUnits3, new NeedDualDuctTerminalUnits3().evaluate(project));
        // CO2 variants follow the same one-class-one-key pattern as the numbered ones before them.
        booleanMap.put(ChecklistRule.NeedDualDuctTerminalUnitsCO2, new NeedDualDuctTerminalUnitsCO2().evaluate(project));
        booleanMap.put(ChecklistRule.NeedVAVTerminalUnits1, new NeedVAVTerminalUnits1().evaluate(project));
        booleanMap.put(ChecklistRule.NeedVAVTerminalUnits2, new NeedVAVTerminalUnits2().evaluate(project));
        booleanMap.put(ChecklistRule.NeedVAVTerminalUnits3, new NeedVAVTerminalUnits3().evaluate(project));
        booleanMap.put(ChecklistRule.NeedVAVTerminalUnitsCO2, new NeedVAVTerminalUnitsCO2().evaluate(project));
        booleanMap.put(ChecklistRule.ConflictingSchedulesVAV, new ConflictingSchedulesVAV().evaluate(project));
        booleanMap.put(ChecklistRule.ConflictingSchedulesDDA, new ConflictingSchedulesDDA().evaluate(project));
        // The four VFD cross-reference rules each get their own evaluation even though they share
        // a prefix. Callers must ask for the numbered name, since there is no unnumbered
        // XReferenceVFDSpecs constant.
        booleanMap.put(ChecklistRule.XReferenceVFDSpecs1, new XReferenceVFDSpecs1().evaluate(project));
        booleanMap.put(ChecklistRule.XReferenceVFDSpecs2, new XReferenceVFDSpecs2().evaluate(project));
        booleanMap.put(ChecklistRule.XReferenceVFDSpecs3, new XReferenceVFDSpecs3().evaluate(project));
        booleanMap.put(ChecklistRule.XReferenceVFDSpecs4, new XReferenceVFDSpecs4().evaluate(project));
        booleanMap.put(ChecklistRule.ControlAndMonitorBoiler, new ControlAndMonitorBoiler().evaluate(project));
        booleanMap.put(ChecklistRule.RelatedProductsBoilerControls, new RelatedProductsBoilerControls().evaluate(project));
        booleanMap.put(ChecklistRule.NeedBoilerControls, new NeedBoilerControls().evaluate(project));
        booleanMap.put(ChecklistRule.ControlAndMonitorChiller, new ControlAndMonitorChiller().evaluate(project));
        booleanMap.put(ChecklistRule.RelatedProductsChillerControls, new RelatedProductsChillerControls().evaluate(project));
        booleanMap.put(ChecklistRule.NeedChillerControls, new NeedChillerControls().evaluate(project));
        booleanMap.put(ChecklistRule.ControlAndMonitorVFD, new ControlAndMonitorVFD().evaluate(project));
        booleanMap.put(ChecklistRule.RelatedProductsVFDs, new RelatedProductsVFDs().evaluate(project));
        booleanMap.put(ChecklistRule.PhoneLineForModem, new PhoneLineForModem().evaluate(project));
        booleanMap.put(ChecklistRule.MarkExistingEthernet, new MarkExistingEthernet().evaluate(project));
        booleanMap.put(ChecklistRule.MarkExistingControlComponents, new MarkExistingControlComponents().evaluate(project));
        // Furnished-not-installed and installed-not-furnished each have a rule here and a separate
        // mismatch rule further down, giving four distinct keys to look up.
        booleanMap.put(ChecklistRule.ProductsFurnishedNotInstalled, new ProductsFurnishedNotInstalled().evaluate(project));
        booleanMap.put(ChecklistRule.ProductsInstalledNotFurnished, new ProductsInstalledNotFurnished().evaluate(project));
        booleanMap.put(ChecklistRule.NeedOAMonitoring, new NeedOAMonitoring().evaluate(project));
        booleanMap.put(ChecklistRule.LimitBidders, new LimitBidders().evaluate(project));
        booleanMap.put(ChecklistRule.EditSchematic, new EditSchematic().evaluate(project));
        booleanMap.put(ChecklistRule.ElectricalService, new ElectricalService().evaluate(project));
        booleanMap.put(ChecklistRule.TerminalUnitsWithFan, new TerminalUnitsWithFan().evaluate(project));
        booleanMap.put(ChecklistRule.NeedSequenceText, new NeedSequenceText().evaluate(project));
        booleanMap.put(ChecklistRule.NeedPoints, new NeedPoints().evaluate(project));
        // These mismatch rules run after the furnished and installed rules above. Each still
        // receives only the project and a fresh instance, never this private map, so no result is
        // read from an earlier entry.
        booleanMap.put(ChecklistRule.FurnishedNotInstalledMismatch, new FurnishedNotInstalledMismatch().evaluate(project));
        booleanMap.put(ChecklistRule.InstalledNotFurnishedMismatch, new InstalledNotFurnishedMismatch().evaluate(project));
        booleanMap.put(ChecklistRule.ProductsIntegratedMismatch, new ProductsIntegratedMismatch().evaluate(project));
        booleanMap.put(ChecklistRule.RelatedWorkMismatch, new RelatedWorkMismatch().evaluate(project));
        booleanMap.put(ChecklistRule.CheckLocalCodeCO2, new CheckLocalCodeCO2().evaluate(project));
        // The key spelling here, with a lower-case z in Multizone, is the name callers must pass;
        // it differs from the NeedMultiZone keys above.
        booleanMap.put(ChecklistRule.NeedMultizoneTerminalWithCO2, new NeedMultizoneTerminalWithCO2().evaluate(project));
        booleanMap.put(ChecklistRule.NeedHotWaterLoopPumps, new NeedHotWaterLoopPumps().evaluate(project));
        booleanMap.put(ChecklistRule.NeedChilledWaterPumps, new NeedChilledWaterPumps().evaluate(project));
        // Last entry: after this the map holds one result for each ChecklistRule constant and is
        // not modified again.
        booleanMap.put(ChecklistRule.NeedEvironmentalIndex, new NeedEvironmentalIndex().evaluate(project));
    }
        
}
