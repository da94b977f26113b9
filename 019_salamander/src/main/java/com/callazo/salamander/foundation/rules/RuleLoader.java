/*
 * Keeps a fixed registry that maps fully qualified rule class names, written out as string
 * literals, to one ready-made Rule instance each, so a rule can be found from the text of a
 * template attribute without reflection. The constructor fills the map once, and getRule only
 * reads it afterwards. RuleTransformer creates one loader per transformer and resolves each rule
 * element's class attribute through it, treating a missing entry as a failing rule. Adding a rule
 * means writing its class and one put call here, with the key spelled exactly as templates will
 * name it.
 */
package com.callazo.salamander.foundation.rules;

import java.util.HashMap;

public class RuleLoader {
	
	/**
	 * Filled once during construction and only read afterwards. Lookups use exact, case-sensitive
	 * string equality, so a key that differs in case or package is not found.
	 */
	private HashMap<String, Rule> rulesMap = null;
	
	/**
	 * Every rule object is created eagerly, once per loader, so constructing a loader instantiates
	 * all 62 registered rules even if a template uses only a few of them.
	 */
	public RuleLoader() {
		initialize();
	}
	
	/**
	 * Each key is the package name plus the class name of the instance stored under it, so the
	 * string a template writes in its class attribute matches the Java class that runs. Keys are
	 * not derived from the instances, so renaming or moving a rule class leaves its old key here
	 * until this list is edited. A repeated key would overwrite the earlier entry, and only the
	 * last instance would be kept.
	 */
	private void initialize() {
		rulesMap = new HashMap<String, Rule>();
		// Example: a template rule element with class
		// com.callazo.salamander.foundation.rules.NeedElectricMeter resolves to this single
		// NeedElectricMeter object.
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedElectricMeter", new NeedElectricMeter());
		rulesMap.put("com.callazo.salamander.foundation.rules.NoDemandLimitingEquipment", new NoDemandLimitingEquipment());
		rulesMap.put("com.callazo.salamander.foundation.rules.InterlockWithAHU", new InterlockWithAHU());
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceBoilerSpecs", new XReferenceBoilerSpecs());
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceChillerSpecs", new XReferenceChillerSpecs());
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceAHUSpecs", new XReferenceAHUSpecs());
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceAHUFactoryControls", new XReferenceAHUFactoryControls());
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceFanCoilSpecs", new XReferenceFanCoilSpecs());
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceVAVBoxSpecs", new XReferenceVAVBoxSpecs());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedLoopMonitor", new NeedLoopMonitor());
		// Numbered variants such as the 1 and 2 entries are separate classes, each under its own
		// key, so a template must name the exact variant it means.
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedMultiZoneAHU1", new NeedMultiZoneAHU1());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedMultiZoneAHU2", new NeedMultiZoneAHU2());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedDualDuctAHU1", new NeedDualDuctAHU1());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedDualDuctAHU2", new NeedDualDuctAHU2());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedVAVAHU1", new NeedVAVAHU1());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedVAVAHU2", new NeedVAVAHU2());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedMultiZoneTerminalUnits1", new NeedMultiZoneTerminalUnits1());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedMultiZoneTerminalUnits2", new NeedMultiZoneTerminalUnits2());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedMultiZoneTerminalUnits3", new NeedMultiZoneTerminalUnits3());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedDualDuctTerminalUnits1", new NeedDualDuctTerminalUnits1());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedDualDuctTerminalUnits2", new NeedDualDuctTerminalUnits2());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedDualDuctTerminalUnits3", new NeedDualDuctTerminalUnits3());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedDualDuctTerminalUnitsCO2", new NeedDualDuctTerminalUnitsCO2());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedVAVTerminalUnits1", new NeedVAVTerminalUnits1());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedVAVTerminalUnits2", new NeedVAVTerminalUnits2());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedVAVTerminalUnits3", new NeedVAVTerminalUnits3());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedVAVTerminalUnitsCO2", new NeedVAVTerminalUnitsCO2());
		rulesMap.put("com.callazo.salamander.foundation.rules.ConflictingSchedulesVAV", new ConflictingSchedulesVAV());		
		rulesMap.put("com.callazo.salamander.foundation.rules.ConflictingSchedulesDDA", new ConflictingSchedulesDDA());
		// The four VFD cross-reference variants test different equipment types and ICE selections,
		// so a template can guard separate text with each one.
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceVFDSpecs1", new XReferenceVFDSpecs1());
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceVFDSpecs2", new XReferenceVFDSpecs2());
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceVFDSpecs3", new XReferenceVFDSpecs3());
		rulesMap.put("com.callazo.salamander.foundation.rules.XReferenceVFDSpecs4", new XReferenceVFDSpecs4());
		rulesMap.put("com.callazo.salamander.foundation.rules.ControlAndMonitorBoiler", new ControlAndMonitorBoiler());
		rulesMap.put("com.callazo.salamander.foundation.rules.RelatedProductsBoilerControls", new RelatedProductsBoilerControls());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedBoilerControls", new NeedBoilerControls());
		rulesMap.put("com.callazo.salamander.foundation.rules.ControlAndMonitorChiller", new ControlAndMonitorChiller());
		rulesMap.put("com.callazo.salamander.foundation.rules.RelatedProductsChillerControls", new RelatedProductsChillerControls());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedChillerControls", new NeedChillerControls());
		rulesMap.put("com.callazo.salamander.foundation.rules.ControlAndMonitorVFD", new ControlAndMonitorVFD());
		rulesMap.put("com.callazo.salamander.foundation.rules.RelatedProductsVFDs", new RelatedProductsVFDs());		
		rulesMap.put("com.callazo.salamander.foundation.rules.PhoneLineForModem", new PhoneLineForModem());
		rulesMap.put("com.callazo.salamander.foundation.rules.MarkExistingEthernet", new MarkExistingEthernet());
		rulesMap.put("com.callazo.salamander.foundation.rules.MarkExistingControlComponents", new MarkExistingControlComponents());		
		rulesMap.put("com.callazo.salamander.foundation.rules.ProductsFurnishedNotInstalled", new ProductsFurnishedNotInstalled());
		rulesMap.put("com.callazo.salamander.foundation.rules.ProductsInstalledNotFurnished", new ProductsInstalledNotFurnished());		
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedOAMonitoring", new NeedOAMonitoring());		
		rulesMap.put("com.callazo.salamander.foundation.rules.LimitBidders", new LimitBidders());
		rulesMap.put("com.callazo.salamander.foundation.rules.EditSchematic", new EditSchematic());
		rulesMap.put("com.callazo.salamander.foundation.rules.ElectricalService", new ElectricalService());
		rulesMap.put("com.callazo.salamander.foundation.rules.TerminalUnitsWithFan", new TerminalUnitsWithFan());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedSequenceText", new NeedSequenceText());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedPoints", new NeedPoints());
		rulesMap.put("com.callazo.salamander.foundation.rules.FurnishedNotInstalledMismatch", new FurnishedNotInstalledMismatch());
		rulesMap.put("com.callazo.salamander.foundation.rules.InstalledNotFurnishedMismatch", new InstalledNotFurnishedMismatch());
		rulesMap.put("com.callazo.salamander.foundation.rules.ProductsIntegratedMismatch", new ProductsIntegratedMismatch());
		rulesMap.put("com.callazo.salamander.foundation.rules.RelatedWorkMismatch", new RelatedWorkMismatch());
		rulesMap.put("com.callazo.salamander.foundation.rules.CheckLocalCodeCO2", new CheckLocalCodeCO2());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedMultizoneTerminalWithCO2", new NeedMultizoneTerminalWithCO2());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedHotWaterLoopPumps", new NeedHotWaterLoopPumps());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedChilledWaterPumps", new NeedChilledWaterPumps());
		rulesMap.put("com.callazo.salamander.foundation.rules.NeedEvironmentalIndex", new NeedEvironmentalIndex());
	}
	
	/**
	 * Returns the shared instance registered under classPath, so repeated lookups of one key give
	 * the same object and any state it holds carries over between evaluations. An unknown key, or
	 * null, returns null instead of throwing, because HashMap allows a null-key lookup. Callers
	 * must check for null, as RuleTransformer.evaluateRule does.
	 */
	public Rule getRule(String classPath) {
		return rulesMap.get(classPath);
	}
}
