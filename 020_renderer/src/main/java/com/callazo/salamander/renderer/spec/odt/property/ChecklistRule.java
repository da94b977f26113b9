/*
 * Names every checklist rule whose outcome a document renderer can ask for as a boolean property.
 * RuleResultsMap fills one entry per constant and resolves incoming property names with valueOf,
 * so each constant's spelling is the exact name a caller must pass.
 */
package com.callazo.salamander.renderer.spec.odt.property;

/**
 * Constant names are matched case-sensitively and letter for letter, so
 * NeedMultizoneTerminalWithCO2 and NeedEvironmentalIndex must be requested exactly as written
 * here. Adding or renaming a constant also needs a matching put in
 * RuleResultsMap.buildMapFromRuleResults, or lookups of it fail.
 */
public enum ChecklistRule {
    NeedElectricMeter, 
    NoDemandLimitingEquipment, 
    InterlockWithAHU, 
    XReferenceBoilerSpecs, 
    XReferenceChillerSpecs, 
    XReferenceAHUSpecs, 
    XReferenceAHUFactoryControls,
    XReferenceFanCoilSpecs,
    XReferenceVAVBoxSpecs, 
    NeedLoopMonitor, 
    NeedMultiZoneAHU1, 
    NeedMultiZoneAHU2, 
    NeedDualDuctAHU1, 
    NeedDualDuctAHU2, 
    NeedVAVAHU1, 
    NeedVAVAHU2, 
    NeedMultiZoneTerminalUnits1, 
    NeedMultiZoneTerminalUnits2, 
    NeedMultiZoneTerminalUnits3, 
    NeedDualDuctTerminalUnits1, 
    NeedDualDuctTerminalUnits2,
    NeedDualDuctTerminalUnits3, 
    NeedDualDuctTerminalUnitsCO2, 
    NeedVAVTerminalUnits1, 
    NeedVAVTerminalUnits2, 
    NeedVAVTerminalUnits3, 
    NeedVAVTerminalUnitsCO2, 
    ConflictingSchedulesVAV, 
    ConflictingSchedulesDDA, 
    XReferenceVFDSpecs1, 
    XReferenceVFDSpecs2, 
    XReferenceVFDSpecs3, 
    XReferenceVFDSpecs4, 
    ControlAndMonitorBoiler, 
    RelatedProductsBoilerControls, 
    NeedBoilerControls, 
    ControlAndMonitorChiller, 
    RelatedProductsChillerControls, 
    NeedChillerControls, 
    ControlAndMonitorVFD, 
    RelatedProductsVFDs, 
    PhoneLineForModem, 
    MarkExistingEthernet, 
    MarkExistingControlComponents, 
    ProductsFurnishedNotInstalled, 
    ProductsInstalledNotFurnished, 
    NeedOAMonitoring, 
    LimitBidders,
    EditSchematic,
    ElectricalService,
    TerminalUnitsWithFan,
    NeedSequenceText,
    NeedPoints,
    FurnishedNotInstalledMismatch,
    InstalledNotFurnishedMismatch,
    ProductsIntegratedMismatch,
    RelatedWorkMismatch,
    CheckLocalCodeCO2,
    NeedMultizoneTerminalWithCO2,
    NeedHotWaterLoopPumps,
    NeedChilledWaterPumps,
    NeedEvironmentalIndex
}
