/*
 * Checks that a control program for equipment classified as UNI uses only allowed microblocks and
 * is wired the way UNI needs. The constructor looks up fixed groups of definitions once through
 * the librarian and keeps them as sorted arrays, so each later membership test is a binary search
 * with COMPARATOR. validate first walks the logic block and every nested multiblock to collect the
 * clock, the setpoint and the direct- and reverse-acting PID microblocks, stopping at the first
 * disallowed microblock. It then checks that the setpoint's zone input comes from a zone
 * temperature source, and that each PID's setpoint input is linked to the matching setpoint
 * output, adding a fatal error holder for each failed check.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.DefinitionComparator;
import com.callazo.logicbuilder.foundation.ErrorClassification;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Validation rule that checks nothing unless the classification is UNI; every error it reports is
 * fatal and classified SpecialOverridableCompile.
 */
public class UNIValidator implements ValidationRule {

    /**
     * Constructs the UNI validator.  Caches several definitions for use during UNI validation
     *
     * @param librarian used to get several definitions
     */
    public UNIValidator(Librarian librarian) {
        // These arrays and the two PID definitions must be in place before any validate call,
        // since the is... lookups, the collection pass and the zone-temp check all read them; the
        // PID definitions are later compared by identity with each microblock's definition.
        initializeUnsupportedMicroblocks(librarian);
        initializeZoneTempDefinitionWithSingleOutputs(librarian);
        initializeZoneTempDefinitionWithMultipleOutputs(librarian);
        clockDefinitions = initializeClockDefinitions(librarian);
        setpointDefinitions = initializeSetpointDefinitions(librarian);
        directActingPID = librarian.getDefinition("m$pid2da");
        reverseActingPID = librarian.getDefinition("m$pid2ra");
    }

    private void initializeUnsupportedMicroblocks(Librarian librarian) {
        List<Definition> tempDefinitionList = new ArrayList<>();
        // Each code is looked up through ZNValidator.addDefinition; the resulting array is what
        // isUnsupportedMicroblock searches, so one match anywhere in the program ends collection
        // with an error.
        ZNValidator.addDefinition(tempDefinitionList, "m$baf", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$bpd", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$bptax1", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$opt", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$setclr", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$setcl", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$dewp", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$wetb", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$fft", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$ldstby", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$integ", librarian);

        unsupportedDefinitions = ZNValidator.sortAndCreateArray(tempDefinitionList);
    }

    /**
     * Microblocks of these definitions count as a zone temperature source only when their display
     * name reads "zone temp".
     */
    private void initializeZoneTempDefinitionWithSingleOutputs(Librarian librarian) {
        List<Definition> tempDefinitionList = new ArrayList<>();
        ZNValidator.addDefinition(tempDefinitionList, "m$baix1", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$gaix1", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$gai2x1", librarian);

        zoneTempDefinitionsWithSingleOutputs = ZNValidator.sortAndCreateArray(tempDefinitionList);
    }

    /**
     * For these definitions only the output named "zone" is accepted as the zone temperature
     * source.
     */
    private void initializeZoneTempDefinitionWithMultipleOutputs(Librarian librarian) {
        List<Definition> tempDefinitionList = new ArrayList<>();
        ZNValidator.addDefinition(tempDefinitionList, "m$lstatx1", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$rs", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$rsf", librarian);

        zoneTempDefinitionsWithMultipleOutputs = ZNValidator.sortAndCreateArray(tempDefinitionList);
    }

    @Override
    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList) {
        // For any other classification nothing is checked and the error list is left untouched.
        if(equipmentClassification != EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNI) {
            return;
        }

        // The heritage stack starts at the program's top logic block and records multiblock
        // nesting, so an error source can be located inside nested multiblocks.
        ValidationInfo validationInfo = new ValidationInfo();
        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        // A false result means a disallowed microblock was already reported, so no further checks
        // run and that is the only error this rule adds.
        if(populateValidationInfo(validationCancellation, validationInfo, controlProgram.getLogicBlock(), heritage, mistakeDestinationList) == false) {
            return;
        }
        // Collection also stops early on cancellation but still returns true, so this check keeps
        // partial results from producing a false missing-microblock error.
        if(validationCancellation.hasValidationBeenCanceled()) {
            return;
        }
        // A clock and a setpoint must both exist somewhere in the program; without the setpoint
        // the connection checks below would have nothing to inspect.
        if(validationInfo.setpointMicroblock == null || validationInfo.clockMicroblock == null) {
            mistakeDestinationList.add(new MissingRequiredMicroblocksForUNI());
            return;
        }
        // When the zone input fails, the PID checks are skipped, so at most one error comes from
        // this step.
        boolean hasValidZoneTempConnection = hasValidZoneTempConnection(validationInfo.setpointMicroblock, zoneTempDefinitionsWithMultipleOutputs, zoneTempDefinitionsWithSingleOutputs, controlProgram);
        if (!hasValidZoneTempConnection) {

            mistakeDestinationList.add(new MissingRequiredInput());

            return;
        }
        // The heating output "HT" must feed the reverse-acting PIDs and the cooling output "CL"
        // the direct-acting ones; both checks run, so up to two errors can be added here.
        if(!PIDLoopsHookedToSetpointOutputAppropriately(validationInfo.setpointMicroblock, HEATING_RECEPTACLE_NAME, validationInfo.reverseActingPIDs)) {
            mistakeDestinationList.add(new UNIValidator.MissingPIDLoopConnectionsForUNI(reverseActingPID, HEATING_RECEPTACLE_NAME));
        }
        if(!PIDLoopsHookedToSetpointOutputAppropriately(validationInfo.setpointMicroblock, COOLING_RECEPTACLE_NAME, validationInfo.directActingPIDs)) {
            mistakeDestinationList.add(new UNIValidator.MissingPIDLoopConnectionsForUNI(directActingPID, COOLING_RECEPTACLE_NAME));
        }
    }

    /**
     * Scans the microblocks of one logic block, then recurses into each multiblock. Branch order
     * matters: a definition in both the clock and setpoint sets counts as a clock, and if several
     * clocks or setpoints exist the last one visited is kept. Returns false only when an
     * unsupported microblock has been reported; cancellation ends the loops but still returns
     * true.
     */
    private boolean populateValidationInfo(ValidationCancellation validationCancellation, ValidationInfo validationInfo, LogicBlock logicBlock, MultiblockHeritageStack heritage, ErrorList mistakeDestinationList) {
        for(Iterator<Microblock> i = logicBlock.getLogicList().getMicroblocks().iterator(); i.hasNext() && !validationCancellation.hasValidationBeenCanceled(); ) {
            Microblock microblock = i.next();
            Definition definition = microblock.getDefinition();
            if(isClock(definition)) {
                validationInfo.clockMicroblock = microblock;
            } else if(isSetpoint(definition)) {
                validationInfo.setpointMicroblock = microblock;
            } else if(isUnsupportedMicroblock(definition)) {
                mistakeDestinationList.add(new UNIValidator.NotAValidMicroblockForUNI(microblock, heritage));

                return false;
            } else if(directActingPID == definition) {
                validationInfo.directActingPIDs.add(microblock);
            } else if(reverseActingPID == definition) {
                validationInfo.reverseActingPIDs.add(microblock);
            }
        }
        for(Iterator<Multiblock> multiblockIterator = logicBlock.getLogicList().getMultiblocks().iterator(); multiblockIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled(); ) {
            Multiblock multiblock = multiblockIterator.next();
            // The heritage is pushed before recursing so a NotAValidMicroblockForUNI source
            // records its enclosing multiblocks, and popped afterwards so the next sibling starts
            // from the same depth.
            heritage.stepIntoMultiblock(multiblock);
            if(!populateValidationInfo(validationCancellation, validationInfo, multiblock.getLogicBlock(), heritage, mistakeDestinationList)) {
                return false;
            }
            heritage.stepOutOfMultiblock();
        }
        return true;
    }

    /**
     * Accumulator shared by every recursion level of one validate call; a new one is made per
     * call, so nothing carries over between programs.
     */
    private class ValidationInfo {
        Microblock clockMicroblock = null;
        Microblock setpointMicroblock = null;
        List<Microblock> directActingPIDs = new ArrayList<>();
        List<Microblock> reverseActingPIDs = new ArrayList<>();
    }

    /**
     * Returns false when the setpoint lacks the named output. Otherwise an empty list returns
     * true, so a program without PIDs of a given kind passes that check. Each PID needs an "sp"
     * input linked to exactly one source, and that source must be the very same receptacle object
     * as the setpoint output; zero or two sources fail.
     */
    private boolean PIDLoopsHookedToSetpointOutputAppropriately(Microblock setpointMicroblock, String setpointOutputReceptacleName, List<Microblock> pidLoops) {
        Receptacle setpointOutputReceptacle = getReceptacle(setpointMicroblock.getOutputReceptacles(), setpointOutputReceptacleName);
        if(setpointOutputReceptacle == null) {
            return false;
        }
        for(Microblock microblock : pidLoops) {
            Receptacle receptacle = getReceptacle(microblock.getInputReceptacles(), PID_SETPOINT_RECEPTACLE_NAME);
            if(receptacle == null) {
                return false;
            }
            List<Receptacle> receptacleSourcesOfLink = LinkService.findReceptacleSourceOfLink(receptacle);
            if(receptacleSourcesOfLink.size() != 1) {
                return false;
            }
            Receptacle sourceReceptacle = receptacleSourcesOfLink.get(0);
            if(sourceReceptacle != setpointOutputReceptacle) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first receptacle whose definition name matches ignoring case, e.g. "ht" finds
     * "HT"; returns null for an empty list or when nothing matches.
     */
    private Receptacle getReceptacle(List<Receptacle> receptacleList, String name) {
        Receptacle soughtReceptacle = null;
        // The loop stops as soon as soughtReceptacle is non-null, so later receptacles with the
        // same name are never seen.
        for(Iterator<Receptacle> iterator = receptacleList.iterator(); iterator.hasNext() && soughtReceptacle == null;) {
            soughtReceptacle = iterator.next();
            if(!soughtReceptacle.getDefinition().getName().equalsIgnoreCase(name)) {
                soughtReceptacle = null;
            }
        }
        return soughtReceptacle;
    }

    /**
     * A non-negative index means the definition is present; the search gives correct answers only
     * while the array is ordered consistently with COMPARATOR.
     */
    private boolean isUnsupportedMicroblock(Definition definition) {
        return Arrays.binarySearch(unsupportedDefinitions, definition, COMPARATOR) >= 0;
    }

    private boolean isClock(Definition definition) {
        return Arrays.binarySearch(clockDefinitions, definition, COMPARATOR) >= 0;
    }

    private boolean isSetpoint(Definition definition) {
        return Arrays.binarySearch(setpointDefinitions, definition, COMPARATOR) >= 0;
    }

    /**
     * Filled once in the constructor and only read afterwards; the arrays must stay in COMPARATOR
     * order for the binary searches.
     */
    private Definition[] unsupportedDefinitions;
    private Definition[] zoneTempDefinitionsWithMultipleOutputs;
    private Definition[] zoneTempDefinitionsWithSingleOutputs;
    private Definition[] clockDefinitions;
    private Definition[] setpointDefinitions;

    private Definition directActingPID;
    private Definition reverseActingPID;

    /**
     * Used by every binary search here, so it must impose the same ordering the arrays were sorted
     * with.
     */
    public static final DefinitionComparator COMPARATOR = new DefinitionComparator();
    public static final String PID_SETPOINT_RECEPTACLE_NAME = "sp";
    public static final String COOLING_RECEPTACLE_NAME = "CL";
    public static final String HEATING_RECEPTACLE_NAME = "HT";
    public static final String ZONE_RECEPTACLE_NAME = "zone";
    public static final String ZONE_TEMP_TEXT_WITH_SPACE = "zone temp";
    /**
     * Yields "zone_temp", the second spelling a label may use.
     */
    public static final String ZONE_TEMP_TEXT_WITH_UNDERSCORE = ZONE_TEMP_TEXT_WITH_SPACE.replace(" ", "_");




    /**
     * Reported for the first disallowed microblock found, stored as the first source together with
     * its heritage so the error can point inside nested multiblocks.
     */
    public class NotAValidMicroblockForUNI extends ErrorHolder {
        public NotAValidMicroblockForUNI(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack) {
            super(ErrorLevel.FATAL);
            addSource(microblock, multiblockHeritageStack);
        }
        @Override
        public ErrorClassification getClassification() {
            return ErrorClassification.SpecialOverridableCompile;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo) {
            // The cast holds because the constructor adds the microblock as the source; its
            // display name key is translated before being inserted into the message.
            return languageInfo.getText("Microblock-0-is-not-allowed-UNI", new Object[]{languageInfo.getText(((Microblock)getFirstSource()).getDisplayNameKey())});
        }
    }

    /**
     * Raised when the program lacks a clock, a setpoint, or both; it carries no source.
     */
    public class MissingRequiredMicroblocksForUNI extends ErrorHolder {
        public MissingRequiredMicroblocksForUNI() {
            super(ErrorLevel.FATAL);
        }
        @Override
        public ErrorClassification getClassification() {
            return ErrorClassification.SpecialOverridableCompile;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("Missing-required-microblocks-for-UNI");
        }
    }

    /**
     * Raised when the setpoint has no zone input or that input is not fed by an accepted zone
     * temperature source.
     */
    public class MissingRequiredInput extends ErrorHolder {
        public MissingRequiredInput() {
            super(ErrorLevel.FATAL);
        }

        @Override
        public ErrorClassification getClassification() {
            return ErrorClassification.SpecialOverridableCompile;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("Missing-required-input");
        }

    }

    /**
     * Keeps the PID definition and the setpoint output name so the message can name both: argument
     * 0 is the PID's translated display name, argument 1 the raw name such as "HT".
     */
    public class MissingPIDLoopConnectionsForUNI extends ErrorHolder {
        public MissingPIDLoopConnectionsForUNI(Definition pidDefinition, String setpointOutput) {
            super(ErrorLevel.FATAL);
            this.pidDefinition = pidDefinition;
            this.setpointOutput = setpointOutput;
        }
        private Definition pidDefinition;
        private String setpointOutput;
        @Override
        public ErrorClassification getClassification() {
            return ErrorClassification.SpecialOverridableCompile;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("All-0-microblocks-must-be-connected-to-setpoints-1-output-UNI", new Object[]{languageInfo.getText(pidDefinition.getDisplayNameResourceKey()), setpointOutput});
        }
    }

    /**
     * Accepts the zone input in three ways: a label source named "zone temp" or "zone_temp"; a
     * single non-multiblock source that is the "zone" output of a multiple-output microblock; or a
     * single source from a single-output microblock whose display name is "zone temp". The label
     * case is tried first and returns at once when it matches.
     */
    private boolean hasValidZoneTempConnection(Microblock setpointMicroblock, Definition[] zoneTempDefinitionsWithMultipleOutputs, Definition[] zoneTempDefinitionsWithSingleOutputs, ControlProgram controlProgram) {
        Receptacle zoneInputReceptacle = getZoneInputReceptacle(setpointMicroblock);
        if(zoneInputReceptacle == null){
            return false;
        }

       Label label = LinkService.findSingleLabelSource(zoneInputReceptacle);

        if(label!=null && isLabelValidZoneTempInput(label)) {
            return true;
        }

        // More or fewer than one source fails; for example a zone input fed by two outputs returns
        // false.
        List<Receptacle> receptacleSourceOfLink = LinkService.findNonMultiblockReceptacleSourceOfLink(zoneInputReceptacle);
        if(receptacleSourceOfLink.size() != 1) {
            return false;
        }
        Receptacle zoneTempReceptacle = receptacleSourceOfLink.get(0);
        Microblock microblock = zoneTempReceptacle.getMicroblock();
        if (Arrays.binarySearch(zoneTempDefinitionsWithMultipleOutputs, microblock.getDefinition(), COMPARATOR) >= 0) {
            if (zoneTempReceptacle.getDefinition().getName().equalsIgnoreCase(ZONE_RECEPTACLE_NAME)) {
                return true;
            } else {
                return false;
            }
        } else if (Arrays.binarySearch(zoneTempDefinitionsWithSingleOutputs, microblock.getDefinition(), COMPARATOR) >= 0) {
            // Only the spaced spelling is accepted here, unlike for labels; a null name from a
            // microblock without a display-name property compares unequal and fails.
            String displayName = getDisplayName(microblock, controlProgram);
            if (ZONE_TEMP_TEXT_WITH_SPACE.equalsIgnoreCase(displayName)) {

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same first-match, case-insensitive search as getReceptacle with the name fixed to "zone";
     * null when the setpoint has no such input.
     */
    private Receptacle getZoneInputReceptacle(Microblock setpointMicroblock) {
        Receptacle zoneReceptacle = null;
        for(Iterator<Receptacle> iterator = setpointMicroblock.getInputReceptacles().iterator(); iterator.hasNext() && zoneReceptacle == null;) {
            zoneReceptacle = iterator.next();
            if(!zoneReceptacle.getDefinition().getName().equalsIgnoreCase(ZONE_RECEPTACLE_NAME)) {
                zoneReceptacle = null;
            }
        }
        return zoneReceptacle;
    }

    private boolean isLabelValidZoneTempInput(Label label) {
        // Comparing ignoring case makes both spellings match in any case, e.g. "Zone_Temp" matches
        // "zone_temp".
        String displayName = label.getDisplayName().toLowerCase();
        return displayName.equalsIgnoreCase(ZONE_TEMP_TEXT_WITH_SPACE) || displayName.equalsIgnoreCase(ZONE_TEMP_TEXT_WITH_UNDERSCORE);
    }

    /**
     * Reads the display name from the default value set only; null when the microblock has no
     * display-name property path.
     */
    private String getDisplayName(Microblock microblock, ControlProgram controlProgram) {
        Path path = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
        if (path == null) {
            return null;
        } else {
            ValueSetIdentifier defaultValueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
            return microblock.getPropertyValue(path, defaultValueSetIdentifier);
        }
    }

    /**
     * Microblocks of these definitions count as the clock the program must contain.
     */
    private Definition[] initializeClockDefinitions(Librarian librarian) {
        List<Definition> tempDefinitionList = new ArrayList<>();
        ZNValidator.addDefinition(tempDefinitionList, "m$bclockx1", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$btloclockx1", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$bmsclockx1", librarian);
        ZNValidator.addDefinition(tempDefinitionList, "m$bschedcs", librarian);
        return ZNValidator.sortAndCreateArray(tempDefinitionList);
    }

    /**
     * Every library microblock whose category is Setpoint qualifies, so this set follows the
     * library's contents rather than fixed codes.
     */
    private Definition[] initializeSetpointDefinitions(Librarian librarian) {
        List<Definition> tempDefinitionList = new ArrayList<>();
        for (MicroblockDefinition microblockDefinition : librarian.getAllMicroblocks()) {
            if (microblockDefinition.getMicroblockDefinitionFlags().getMicroblockCategory() == MicroblockCategory.Setpoint) {
                tempDefinitionList.add(microblockDefinition);
            }
        }
        return ZNValidator.sortAndCreateArray(tempDefinitionList);
    }
}
