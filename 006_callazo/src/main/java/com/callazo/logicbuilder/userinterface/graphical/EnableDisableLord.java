/*
 * Keeps the enabled state of the editor's actions and undo/redo buttons in step with the active
 * control program. Each Rule is a shared boolean flag. initializeRules binds actions, fetched from
 * the application's action lord, to arrays of Rules. evaluate enables each binding only when every
 * one of its Rules is true. The observer callbacks (activation, modification, selection,
 * undo/redo, reorder, validation, lock and equipment classification) each update the flags they
 * affect and then call evaluate. initialize must run first: it stores the application, registers
 * with the lock, reorder, validation and undo services, builds the bindings and evaluates once.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.interfaces.ControlProgramObserver;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.SelectionObserver;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.ReorderFigureService;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddNewMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddSelectionToFavoritesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.BundleResourcesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CloseControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CloseControlProgramAlternateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ControlProgramInfoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CopyAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DeleteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DisplayErrorsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditCommonMicroblockPropertiesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditPermissionsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditPropertyPageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditShapeAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindLabelUsagesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindReplaceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GoToSourceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForMicroblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HighlightConnectionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.InsertImageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MapThirdPartyProtocolsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PrintAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.RedoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SelectAllAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ShowInEditOrderAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SimulateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepInsideMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepOutsideOfMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleGridAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleLogicPageSupressionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleMagnetismAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleMetricAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleUseUnitaryNamingAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UndoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockMultiblockAction;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance implements every observer interface, so each callback writes into the same set of
 * Rule fields, and the last evaluate call after any event decides the enabled state of all
 * bindings.
 */
public class EnableDisableLord
        implements ControlProgramObserver, ActiveControlProgramObserver, SelectionObserver, UndoService.UndoRedoObserver, ReorderFigureService.ReorderObserver, ValidationResultsObserver, LockedControlProgramService.LockedStateObserver, CompileTypeService.CompileTypeObserver {

    /**
     * Flags that describe the active control program as a whole. Each Rule object is placed by
     * identity into many rule arrays, so setting its value once affects every binding that lists
     * it.
     */
    private Rule controlProgramOpen = new Rule();
    private Rule controlProgramModified = new Rule();
    private Rule controlProgramNotEmpty = new Rule();
    private Rule controlProgramFatalErrorFree = new Rule();
    private Rule isControlProgramNotLocked = new Rule();
    /**
     * Kept as the inverse of isControlProgramNotLocked, because a binding can only AND its rules
     * and has no way to negate one; UnlockControlProgramAction needs the locked form.
     */
    private Rule isControlProgramLocked = new Rule();
    private Rule isNonCarrierEquipmentClassification = new Rule();
    /**
     * Taken from the program's marker on activation; it is left true when no program is active,
     * but every binding that uses it also requires controlProgramOpen, so nothing is enabled by it
     * alone.
     */
    private Rule canSuppressLogicPage = new Rule();

    /**
     * Flags that depend on undo history, the current selection and the multiblock nesting of the
     * current view; most are refreshed by checkSelection.
     */
    private Rule undosAreAvailable = new Rule();
    private Rule redosAreAvailable = new Rule();
    private Rule thereAreThingsSelected = new Rule();
    private Rule hasUnrestrictedMicroblockSelected = new Rule();
    private Rule isControlProgramOwner = new Rule();
    private Rule atLeastOneMicroblockSelected = new Rule();
    private Rule onlyOneMicroblockSelected = new Rule();
    private Rule hasMultipleMicroblocksSelected = new Rule();
    private Rule atLeastOneWireSelected = new Rule();
    private Rule atLeastOneLabelSelected = new Rule();
    private Rule isLabelOrWireFocused = new Rule();
    private Rule isFigureFocused = new Rule();
    private Rule noBackFigureSelected = new Rule();
    private Rule noFrontFigureSelected = new Rule();
    private Rule shapeEditableObjectFocused = new Rule();
    private Rule isInsideMultiBlock = new Rule();
    private Rule isNOTInsideMultiBlock = new Rule();
    private Rule multiblockIsSelected = new Rule();
    private Rule hasProtocolMappableMicroblocks = new Rule();

    /**
     * Bindings in the order initializeRules adds them; evaluate walks them in this order, so if
     * one action ever appeared in two bindings, the later one would decide its final state.
     */
    private List<RuleableThing> enableableList = new ArrayList<RuleableThing>();

    private Application application;
    /**
     * Null whenever activation reports no program; the lock, undo and reorder callbacks check for
     * this before reading it.
     */
    private ControlProgram currentControlProgram; // the current active control program
    /**
     * Holds the errors of one program at a time, so activation only uses its errors when its
     * current program is the one being activated.
     */
    private ErrorContainer errorContainer;


    /**
     * A mutable box rather than a plain boolean so that rule arrays built once in initializeRules
     * see later assignments to value; every Rule starts false.
     */
    private class Rule {
        public boolean value;
    }

    // something that can be enabled or disabled according to a set of rules
    private interface RuleableThing {
        /*
        enable the Enableable only if all the Rules report true,
        if they dont all report true, disable the Enableable
         */
        public void enableAppropriately();
    }

    // represents one button, swing or cj action
    private class SingleEnableableAndRules implements RuleableThing {
        private Enableable enableable;
        private Rule[] rules;

        public SingleEnableableAndRules(Enableable enableable, Rule[] rules) {
            this.enableable = enableable;
            this.rules = rules;
        }

        /**
         * Stops at the first false rule. For example, SaveControlProgramAction with open = true
         * and modified = false is disabled, and it becomes enabled once
         * controlProgramModifiedFlagChanged sets modified to true. An empty rules array would
         * leave the action enabled.
         */
        public void enableAppropriately() {
            boolean enabled = true;

            for (Rule rule : rules) {
                if (!rule.value) {
                    enabled = false;
                    break;
                }
            }
            enableable.setEnabled(enabled);
        }
    }

    // represents several buttons, swing or cj actions sharing the same rules
    private class MultipleEnableableAndRules implements RuleableThing {
        private Enableable[] enableables;
        private Rule[] rules;

        public MultipleEnableableAndRules(Enableable[] enableables, Rule[] rules) {
            this.enableables = enableables;
            this.rules = rules;
        }

        /**
         * Works out one enabled value from the shared rules and applies it to every enableable in
         * the group, so grouped items, such as the undo action and the undo button, can never
         * disagree.
         */
        public void enableAppropriately() {
            boolean enabled = true;

            for (Rule rule : rules) {
                if (!rule.value) {
                    enabled = false;
                    break;
                }
            }

            for (Enableable enableable : enableables) {
                enableable.setEnabled(enabled);
            }
        }
    }

    /**
     * Order matters: application and errorContainer are set before any callback can arrive, and
     * initializeRules needs application to look up actions and buttons. Every rule array has at
     * least one entry and all Rules start false, so the first evaluate disables every binding
     * until a program is activated.
     */
    public void initialize(Application application) {
        this.application = application;
        errorContainer = application.getErrorContainer();
        // The lock observer is registered on an instance got from the service director, while the
        // reorder and undo observers are registered through static methods on their services.
        LockedControlProgramService lockedControlProgramService = application.getFoundation().getServiceDirector().getService(LockedControlProgramService.class);
        lockedControlProgramService.addLockedStateObserver(this, true);
        ReorderFigureService.addReorderObserver(this, true);
        application.getBackgroundValidationEditor().addValidationObserver(this, true);
        UndoService.addUndoRedoObserver(this, true);
        // Needs every listed action class to be registered with the action lord already, because
        // getEnableableAction casts whatever it returns.
        initializeRules();
        evaluate();
    }

    /*************** initialization ****************************/
    private void initializeRules() {
        // Added first, so the close, info, find/replace, select-all and property-page actions are
        // the first entries evaluate visits.
        initializeThingsThatRequireOnlyAControlProgramToBeOpen();

        //---------------- save -------------------
        // SaveControlProgramAction
        add(SaveControlProgramAction.class, new Rule[]{controlProgramOpen, controlProgramModified});

        //---------------- clipboard -------------------
        // ImportSymbolAction
        add(ImportSymbolAction.class, new Rule[]{controlProgramOpen, isControlProgramNotLocked});

        // ExportSymbolAction
        add(ExportSymbolAction.class, new Rule[]{controlProgramOpen, isControlProgramOwner});

        // CutAction
        add(CutAction.class, new Rule[]{thereAreThingsSelected, isControlProgramNotLocked, hasUnrestrictedMicroblockSelected});

        // CopyAction
        add(CopyAction.class, new Rule[]{thereAreThingsSelected, hasUnrestrictedMicroblockSelected});

        // PasteAction
        add(PasteAction.class, new Rule[]{controlProgramOpen, isControlProgramNotLocked});

        // DeleteAction
        add(DeleteAction.class, new Rule[]{thereAreThingsSelected, isControlProgramNotLocked});

        //---------------- simulate -------------------
        // SimulateAction
        add(SimulateAction.class, new Rule[]{controlProgramOpen, controlProgramNotEmpty, controlProgramFatalErrorFree});
        // Unlike the menu SimulateAction, the toolbar variant does not require
        // controlProgramFatalErrorFree, so it stays enabled while validation reports fatal errors.
        add(SimulateAction.SimulateOnToolbarAction.class, new Rule[]{controlProgramOpen, controlProgramNotEmpty});

        // PrintAction
        add(PrintAction.class, new Rule[]{controlProgramOpen, controlProgramNotEmpty});

        //---------------- properties -------
        // GraphicPropertiesForControlProgramAction
        add(GraphicPropertiesForControlProgramAction.class, new Rule[]{controlProgramOpen});

        // AddNewMultiblockAction
        add(AddNewMultiblockAction.class, new Rule[]{controlProgramOpen, isControlProgramNotLocked, isNonCarrierEquipmentClassification});

        // EditCommonMicroblockPropertiesAction
        add(EditCommonMicroblockPropertiesAction.class, new Rule[]{controlProgramOpen, controlProgramNotEmpty, isControlProgramNotLocked});

        // MapThirdPartyProtocolsAction
        add(MapThirdPartyProtocolsAction.class, new Rule[]{controlProgramOpen, controlProgramNotEmpty, isControlProgramNotLocked, hasProtocolMappableMicroblocks});

          //------------undo/redo -------------------
          initializeUndoRedo();

        //------------ Logic pages, stuff within a page -------------------
        // MoveForward
        add(MoveForwardAction.class, new Rule[]{isFigureFocused, noFrontFigureSelected, isControlProgramNotLocked});

        // MoveToFront
        add(MoveToFrontAction.class, new Rule[]{isFigureFocused, noFrontFigureSelected, isControlProgramNotLocked});

        // MoveBackward
        add(MoveBackwardAction.class, new Rule[]{isFigureFocused, noBackFigureSelected, isControlProgramNotLocked});

        // MoveToBack
        add(MoveToBackAction.class, new Rule[]{isFigureFocused, noBackFigureSelected, isControlProgramNotLocked});

        // StepInsideMultiblockAction
        add(StepInsideMultiblockAction.class, new Rule[]{multiblockIsSelected, controlProgramOpen, isNonCarrierEquipmentClassification});

        // StepOutsideOfMultiblockAction
        add(StepOutsideOfMultiblockAction.class, new Rule[]{isInsideMultiBlock, controlProgramOpen, isNonCarrierEquipmentClassification});

        // UnlockMultiblockAction
        add(UnlockMultiblockAction.class, new Rule[]{multiblockIsSelected, controlProgramOpen, isNonCarrierEquipmentClassification});

        // AddSelectionToFavoritesAction Action
        add(AddSelectionToFavoritesAction.class, new Rule[]{thereAreThingsSelected, hasUnrestrictedMicroblockSelected});

        // Microblock properties
        add(GraphicPropertiesForMicroblockAction.class, new Rule[]{atLeastOneMicroblockSelected, isNOTInsideMultiBlock});

        // FindLabelUsagesAction Action
        add(FindLabelUsagesAction.class, new Rule[]{atLeastOneLabelSelected, isLabelOrWireFocused});

        // GoToSourceAction Action
        add(GoToSourceAction.class, new Rule[]{isLabelOrWireFocused});

        // HighlightConnectionAction Action
        add(HighlightConnectionAction.class, new Rule[]{isLabelOrWireFocused});

        // ShowInEditOrderAction Action
        add(ShowInEditOrderAction.class, new Rule[]{onlyOneMicroblockSelected, isNOTInsideMultiBlock});

        //-----------carrier modifications -------------------
        // ToggleSuppressionOfLogicPage

        add(ToggleLogicPageSupressionAction.class, new Rule[]{controlProgramOpen, canSuppressLogicPage, isNonCarrierEquipmentClassification});

        // ToggleUseUnitaryNamingAction
        add(ToggleUseUnitaryNamingAction.class, new Rule[]{controlProgramOpen, isNonCarrierEquipmentClassification});

        // --------------check boxes --------------------
        // ToggleGrid Action
        add(ToggleGridAction.class, new Rule[]{controlProgramOpen});

        // ToggleMagnetism Action
        add(ToggleMagnetismAction.class, new Rule[]{controlProgramOpen, isControlProgramNotLocked});

        // unlock Action
        add(UnlockControlProgramAction.class, new Rule[]{controlProgramOpen, isControlProgramLocked});

        // Display Errors Action
        add(DisplayErrorsAction.class, new Rule[]{controlProgramOpen});

        // EditShapeAction
        add(EditShapeAction.class, new Rule[]{shapeEditableObjectFocused, isControlProgramNotLocked});

        // Toggle metric Action
        add(ToggleMetricAction.class, new Rule[]{controlProgramOpen, isControlProgramNotLocked});

        // export resources action
        add(BundleResourcesAction.class, new Rule[]{controlProgramOpen, isControlProgramNotLocked, isNonCarrierEquipmentClassification});

        // insert image action
        add(InsertImageAction.class, new Rule[]{controlProgramOpen, isControlProgramNotLocked});

        // permissions action
        add(EditPermissionsAction.class, new Rule[]{controlProgramOpen, isControlProgramNotLocked});
    }

    /**
     * Groups six actions under one binding with the single rule controlProgramOpen, so they switch
     * on and off together.
     */
    private void initializeThingsThatRequireOnlyAControlProgramToBeOpen() {
        Enableable closeAction = getEnableableAction(CloseControlProgramAction.class);
        Enableable closeAlternateAction = getEnableableAction(CloseControlProgramAlternateAction.class);
        Enableable controlProgramInfoAction = getEnableableAction(ControlProgramInfoAction.class);
        Enableable findReplaceAction = getEnableableAction(FindReplaceAction.class);
        Enableable selectAllAction = getEnableableAction(SelectAllAction.class);
        Enableable editPropertyAction = getEnableableAction(EditPropertyPageAction.class);
        Enableable[] controlProgramOpenOnlyEnables = {closeAction, closeAlternateAction, controlProgramInfoAction, findReplaceAction, selectAllAction, editPropertyAction};
        enableableList.add(new MultipleEnableableAndRules(controlProgramOpenOnlyEnables, new Rule[]{controlProgramOpen}));

    }

    /**
     * Each binding pairs the menu action with the application's toolbar button. A locked program
     * disables both even when undo or redo history exists.
     */
    private void initializeUndoRedo() {
        // undo
        final Rule[] rules = {undosAreAvailable, isControlProgramNotLocked};
        final Enableable undoAction = getEnableableAction(UndoAction.class);
        enableableList.add(new MultipleEnableableAndRules(new Enableable[]{undoAction, application.getUndoButton()}, rules));

        // redo
        final Rule[] rules2 = {redosAreAvailable, isControlProgramNotLocked};
        final Enableable redoAction = getEnableableAction(RedoAction.class);
        enableableList.add(new MultipleEnableableAndRules(new Enableable[]{redoAction, application.getRedoButton()}, rules2));

    }

    /**
     * The class is used only as a lookup key into the action lord; the action found must implement
     * Enableable, or the cast in getEnableableAction throws ClassCastException.
     */
    private void add(Class actionClass, Rule[] rules) {
        Enableable enableable = getEnableableAction(actionClass);
        add(enableable, rules);
    }

    private void add(Enableable enableable, Rule[] rules) {
        enableableList.add(new SingleEnableableAndRules(enableable, rules));
    }

    /**
     * Casts without checking, so an action class the action lord returns something non-Enableable
     * for fails here during initialization.
     */
    private Enableable getEnableableAction(Class actionClass) {
        return (Enableable) application.getActionLord().getAction(actionClass);
    }

    //------------------ control program activated / deactivated --------------

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        // With no program, every flag is forced to a state that leaves each binding disabled.
        // isControlProgramLocked and canSuppressLogicPage are set true, but their bindings also
        // need controlProgramOpen, which is false here.
        if (controlProgramViewInfo == null || controlProgramViewInfo.getControlProgram() == null) {
            currentControlProgram = null;
            controlProgramModified.value = false;
            controlProgramNotEmpty.value = false;
            controlProgramFatalErrorFree.value = false;
            controlProgramOpen.value = false;
            isControlProgramNotLocked.value = false;
            isControlProgramLocked.value = true;
            isControlProgramOwner.value = false;
            isNonCarrierEquipmentClassification.value = false;
            undosAreAvailable.value = false;
            redosAreAvailable.value = false;
            thereAreThingsSelected.value = false;
            hasUnrestrictedMicroblockSelected.value = false;
            onlyOneMicroblockSelected.value = false;
            atLeastOneMicroblockSelected.value = false;
            hasMultipleMicroblocksSelected.value = false;
            atLeastOneWireSelected.value = false;
            shapeEditableObjectFocused.value = false;
            atLeastOneLabelSelected.value = false;
            isFigureFocused.value = false;
            isLabelOrWireFocused.value = false;
            isFigureFocused.value = false;
            noBackFigureSelected.value = false;
            noFrontFigureSelected.value = false;
            controlProgramFatalErrorFree.value = false;
            canSuppressLogicPage.value = true;
            isInsideMultiBlock.value = false;
            multiblockIsSelected.value = false;
            isNOTInsideMultiBlock.value = false;
            hasProtocolMappableMicroblocks.value = false;
        } else {
            // currentControlProgram must be assigned before isControlProgramOwner and
            // checkSelection run, because both read it, the latter through the restriction and
            // multiblock ownership checks.
            currentControlProgram = controlProgramViewInfo.getControlProgram();
            controlProgramOpen.value = true;
            controlProgramModified.value = currentControlProgram.isModified();
            // Emptiness is measured on the program's top-level logic block; selectionChanged later
            // overwrites this flag with the size of whichever list it is given.
            controlProgramNotEmpty.value = currentControlProgram.getLogicBlock().getLogicList().size() > 0;
            isControlProgramLocked.value = currentControlProgram.isLockedFromUser();
            isControlProgramNotLocked.value = !currentControlProgram.isLockedFromUser();
            isControlProgramOwner.value = isControlProgramOwner();

            // The view's current logic block can be one nested inside a multiblock, so the
            // selection flags describe what the user is looking at rather than the top level.
            LogicBlock currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();
            undosAreAvailable.value = currentControlProgram.getUndoLord().hasUndos();
            redosAreAvailable.value = currentControlProgram.getUndoLord().hasRedos();

            checkSelection(currentLogicBlock.getLogicList(), currentLogicBlock.getSelectionLord());

            // If the error container holds another program's errors, they are ignored and
            // checkErrors(null) marks this program free of fatal errors until validation reports
            // on it.
            if (errorContainer.getCurrentControlProgram() == currentControlProgram) {
                checkErrors(errorContainer.getErrors());
            } else {
                checkErrors(null);
            }

            // Carrier-channel classifications disable the multiblock, page-suppression,
            // unitary-naming and resource-bundling actions unless CJProduct reports an internal
            // application engineer.
            isNonCarrierEquipmentClassification.value = !currentControlProgram.getEquipmentClassification().isFromCarrierChannel() || CJProduct.isInternalApplicationEngineer();
            // Being able to step out is taken to mean the view is inside a multiblock; the inverse
            // flag gates microblock graphic properties and show-in-edit-order.
            isInsideMultiBlock.value = controlProgramViewInfo.canStepOut();
            isNOTInsideMultiBlock.value = !isInsideMultiBlock.value;
            canSuppressLogicPage.value = currentControlProgram.getMarker().canModify();
            hasProtocolMappableMicroblocks.value = true; // may have third party protocols mappable microblocks
        }
        // Runs once after all flags are set, so the actions never show a half-updated combination.
        evaluate();
    }

    /**
     * Reads currentControlProgram without a null check, so callers must only reach it while a
     * program is active.
     */
    private boolean isControlProgramOwner() {
        Marker marker = currentControlProgram.getMarker();
        return Manager.isOwner(marker);
    }

    /**
     * No Rule depends on the set of available programs.
     */
    public void availableControlProgramsChanged() {
    }


    /**
     * Null or empty lists count as fatal-free; otherwise only the highest level matters. For
     * example, a list whose worst entry is a warning gives true, and one containing a FATAL entry
     * gives false, which disables SimulateAction.
     */
    private void checkErrors(ErrorList errorList) {
        if (errorList == null || errorList.isEmpty()) {
            controlProgramFatalErrorFree.value = true;
        } else {
            controlProgramFatalErrorFree.value = errorList.getHighestErrorLevel() != ErrorLevel.FATAL;
        }
    }


    public void controlProgramOpened(ControlProgram controlProgram) {
    }

    /**
     * Changes no Rule, so the flags keep their values until another callback, such as an
     * activation with no program, updates them.
     */
    public void controlProgramClosed(ControlProgram controlProgram) {
    }


    public void controlProgramSaved(ControlProgram controlProgram) {
    }

    /**
     * Events for programs other than the active one are ignored. Undo and redo availability are
     * re-read together with the modified flag, so Save, Undo and Redo update in one evaluate.
     */
    public void controlProgramModifiedFlagChanged(ControlProgram controlProgram) {
        if (currentControlProgram != controlProgram) {
            return;
        }

        controlProgramModified.value = controlProgram.isModified();
        undosAreAvailable.value = controlProgram.getUndoLord().hasUndos();
        redosAreAvailable.value = controlProgram.getUndoLord().hasRedos();
        hasProtocolMappableMicroblocks.value = true;
        evaluate();
    }


    //------------------ selection --------------

    public void selectionChanged(LogicList logicList, SelectionLord selectionLord, Object changedBy, DirtyRegion dirtyRegion) {

        // Does not check which program the list belongs to; it trusts that selection events come
        // from the view being shown.
        checkSelection(logicList, selectionLord);
        controlProgramNotEmpty.value = logicList.size() > 0;

        evaluate();

    }

    /**
     * Derives every selection-based flag from the selection lord's counts and focused object, then
     * compares the selected figures with the list's figure order for the front/back flags.
     */
    private void checkSelection(LogicList logicList, SelectionLord selectionLord) {
        int numberOfMicroblocks = selectionLord.getMicroblocks().size();
        atLeastOneMicroblockSelected.value = numberOfMicroblocks > 0;
        hasMultipleMicroblocksSelected.value = numberOfMicroblocks > 1;
        onlyOneMicroblockSelected.value = numberOfMicroblocks == 1;

        int numberOfWires = selectionLord.getWires().size();
        int numberOfLabels = selectionLord.getLabels().size();

        atLeastOneWireSelected.value = numberOfWires > 0;
        atLeastOneLabelSelected.value = numberOfLabels > 0;
        isLabelOrWireFocused.value = atLeastOneWireSelected.value || atLeastOneLabelSelected.value;

        // Depends on currentControlProgram through the ownership check on secure multiblocks.
        multiblockIsSelected.value = shouldAllowStepIntoMultiblock(selectionLord);
        // Only a selection of exactly one item counts as label or wire focus. For example, one
        // wire gives true, but one wire plus one label has size 2 and gives false, which disables
        // GoToSource, HighlightConnection and FindLabelUsages.
        if (selectionLord.size() == 1) {
            isLabelOrWireFocused.value = atLeastOneWireSelected.value || atLeastOneLabelSelected.value;
        } else {
            isLabelOrWireFocused.value = false;
        }

        // allow editing of an object if its a wire or figure (not an image figure)
        int totalSelectionSize = selectionLord.size();

        // With nothing selected there is no focused object to test, so both focus flags are
        // cleared.
        if (totalSelectionSize == 0) {
            shapeEditableObjectFocused.value = false;
            isFigureFocused.value = false;
        } else {
            Selectable focusedObject = selectionLord.getFocusedObject();
            boolean isWireFocused = (focusedObject instanceof Wire);
            boolean isFigureFocused = (focusedObject instanceof Figure);
            boolean isImageSelected = (focusedObject instanceof ImageFigure);
            // A single selected wire qualifies, as does a single figure that is not an
            // ImageFigure; any selection of two or more items never qualifies for EditShapeAction.
            shapeEditableObjectFocused.value = totalSelectionSize == 1 && (isWireFocused || (isFigureFocused && !isImageSelected));
            // The local variable of the same name shadows the field here, so the field must be
            // written through this.
            this.isFigureFocused.value = isFigureFocused;

        }

        // Also feeds the restriction check, which needs both counts to detect selected items that
        // are not microblocks.
        thereAreThingsSelected.value = totalSelectionSize > 0;
        hasUnrestrictedMicroblocksSelected(selectionLord, numberOfMicroblocks, totalSelectionSize);

        // The double cast through Object lets the figure list be treated as a ReorderableList; at
        // run time it must actually be one, or a ClassCastException follows.
        ReorderableList logicFigures = (ReorderableList) (Object) logicList.getFigures();
        List selectionFigures = selectionLord.getFigures();

        // front/back actions are enabled only if some selected figure is not already at the front/back
        noFrontFigureSelected.value = !logicFigures.allElementsInBack(selectionFigures);
        // MoveForward and MoveToFront use noFrontFigureSelected, and MoveBackward and MoveToBack
        // use noBackFigureSelected, each together with isFigureFocused.
        noBackFigureSelected.value = !logicFigures.allElementsInFront(selectionFigures);


    }

    /**
     * The flag is true if any selected microblock is unrestricted in the current program, or if
     * anything other than a microblock is selected. For example, two restricted microblocks plus
     * one wire gives total 3 > 2, so true; two restricted microblocks alone give false, which
     * disables Cut, Copy and AddSelectionToFavorites. An empty selection gives false.
     */
    private void hasUnrestrictedMicroblocksSelected(SelectionLord selectionLord, int numberOfMicroblocks, int totalSelectionSize) {
        hasUnrestrictedMicroblockSelected.value = false;
        for (Microblock microblock : selectionLord.getMicroblocks()) {
            if (!currentControlProgram.isMicroblockRestricted(microblock)) {
                hasUnrestrictedMicroblockSelected.value = true;
                break;
            }
        }

        // any selected non microblock also counts as unrestricted.
        hasUnrestrictedMicroblockSelected.value |= totalSelectionSize > numberOfMicroblocks;
    }


    /**
     * Only a focused Multiblock can be stepped into or unlocked. A secure one also needs the user
     * to own the program, and the definition's minimum version must not exceed 6.1F: for example,
     * 6.0F is allowed and 7.0F is refused. The definition must be a MultiblockDefinition for the
     * cast to succeed.
     */
    private boolean shouldAllowStepIntoMultiblock(SelectionLord selectionLord) {
        Selectable focusedObject = selectionLord.getFocusedObject();
        if (focusedObject instanceof Multiblock) {
            Multiblock multiblock = (Multiblock) focusedObject;

            if (multiblock.isSecure()) {
                // test ownership
                if (!isControlProgramOwner())
                    return false;
            }

            float minVersion = ((MultiblockDefinition) multiblock.getMicroblockDefinition()).getMinimumVersion();
            return minVersion <= 6.1F;
        }

        return false;
    }


    /**
     * Compares UndoLord by identity, so changes to another program's history, or any change while
     * no program is active, leave the flags untouched.
     */
    public void undoOrRedoStateChanged(UndoLord undoLord) {
        if (currentControlProgram == null || currentControlProgram.getUndoLord() != undoLord) {
            return;
        }

        undosAreAvailable.value = undoLord.hasUndos();
        redosAreAvailable.value = undoLord.hasRedos();
        evaluate();
    }

    /**
     * With no program both flags are cleared. Otherwise they are recomputed against the top-level
     * logic block, the same way checkSelection does against the list it is given.
     */
    public void reorderOccurred() {
        if (currentControlProgram == null) {
            noFrontFigureSelected.value = false;
            noBackFigureSelected.value = false;
        } else {
            LogicList logicList = currentControlProgram.getLogicBlock().getLogicList();
            LogicList selectionLord = currentControlProgram.getLogicBlock().getSelectionLord();
            ReorderableList logicFigures = (ReorderableList) (Object) logicList.getFigures();
            List selectionFigures = selectionLord.getFigures();
            noFrontFigureSelected.value = !logicFigures.allElementsInBack(selectionFigures);
            noBackFigureSelected.value = !logicFigures.allElementsInFront(selectionFigures);
        }

        evaluate();
    }

    //--------------- Run through the list, enable / disable appropriately ---------------

    public void evaluate() {
        // Public so that other code can re-apply the current flags; it only reads Rules and never
        // changes them.
        for (RuleableThing ruleableThing : enableableList) {
            ruleableThing.enableAppropriately();
        }
    }


    /**
     * Results for a program that is not the active one are dropped, so a background validation of
     * another program cannot enable or disable Simulate.
     */
    public void validationResultsChanged(ErrorList errorList, ControlProgram controlProgram) {
        if (controlProgram != currentControlProgram) {
            return;
        }
        checkErrors(errorList);
        evaluate();
    }

    /**
     * A cancelled validation is treated as having no fatal errors, whichever program it was for.
     */
    public void validationCanceled() {
        checkErrors(null);
        evaluate();
    }

    public void lockedStateChanged(ControlProgram controlProgram) {
        if (controlProgram == currentControlProgram) {
            // This branch is reached only when the two programs match, so currentControlProgram is
            // null only when a null program is passed; that case counts as not locked.
            isControlProgramNotLocked.value = currentControlProgram == null || !controlProgram.isLockedFromUser();
            isControlProgramLocked.value = !isControlProgramNotLocked.value;
            evaluate();
        }
    }


    public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification) {
        if (controlProgram == currentControlProgram) {
            // Unlike activation, which lets internal application engineers through, this callback
            // lets developers through on carrier-channel classifications.
            isNonCarrierEquipmentClassification.value = !equipmentClassification.isFromCarrierChannel() || CJProduct.isDeveloper();
            evaluate();
        }
    }


    /**
     * Implemented by the actions the action lord returns and by the application's undo and redo
     * buttons; every binding in enableableList drives its targets only through setEnabled.
     */
    public interface Enableable {
        public void setEnabled(boolean enabled);
    }


}
