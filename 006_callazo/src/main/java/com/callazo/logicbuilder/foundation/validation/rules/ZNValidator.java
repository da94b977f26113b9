/*
 * Enforces ZN limits on a control program: it runs only for ZN-classified equipment. It walks the
 * program's logic tree recursively, counting microblocks, and reports each OCL microblock whose
 * text is not validly signed. Microblocks whose definitions appear in an exclusion array are left
 * out of the count; that array is built once at construction from a librarian and sorted with
 * COMPARATOR, because the membership test binary-searches it with that same comparator. After a
 * walk that is not canceled, a total above 700 adds one fatal error. gatherStatistics reuses the
 * same walk with a never-canceling token and a throwaway error list, and returns only the count.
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
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.OclMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.OclSignature;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ZNValidator implements ValidationRule {

    /**
     * A complete list of status objects which are not counted against the 700.
     */
    private Definition[] uncountedDefinitions;
    /**
     * The check is strictly greater-than, so exactly 700 counted microblocks passes and 701 fails.
     */
    private static final int TOTAL_MICROBLOCK_COUNT_ALLOWED = 700;

    /**
     * Used both to sort uncountedDefinitions and to binary-search it; replacing one without the
     * other would make lookups miss excluded definitions.
     */
    public static final DefinitionComparator COMPARATOR = new DefinitionComparator();

    /**
     * Just a helper class which holds information as were validating
     */
    private class ValidationInfo {
        /**
         * A fresh instance is made per validate or gatherStatistics call and shared by every
         * recursive step, so counts from nested multiblocks add into one total and never carry
         * over between runs.
         */
        int totalMicroblockCount = 0;
    }

    /**
     * The constructor is supplied with a librarian, which is used to get the definitions of the status objects to exclude from the 700.
     * @param librarian
     */
    public ZNValidator(Librarian librarian) {
        // The exclusion array is fixed here; definitions the librarian gains later are not picked
        // up by this instance.
        initializeStatusDefinitions(librarian);
    }

    /**
     * Creates an array of status definitions which are to be not counted against the 700.
     *
     * NOTE: These are hardcoded for the moment...
     * @param librarian
     */
    private void initializeStatusDefinitions(Librarian librarian) {
        List<Definition> tempDefinitionList = new ArrayList<Definition>();

        // Any name the librarian cannot resolve is skipped by addDefinition, so the resulting
        // array may hold fewer than the thirteen names listed.
        addDefinition(tempDefinitionList, "m$statb", librarian);
        addDefinition(tempDefinitionList, "m$stata$ieee", librarian);
        addDefinition(tempDefinitionList, "m$statt", librarian);
        addDefinition(tempDefinitionList, "m$bbvsx1", librarian);
        addDefinition(tempDefinitionList, "m$bavsx1", librarian);
        addDefinition(tempDefinitionList, "m$bmsvsx1", librarian);
        addDefinition(tempDefinitionList, "m$text", librarian);
        addDefinition(tempDefinitionList, "m$prime", librarian);
        addDefinition(tempDefinitionList, "m$ver", librarian);

        addDefinition(tempDefinitionList, "multiblock-analog-input", librarian);
        addDefinition(tempDefinitionList, "multiblock-analog-output", librarian);
        addDefinition(tempDefinitionList, "multiblock-binary-input", librarian);
        addDefinition(tempDefinitionList, "multiblock-binary-output", librarian);

        // Sorting is required before any binary search in isNotCountedMicroblock.
        uncountedDefinitions = sortAndCreateArray(tempDefinitionList);
    }

    static void addDefinition(List<Definition> definitionDestination, String definitionName, Librarian librarian) {
        // A null lookup result is dropped rather than stored, keeping nulls out of the array the
        // comparator later sorts and searches.
        Definition definition = librarian.getDefinition(definitionName);
        if (definition != null)
            definitionDestination.add(definition);
    }

    static Definition[] sortAndCreateArray(List definitions) {
        // Sorts the caller's list in place before copying; toArray fills the exactly-sized array
        // passed in and returns it.
        Collections.sort(definitions, COMPARATOR);
        Definition[] array = new Definition[definitions.size()];
        return (Definition[])definitions.toArray(array);
    }

    /**
     * @see com.callazo.logicbuilder.foundation.validation.ValidationRule#validate(com.callazo.logicbuilder.foundation.validation.ValidationCancellation, com.callazo.logicbuilder.foundation.ControlProgram, com.callazo.green.common.foundation.equipment.EquipmentClassification, com.callazo.logicbuilder.foundation.ErrorList)
     */
    public void validate(
        ValidationCancellation validationCancellation,
        ControlProgram controlProgram,
        EquipmentClassification equipmentClassification,
        ErrorList mistakeDestinationList)
    {
        // Passing false means a program that overrides ZN rules is not checked through this entry
        // point.
        validate(validationCancellation, controlProgram, equipmentClassification, mistakeDestinationList, false);
    }

    public void validate(
        ValidationCancellation validationCancellation,
        ControlProgram controlProgram,
        EquipmentClassification equipmentClassification,
        ErrorList mistakeDestinationList,
        boolean forceValidationWhenOverridden)
    {
        // Identity comparison with the ZN constant; any other classification returns without
        // touching the error list.
        if (equipmentClassification != EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN) {
            // this rule does not apply
            return;
        }

        // The force flag lets a caller check a program even when its ZN rules are overridden.
        if (controlProgram.areZNRulesOverriden() && !forceValidationWhenOverridden)
            return;

        // collect the information
        ValidationInfo validationInfo = new ValidationInfo();

        // The heritage stack starts at the root logic block and is kept in step with the
        // recursion, so each reported error records the multiblock path to its microblock.
        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        populateValidationInfo(validationCancellation, validationInfo, controlProgram.getLogicBlock(), heritage, mistakeDestinationList, controlProgram);

        // On cancellation the partial count is not judged, but unsigned-OCL errors already added
        // stay in the list.
        if (validationCancellation.hasValidationBeenCanceled())
            return;

        // Example: 705 counted microblocks gives an error built with maximum 700 and exceeded-by
        // 5.
        if (validationInfo.totalMicroblockCount > TOTAL_MICROBLOCK_COUNT_ALLOWED)
            mistakeDestinationList.add(new TooManyMicroblocksForZN(TOTAL_MICROBLOCK_COUNT_ALLOWED, validationInfo.totalMicroblockCount));
    }

    /**
     * A recursive method which traverses the logic tree and gathers the information about the control program.
     * @param validationCancellation
     * @param validationInfo
     * @param logicBlock
     * @param heritage
     * @param mistakeDestinationList
     */
    private void populateValidationInfo(
        ValidationCancellation validationCancellation,
        ValidationInfo validationInfo,
        LogicBlock logicBlock,
        MultiblockHeritageStack heritage,
        ErrorList mistakeDestinationList,
        ControlProgram controlProgram)
    {
        Iterator<Microblock> microblocks = logicBlock.getLogicList().getMicroblocks().iterator();
        // Cancellation is checked before each microblock, so a cancel stops counting at this level
        // mid-list.
        while (microblocks.hasNext() && !validationCancellation.hasValidationBeenCanceled()) {
            Microblock microblock = microblocks.next();
            Definition definition = microblock.getDefinition();

            // The definition-name test guards the cast inside isSignedOCL. An OCL microblock is
            // still counted below whether or not its signature is valid.
            if (definition.getDefinitionName().equals("m$ocl"))
                if (!isSignedOCL(microblock))
                    mistakeDestinationList.add(new UnsignedOCL(microblock, heritage));

            // Binary search returns a non-negative index only when COMPARATOR finds an equal entry
            // in the sorted exclusion array.
            if (!isNotCountedMicroblock(definition))
                validationInfo.totalMicroblockCount++;
        }

        Iterator<Multiblock> multiblocks = logicBlock.getLogicList().getMultiblocks().iterator();
        while (multiblocks.hasNext()) {
            Multiblock multiblock = multiblocks.next();

            // Skipping here drops the entire subtree: neither its microblocks nor any nested
            // multiblocks are counted or checked for OCL signatures.
            if (multiblock.znRulesAreOverridden())
                continue;

            // Step in before recursing and step out right after, so each sibling multiblock sees
            // the same parent path.
            heritage.stepIntoMultiblock(multiblock);
            populateValidationInfo(validationCancellation, validationInfo, multiblock.getLogicBlock(), heritage, mistakeDestinationList, controlProgram);
            heritage.stepOutOfMultiblock();

        }
    }

    /**
     * Returns true if the definition is a status microblock and should not be counted against the 700 count.
     * @param definition
     */
    private boolean isNotCountedMicroblock(Definition definition) {
        //todo: Maybe we should put the control definition id in the definition?
        return Arrays.binarySearch(uncountedDefinitions, definition, COMPARATOR) >= 0;
    }

    /**
     * Gets the ocl text, determines if it is signed, and returns true if it is properly signed.
     * @param microblock is an instance of OclMicroblockInstance
     * @return true if properly signed
     */
    private boolean isSignedOCL(Microblock microblock) {
        // The cast relies on the caller having matched the OCL definition name.
        OclMicroblockInstance oclMicroblock = (OclMicroblockInstance)microblock;
        // Only the OCL text in the instance's default value set is examined.
        String oclText = oclMicroblock.getPropertyValue(OclMicroblockInstance.OCL_TEXT_PATH, oclMicroblock.getDefaultValueSetIdentifier());
        return OclSignature.isValidlySignedOCL(oclText);
    }

    /**
     * An error displaying that the microblock is not allowed in a ZN control program.
     */
    public class NotAValidMicroblockForZN extends ErrorHolder {

        public NotAValidMicroblockForZN(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack) {
            // Fatal level, but classified as special overridable compile, as are the other two
            // errors defined here.
            super(ErrorLevel.FATAL);
            addSource(microblock, multiblockHeritageStack);
        }

        public ErrorClassification getClassification() {
            return ErrorClassification.SpecialOverridableCompile;
        }

        public String getMessage(LanguageInfo languageInfo) {
            Highlightable firstSource = getFirstSource();
            // The cast holds because the constructor registered a Microblock as the source; the
            // display name is localized before insertion into the message.
            String microblockName = languageInfo.getText(((Microblock)firstSource).getDisplayNameKey());
            return languageInfo.getText("Microblock-0-is-not-allowed", new Object[] {microblockName});
        }
    }

    /**
     * Inherits the generic not-allowed message, so an unsigned OCL block is reported as a
     * microblock not allowed in ZN.
     */
    public class UnsignedOCL extends NotAValidMicroblockForZN {

        public UnsignedOCL(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack) {
            super(microblock, multiblockHeritageStack);
        }
    }

    public class TooManyMicroblocksForZN extends ErrorHolder {

        private Integer maximumAllowed;

        public TooManyMicroblocksForZN(int maximumAllowed, int currentCount) {
            super(ErrorLevel.FATAL);
            // Values are boxed so they can be passed directly as message arguments; exceededBy is
            // current minus maximum, e.g. 710 and 700 give 10.
            this.maximumAllowed = new Integer(maximumAllowed);
            this.exceededBy = new Integer(currentCount - maximumAllowed);
        }

        private Integer exceededBy;

        public ErrorClassification getClassification() {
            return ErrorClassification.SpecialOverridableCompile;
        }

        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("Too-Many-Microblocks-for-ZN", new Object[] {this.maximumAllowed, this.exceededBy});
        }
    }

    public class TooManyMicroblocksOfACertainType extends ErrorHolder {

        private String errorMessageKey;
        List<Microblock> microblocks;
        private int maximumCount;

        /**
         * Every microblock in the list becomes a highlightable source, all sharing the single
         * heritage stack passed in.
         */
        public TooManyMicroblocksOfACertainType(String errorMessageKey, int maximumCount, List<Microblock> microblocks, MultiblockHeritageStack multiblockHeritageStack) {
            super(ErrorLevel.FATAL);
            this.errorMessageKey = errorMessageKey;
            this.maximumCount = maximumCount;

            Iterator<Microblock> iterator = microblocks.iterator();
            while (iterator.hasNext()) {
                Microblock microblock = iterator.next();
                addSource(microblock, multiblockHeritageStack);
            }
        }

        public ErrorClassification getClassification() {
            return ErrorClassification.SpecialOverridableCompile;
        }

        public String getMessage(LanguageInfo languageInfo) {
            // Only the maximum is passed to the message; the offending microblocks are conveyed
            // through the error's sources.
            return languageInfo.getText(this.errorMessageKey, new Object[] {Integer.valueOf(maximumCount)});
        }
    }

    /**
     * Class which holds statistics information about a control program..
     */
    public class StatisicsInfo {
        /**
         * Holds the same total that validate compares against the limit, including the exclusions
         * and skipped overridden multiblocks.
         */
        public int totalMicroblockCount = 0;

        public StatisicsInfo(int totalMicroblockCount) {
            this.totalMicroblockCount = totalMicroblockCount;
        }
    }

    /**
     * Returns ZN statisics information for a control program.
     * @return StatisticsInfo for this control program.
     */
    public StatisicsInfo gatherStatistics(ControlProgram controlProgram) {
        // collect the information
        ValidationInfo validationInfo = new ValidationInfo();

        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        // A token that never cancels makes the walk always run to completion; the new ErrorList
        // collects unsigned-OCL errors that are then discarded.
        populateValidationInfo(new ValidationCancellation() {
            public boolean hasValidationBeenCanceled() {
                return false;
            }},
                validationInfo,
                controlProgram.getLogicBlock(),
                heritage,
                new ErrorList(), controlProgram);

        // Unlike validate, this runs regardless of equipment classification or the program-level
        // ZN override flag.
        return new StatisicsInfo(validationInfo.totalMicroblockCount);
    }

}
