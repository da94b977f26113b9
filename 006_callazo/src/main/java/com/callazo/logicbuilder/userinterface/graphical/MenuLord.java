/*
 * Builds the application's Swing menu bar and keeps the multiblock menu's enabled state in step
 * with the active control program. initialize must run first. It adds every top-level menu in
 * display order, filling each from actions that ActionLord looks up by class. Every menu and item
 * goes through a helper that registers it as an observer of the InternationalizationLord. Fields
 * set during initialize are read later by the observer callbacks and by notifyDefinitionsLoaded,
 * which passes the view info lord and palette to the microblock menu. The compile-type and
 * active-program callbacks both end in one method that decides whether the multiblock menu may be
 * used for the program's equipment classification.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.MostRecentlyUsedList;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBoxMenuItem;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.swing.MicroblockMenuFacility;
import com.callazo.logicbuilder.userinterface.common.swing.WindowMenuFacility;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.DebugOptions;
import com.callazo.logicbuilder.userinterface.graphical.actions.AboutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddNewMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ApplyUpdateAction;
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
import com.callazo.logicbuilder.userinterface.graphical.actions.EditRnetMenuOrderAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EquipmentWizardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExitApplicationAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindReplaceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HelpAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportEiwAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.InsertImageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MapThirdPartyProtocolsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.NewControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.OpenControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PreferencesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PrintAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.RedoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveAsControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SelectAllAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ShowPaletteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SimulateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepInsideMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepOutsideOfMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ThirdPartyAddressAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.TipOfTheDayAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleDialogPropertiesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleGridAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleLogicPageSupressionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleMagnetismAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleMetricAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleUseUnitaryNamingAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UndoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.palette.LogicBuilderPalette;
import com.callazo.logicbuilder.userinterface.graphical.plugin.LogicBuilderPluginLord;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Creates customized menus.
 */
public class MenuLord
    implements CompileTypeService.CompileTypeObserver, ActiveControlProgramObserver
{
    /**
     * Bar returned by getMenu; it stays null until initialize has run, so callers must initialize
     * before asking for the menu.
     */
    private JMenuBar                  mainMenuBar;
    /**
     * Kept from initialize so the private create and add helpers can register each new menu and
     * item as an observer without taking the lord as a parameter.
     */
    private InternationalizationLord  internationalizationLord;
    /**
     * Assigned only in createMicroblocksMenu during initialize; notifyDefinitionsLoaded
     * dereferences it, so that call is valid only after initialize.
     */
    private MicroblockMenuFacility    microblockMenuFacility;
    /**
     * Stays null unless the custom microblocks feature is supported; setEnableMultiblockMenu
     * checks for null first, so the observer callbacks do nothing harmful when the menu was never
     * built.
     */
    private JMenu                     multiblockMenu;
    /**
     * Built at the start of initialize, before the File menu, because createFileMenu adds this
     * field directly instead of creating the submenu itself.
     */
    private ReopenMenu reopenMenu;

    /**
     * Gets the top-level menu.
     */
    public JMenuBar getMenu()
    {
        // Returns the bar built by the most recent initialize; a second initialize would assign a
        // new bar, and earlier holders would keep the old instance.
        return mainMenuBar;
    }

    /**
     * Creates the top-level menu.
     */
    public void initialize(BlockingParent blockingParent,
                           InternationalizationLord internationalizationLord,
                           ActionLord actionLord,
                           ControlProgramViewInfoLord controlProgramViewInfoLord,
                           ControlProgramLord controlProgramLord,
                           UIEditorLord uiEditorLord,
                           EditorInterpretorLord editorInterpretorLord,
                           EditorInteraction editorInteraction,
                           ControlProgramUI controlProgramUI,
                           ServiceDirector serviceDirector,
                           FavoritesLord favoritesLord,
                           ZoomFacility zoomFacility,
                           int commandLineFlags,
                           MagnetismOption magnetismOption,
                           MetricOption metricOption,
                           LogicPageSuppressionOption logicPageSuppressionOption,
                           UseUnitaryNamingOption useUnitaryNamingOption,
                           PropertyEditorLord propertyEditorLord,
                           LogicBlockCanvas logicBlockCanvas,
                           DebugOptions debugOptions,
                           ErrorCorrectionInteraction errorCorrectionInteraction,
                           final StatusBarLord statusBarLord,
                           FileChooserAssistant fileChooserAssistant,
                           LockedFileListener lockedFileListener,
                           LogicBuilderPluginLord logicBuilderPluginLord,
                           PaletteLord paletteLord,
                           ValueSetFacility valueSetMenuFacility)
    {
        // Stored before any helper runs, because createMenu, addMenuItem, addCheckBoxMenuItem,
        // createMicroblocksMenu and createWindowMenu all read this field.
        this.internationalizationLord = internationalizationLord;

        // Read once and passed to every menu built below; the helpers also register each built
        // component as an internationalization observer.
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        // create the menu bar
        mainMenuBar = new JMenuBar();

        // Must come before createFileMenu, which embeds this field. The recently used list comes
        // from the view info lord, and the other collaborators are passed through unchanged to
        // ReopenMenu.
        reopenMenu = createReopenMenu(languageInfo,
                                                      "reopen-menu",
                                                      "re-open-mnemonic",
                                                      "resources/toolbar/empty.gif",
                                                      internationalizationLord,
                                                      controlProgramViewInfoLord.getMostRecentlyUsedList(),
                                                      blockingParent,
                                                      controlProgramViewInfoLord,
                                                      serviceDirector,
                                                      controlProgramLord,
                                                      logicBlockCanvas,
                                                      errorCorrectionInteraction,
                                                      actionLord,
                                                      fileChooserAssistant,
                                                      lockedFileListener);

        // "File" menu
        mainMenuBar.add(createFileMenu(languageInfo, actionLord));

        // "Edit" menu
        mainMenuBar.add(createEditMenu(languageInfo, actionLord));

        // "ReOrder" menu
        mainMenuBar.add(createReorderMenu(languageInfo, actionLord));

        // "Control Program" menu
        mainMenuBar.add(createControlProgramMenu(internationalizationLord, actionLord, controlProgramViewInfoLord, serviceDirector, valueSetMenuFacility, logicPageSuppressionOption, useUnitaryNamingOption, metricOption));

        // "Option" menu
        mainMenuBar.add(createOptionsMenu(languageInfo,
                                          actionLord,
                                          zoomFacility,
                                          magnetismOption,
                                          propertyEditorLord));
        // "Microblocks" menu
        mainMenuBar.add(createMicroblocksMenu());

        // Add a multiblock menu for users who have the proper feature keys enabled
        if (Feature.CustomMicroblocks.isSupported())
        {
            // Kept in a field, unlike the other menus, so that setEnableMultiblockMenu can reach
            // it later to enable or disable it.
            multiblockMenu = createMultiblockMenu(languageInfo, actionLord);
            // The multiblock menu sits between Microblocks and Favorites only when the feature is
            // supported; otherwise Favorites directly follows Microblocks.
            mainMenuBar.add(multiblockMenu);
        }

        // "Favorites" menu
        mainMenuBar.add(createFavoritesMenu(blockingParent,
                                            uiEditorLord,
                                            editorInterpretorLord,
                                            editorInteraction,
                                            controlProgramViewInfoLord,
                                            controlProgramLord,
                                            controlProgramUI,
                                            serviceDirector,
                                            internationalizationLord,
                                            favoritesLord,
                                            actionLord,
                                            logicBlockCanvas,
                                            fileChooserAssistant));
        // The plugin menu is optional; with no plugin lord, the bar goes straight from Favorites
        // to Window.
        if (logicBuilderPluginLord != null)
            mainMenuBar.add(logicBuilderPluginLord.getMenu());
        // "Window" menu
        mainMenuBar.add(createWindowMenu(languageInfo, controlProgramViewInfoLord, controlProgramLord));

        // "Help" menu
        mainMenuBar.add(createHelpMenu(languageInfo, actionLord));

        // push the following buttons to the far right
        mainMenuBar.add(Box.createHorizontalGlue());

        // leave a little space between the glue and the buttons
        mainMenuBar.add(Box.createHorizontalStrut(20));

        // add a close button on the far right of the screen
        mainMenuBar.add(new InternationalizedBuilderButton(
            actionLord.getAction(CloseControlProgramAlternateAction.class),
            languageInfo,
            2));
    }

    /**
     * Builds the File menu in a fixed order. Optional sections depend on feature or product
     * checks, and the prebuilt reopen submenu is inserted after Open.
     */
    private JMenu createFileMenu(LanguageInfo languageInfo, ActionLord actionLord)
    {
        // Created through createMenu, so the menu itself is registered for language updates, just
        // like the items added to it.
        InternationalizedMenu file = createMenu(languageInfo, "file-menu", "file-menu-mnemonic", null);

        // "New" menu item
        addMenuItem(file, actionLord.getAction(NewControlProgramAction.class), languageInfo);

        // "Open" menu item
        addMenuItem(file, actionLord.getAction(OpenControlProgramAction.class), languageInfo);

        // "Reopen" menu
        file.add(reopenMenu);

        // "Close" menu item
        addMenuItem(file, actionLord.getAction(CloseControlProgramAction.class), languageInfo);

        // Splits the open and close commands from the save commands.
        file.addSeparator();

        // "Save" menu item
        addMenuItem(file, actionLord.getAction(SaveControlProgramAction.class), languageInfo);

        // "Save As" menu item
        addMenuItem(file, actionLord.getAction(SaveAsControlProgramAction.class), languageInfo);

        // This separator is always present; the optional sections that follow add their own
        // trailing separators.
        file.addSeparator();

        // Each optional section ends with its own separator, so an unsupported feature drops both
        // the item and its separator, and no doubled separator appears.
        if (Feature.ImportFromEikonForWebCTRL.isSupported())
        {
            // "Import Eiw File" menu item
            addMenuItem(file, actionLord.getAction(ImportEiwAction.class), languageInfo);
            file.addSeparator();
        }

        // Follows the same pattern as the import section: the wizard item and its trailing
        // separator appear together or not at all.
        if ( Feature.EquipmentBuilder.isSupported() )
        {
            // "Equipment Wizard" menu item
            addMenuItem(file, actionLord.getAction(EquipmentWizardAction.class), languageInfo);
            file.addSeparator();
        }

        // " Information" menu item
        addMenuItem(file, actionLord.getAction(ControlProgramInfoAction.class), languageInfo);

        // Information and Print are never gated, so these two separators always appear.
        file.addSeparator();

        // "Print"
        addMenuItem(file, actionLord.getAction(PrintAction.class), languageInfo);

        file.addSeparator();

        // "Edit Permissions"
        if(CJProduct.doesSupportEditingPermissions())
        {
            // Permission editing depends on a product-level check rather than a Feature flag, but
            // uses the same item-plus-separator pattern.
            addMenuItem(file, actionLord.getAction(EditPermissionsAction.class), languageInfo);
            // Leaves Exit in its own group at the bottom whether or not the permissions item was
            // added.
            file.addSeparator();
        }

        // "Exit" menu item
        addMenuItem(file, actionLord.getAction(ExitApplicationAction.class), languageInfo);

        return file;
    }

    /**
     * Builds the Edit menu in groups split by separators: history, clipboard, deletion, search,
     * selection, image insertion, symbol transfer and third-party addresses. No group here is
     * feature-gated.
     */
    private JMenu createEditMenu(LanguageInfo languageInfo, ActionLord actionLord)
    {
        // Uses the same createMenu path as the other top-level menus.
        InternationalizedMenu editMenu = createMenu(languageInfo, "edit-menu", "edit-menu-mnemonic", null);

        // "Undo" menu item
        addMenuItem(editMenu, actionLord.getAction(UndoAction.class), languageInfo);

        // "Redo" menu item
        addMenuItem(editMenu, actionLord.getAction(RedoAction.class), languageInfo);

        // Separates undo and redo from the clipboard commands.
        editMenu.addSeparator();

        // "Cut" menu item
        addMenuItem(editMenu, actionLord.getAction(CutAction.class), languageInfo);

        // "Copy" menu item
        addMenuItem(editMenu, actionLord.getAction(CopyAction.class), languageInfo);

        // "Paste" menu item
        addMenuItem(editMenu, actionLord.getAction(PasteAction.class), languageInfo);

        editMenu.addSeparator();

        // "Delete" menu item
        addMenuItem(editMenu, actionLord.getAction(DeleteAction.class), languageInfo);

        editMenu.addSeparator();

        // "Find / Replace" menu item
        addMenuItem(editMenu, actionLord.getAction(FindReplaceAction.class), languageInfo);

        editMenu.addSeparator();

        // "Select All" menu item
        addMenuItem(editMenu, actionLord.getAction(SelectAllAction.class), languageInfo);

        editMenu.addSeparator();

        // "Insert Image" menu item
        addMenuItem(editMenu, actionLord.getAction(InsertImageAction.class), languageInfo);

        editMenu.addSeparator();

        // "Symbols" menu item
        addMenuItem(editMenu, actionLord.getAction(ImportSymbolAction.class), languageInfo );

        // Export follows import with no separator between them, so the two symbol commands form
        // one group.
        addMenuItem(editMenu, actionLord.getAction(ExportSymbolAction.class), languageInfo );

        editMenu.addSeparator();

        // "3rd Party Addresses" menu item
        addMenuItem(editMenu, actionLord.getAction(ThirdPartyAddressAction.class), languageInfo);

        return editMenu;
    }

    /**
     * Besides the four stacking-order commands, this menu also holds the property page editor and
     * the R-Net menu order editor after a separator.
     */
    private JMenu createReorderMenu(LanguageInfo languageInfo, ActionLord actionLord)
    {
        InternationalizedMenu reorderMenu = createMenu(languageInfo, "reorder-menu", "reorder-menu-mnemonic", null);

        // "Move to front" menu item
        addMenuItem(reorderMenu, actionLord.getAction(MoveToFrontAction.class), languageInfo);

        // "Move forward" menu item
        addMenuItem(reorderMenu, actionLord.getAction(MoveForwardAction.class), languageInfo);

        // "Move backward" menu item
        addMenuItem(reorderMenu, actionLord.getAction(MoveBackwardAction.class), languageInfo);

        // "Move to back" menu item
        addMenuItem(reorderMenu, actionLord.getAction(MoveToBackAction.class), languageInfo);

        // Divides the stacking-order commands from the two ordering editors.
        reorderMenu.addSeparator();

        // "Edit Property Page" menu item
        addMenuItem(reorderMenu, actionLord.getAction(EditPropertyPageAction.class), languageInfo);

        // "Edit R-Net Menu Order" menu item
        addMenuItem(reorderMenu, actionLord.getAction(EditRnetMenuOrderAction.class), languageInfo);

        return reorderMenu;
    }

    /**
     * Takes the InternationalizationLord instead of a LanguageInfo because CompileTypeMenuFacility
     * needs the lord itself; the language info is read from it on the next line.
     */
    private JMenu createControlProgramMenu(InternationalizationLord internationalizationLord,
                                           ActionLord actionLord,
                                           ControlProgramViewInfoLord controlProgramViewInfoLord,
                                           ServiceDirector serviceDirector,
                                           ValueSetFacility valueSetMenuFacility,
                                           LogicPageSuppressionOption logicPageSuppressionOption,
                                           UseUnitaryNamingOption useUnitaryNamingOption,
                                           MetricOption metricOption)
    {
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        InternationalizedMenu controlProgramMenu = createMenu(languageInfo, "control-program-menu", "control-program-menu-mnemonic", null);

        // "Simulate" menu item
        addMenuItem(controlProgramMenu, actionLord.getAction(SimulateAction.class), languageInfo);

        controlProgramMenu.addSeparator();
        // The facility is given the menu under construction, so any compile-type entries it adds
        // land between the surrounding separators. It is kept only in a local variable.
        CompileTypeMenuFacility compileTypeMenuFacility = new CompileTypeMenuFacility(controlProgramViewInfoLord, internationalizationLord, controlProgramMenu, serviceDirector);
        // A second separator is added only when the facility reports real choices; otherwise the
        // separator above already divides Simulate from Unlock.
        if ( compileTypeMenuFacility.hasActualChoices() )
        {
            controlProgramMenu.addSeparator();
        }

        // "Unlock" menu item
        addMenuItem(controlProgramMenu, actionLord.getAction(UnlockControlProgramAction.class), languageInfo);

        // Unlock and Display Errors each sit in their own group.
        controlProgramMenu.addSeparator();

        // "Display Errors" menu item
        addMenuItem(controlProgramMenu, actionLord.getAction(DisplayErrorsAction.class), languageInfo);

        // Opens the group of option toggles. Only the metric toggle is unconditional; the other
        // two are feature-gated.
        controlProgramMenu.addSeparator();

        // "Toggle Metric\American" menu item
        addCheckBoxMenuItem(controlProgramMenu, actionLord.getAction(ToggleMetricAction.class), languageInfo, metricOption);

        // "Toggle Suppress Logic Page" menu item
        if (Feature.SuppressLogicPage.isSupported())
            addCheckBoxMenuItem(controlProgramMenu, actionLord.getAction(ToggleLogicPageSupressionAction.class), languageInfo, logicPageSuppressionOption);

        // "Toggle Use Unitary Naming" menu item
        if (Feature.UseUnitaryNaming.isSupported())
            addCheckBoxMenuItem(controlProgramMenu, actionLord.getAction(ToggleUseUnitaryNamingAction.class), languageInfo, useUnitaryNamingOption);

        // Added even when the gated toggles and Bundle Resources are absent; Graphic Properties
        // always follows, so this separator never ends the menu.
        controlProgramMenu.addSeparator();

        // "Bundle Resources" menu item
        if (Feature.BundleResources.isSupported())
            addMenuItem(controlProgramMenu, actionLord.getAction(BundleResourcesAction.class), languageInfo);

        // "Graphic Properties" menu item
        addMenuItem(controlProgramMenu, actionLord.getAction(GraphicPropertiesForControlProgramAction.class), languageInfo);

        // Here the separator is placed before the item and inside the feature check, so it is
        // skipped together with the item.
        if ( Feature.EditCommonProperties.isSupported() )
        {
            // "Edit Properties for All Microblocks" menu item
            controlProgramMenu.addSeparator();
            addMenuItem(controlProgramMenu, actionLord.getAction(EditCommonMicroblockPropertiesAction.class), languageInfo);
        }

        // Protocol mapping has no separator of its own and directly follows whichever item came
        // before it.
        if ( Feature.SupportsPMT.isSupported() )
        {
            // "Third Party Protocol Mapping"
            addMenuItem(controlProgramMenu, actionLord.getAction(MapThirdPartyProtocolsAction.class), languageInfo);
        }

        return controlProgramMenu;
    }

    /**
     * For check-box items, magnetismOption and propertyEditorLord are passed where a
     * SynchronizationGroup is expected, so both must implement it; the grid toggle gets null
     * instead.
     */
    private JMenu createOptionsMenu(LanguageInfo languageInfo,
                                    ActionLord actionLord,
                                    ZoomFacility zoomFacility,
                                    MagnetismOption magnetismOption,
                                    PropertyEditorLord propertyEditorLord)
    {
        // Built like the other top-level menus through createMenu.
        InternationalizedMenu optionsMenu = createMenu(languageInfo, "options-menu", "options-menu-mnemonic", null);

        // "Show Palette" menu item
        addMenuItem(optionsMenu, actionLord.getAction(ShowPaletteAction.class), languageInfo);

        // Splits the palette command from the grid and magnetism toggles.
        optionsMenu.addSeparator();

        // "Toggle Grid" menu item
        addCheckBoxMenuItem(optionsMenu, actionLord.getAction(ToggleGridAction.class), languageInfo, null);

        // "Toggle Magnetism" menu item
        addCheckBoxMenuItem(optionsMenu, actionLord.getAction(ToggleMagnetismAction.class), languageInfo, magnetismOption);

        // The zoom submenu comes ready-made from ZoomFacility and is not registered here as an
        // observer.
        optionsMenu.addSeparator();

        // "Zoom" menu
        optionsMenu.add(zoomFacility.getMenu());

        // Keeps the dialog-size toggle apart from zoom and from Preferences.
        optionsMenu.addSeparator();

        // "Toggle Dialog/Small Dialog" menu
        addCheckBoxMenuItem(optionsMenu, actionLord.getAction(ToggleDialogPropertiesAction.class), languageInfo, propertyEditorLord);

        optionsMenu.addSeparator();

        // "Preferences" menu item
        addMenuItem(optionsMenu, actionLord.getAction(PreferencesAction.class), languageInfo);

        return optionsMenu;
    }

    private JMenu createMicroblocksMenu()
    {
        // The facility is created with only the InternationalizationLord; the view info lord and
        // palette reach it later through notifyDefinitionsLoaded.
        microblockMenuFacility = new MicroblockMenuFacility(internationalizationLord);
        // Only the facility's menu is returned; the facility itself stays in the field for the
        // later call.
        return microblockMenuFacility.getMenu();
    }

    private JMenu createMultiblockMenu(LanguageInfo languageInfo, ActionLord actionLord)
    {
        // The local name shadows the field; initialize stores the returned menu into the field.
        InternationalizedMenu multiblockMenu = createMenu(languageInfo, "multiblock-menu", "multiblock-menu-mnemonic", null);

        // "Add New Multiblock" menu item
        addMenuItem(multiblockMenu, actionLord.getAction(AddNewMultiblockAction.class), languageInfo);

        // Divides creation of a new multiblock from the two navigation commands.
        multiblockMenu.addSeparator();

        // "Step Inside Selected Multiblock" menu item
        addMenuItem(multiblockMenu, actionLord.getAction(StepInsideMultiblockAction.class), languageInfo);

        // "Step Out of Current Multiblock" menu item
        addMenuItem(multiblockMenu, actionLord.getAction(StepOutsideOfMultiblockAction.class), languageInfo);

        return multiblockMenu;
    }

    private JMenu createWindowMenu(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord)
    {
        // The window menu's contents belong to WindowMenuFacility, which receives the view info
        // and program lords; only its JMenu is kept.
        WindowMenuFacility windowMenuFacility = new WindowMenuFacility(controlProgramViewInfoLord, controlProgramLord, languageInfo, internationalizationLord);

        return windowMenuFacility.getMenu();
    }

    private JMenu createFavoritesMenu(BlockingParent blockingParent,
                                      UIEditorLord uiEditorLord,
                                      EditorInterpretorLord editorInterpretorLord,
                                      EditorInteraction editorInteraction,
                                      ControlProgramViewInfoLord controlProgramViewInfoLord,
                                      ControlProgramLord controlProgramLord,
                                      ControlProgramUI controlProgramUI,
                                      ServiceDirector serviceDirector,
                                      InternationalizationLord internationalizationLord,
                                      FavoritesLord favoritesLord,
                                      ActionLord actionLord,
                                      LogicBlockCanvas logicBlockCanvas,
                                      FileChooserAssistant fileChooserAssistant)
    {
        // All collaborators go straight to FavoritesMenuFacility; the facility object itself is
        // not retained after its menu is taken.
        FavoritesMenuFacility favoritesMenuFacility = new FavoritesMenuFacility(blockingParent,
                                                                                uiEditorLord,
                                                                                editorInterpretorLord,
                                                                                editorInteraction,
                                                                                controlProgramViewInfoLord,
                                                                                controlProgramLord,
                                                                                controlProgramUI,
                                                                                serviceDirector,
                                                                                internationalizationLord,
                                                                                favoritesLord,
                                                                                actionLord,
                                                                                logicBlockCanvas,
                                                                                fileChooserAssistant);

        JMenu favoritesMenu = favoritesMenuFacility.getMenu();
        return favoritesMenu;
    }

    private JMenu createHelpMenu(LanguageInfo languageInfo, ActionLord actionLord)
    {
        // The Help menu has three groups: tips and topics, core update, and About.
        InternationalizedMenu helpMenu = createMenu(languageInfo, "help-menu", "help-menu-mnemonic", null);

        // "Tip Of The Day" menu item
        addMenuItem(helpMenu, actionLord.getAction(TipOfTheDayAction.class), languageInfo);

        // "Help Topics" menu item
        addMenuItem(helpMenu, actionLord.getAction(HelpAction.class), languageInfo);

        // Keeps the update command apart from the help content.
        helpMenu.addSeparator();

        // "Apply Core Update" menu item
        addMenuItem(helpMenu, actionLord.getAction(ApplyUpdateAction.class), languageInfo);

        helpMenu.addSeparator();

        // "About Logic Builder" menu item
        addMenuItem(helpMenu, actionLord.getAction(AboutAction.class), languageInfo);

        return helpMenu;
    }

    private InternationalizedMenuItem addMenuItem(JMenu menu, Action action, LanguageInfo languageInfo)
    {
        // The action must be an InternationalizedAbstractAction, or this cast throws
        // ClassCastException while the menus are being built.
        InternationalizedMenuItem menuItem = new InternationalizedMenuItem((InternationalizedAbstractAction) action, languageInfo, 3);
        // The item is registered for language updates before it is added to the menu. It is also
        // returned, although every caller here ignores the result.
        internationalizationLord.addInternationalizationObserver(menuItem, true);
        menu.add(menuItem);
        return menuItem;
    }

    private InternationalizedCheckBoxMenuItem addCheckBoxMenuItem(JMenu menu,
                                                              InternationalizedAbstractSynchronizedAction action,
                                                              LanguageInfo languageInfo,
                                                              SynchronizationGroup synchronizationGroup)
    {
        // Unlike addMenuItem, this needs no cast, since the action type is checked at compile
        // time; the group argument may be null, as the grid toggle passes it.
        InternationalizedCheckBoxMenuItem menuItem =
            new InternationalizedCheckBoxMenuItem(action,
                                                  languageInfo,
                                                  1,
                                                  synchronizationGroup);
        // Registered with the same call and flag as plain items, so check-box items follow
        // language changes in the same way.
        internationalizationLord.addInternationalizationObserver(menuItem, true);
        menu.add(menuItem);
        return menuItem;
    }

    private InternationalizedMenu createMenu(LanguageInfo languageInfo, String resourceKey, String mnemonicResourceKey, String imageResourceKey)
    {
        // Every caller here passes null for the image key; only the reopen submenu is built with
        // an image resource.
        InternationalizedMenu menu = new InternationalizedMenu(languageInfo, resourceKey, mnemonicResourceKey, imageResourceKey);
        // Every top-level menu built here passes through this single registration point.
        internationalizationLord.addInternationalizationObserver(menu, true);
        return menu;
    }

    private ReopenMenu createReopenMenu(LanguageInfo languageInfo, String resourceKey, String mnemonicResourceKey, String imageResourceKey, InternationalizationLord internationalizationLord, MostRecentlyUsedList mostRecentlyUsedList, BlockingParent blockingParent, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, ControlProgramLord controlProgramLord, LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction, ActionLord actionLord, FileChooserAssistant fileChooserAssistant, LockedFileListener lockedFileListener)
    {
        // Works like createMenu but for the reopen submenu, which also needs the recently used
        // list and the collaborators passed in from initialize.
        ReopenMenu menu = new ReopenMenu(languageInfo, resourceKey, mnemonicResourceKey, imageResourceKey, internationalizationLord, mostRecentlyUsedList, blockingParent, controlProgramViewInfoLord, serviceDirector, controlProgramLord, logicBlockCanvas, errorCorrectionInteraction, actionLord, fileChooserAssistant, lockedFileListener);
        // Registered in the same way as the other menus, so the submenu title follows language
        // changes along with the File menu that holds it.
        internationalizationLord.addInternationalizationObserver(menu, true);
        return menu;
    }

    public void notifyDefinitionsLoaded(ControlProgramViewInfoLord controlProgramViewInfoLord, LogicBuilderPalette logicBuilderPalette)
    {
        // Must follow initialize, because the facility is assigned there; called earlier, this
        // dereferences null and throws NullPointerException.
        microblockMenuFacility.initialize(controlProgramViewInfoLord, logicBuilderPalette);
    }

    /* 
     * ActiveControlProgramObserver Implementation
     */

    @Override
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
        // A null view info, when no program is active, leaves the multiblock menu in whatever
        // state it already had.
        if (controlProgramViewInfo != null)
            setEnableMultiblockMenu(controlProgramViewInfo.getControlProgram());
    }

    /**
     * Nothing in this class depends on the set of available programs, so this callback leaves
     * every menu unchanged.
     */
    @Override
    public void availableControlProgramsChanged()
    {
    }

    /*
     * Observer Implementation
     */

    @Override
    public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification)
    {
        // The new classification argument is not used; setEnableMultiblockMenu reads the
        // classification from the program again.
        setEnableMultiblockMenu(controlProgram);
    }

    /**
     * Enables the multiblock menu, or disables it if the control program has a Carrier classification
     * and the user is not an internal application engineer.
     * @param controlProgram The control program
     */
    private void setEnableMultiblockMenu(ControlProgram controlProgram)
    {
        // controlProgram is dereferenced at once, so it must be non-null.
        EquipmentClassification equipmentClassification = controlProgram.getEquipmentClassification();
        // A null classification or a missing menu leaves the menu unchanged. When the
        // classification's channel check returns true, an ordinary user gets !true || false, so
        // the menu is disabled. An internal application engineer gets false || true, so it stays
        // enabled.
        if (multiblockMenu != null && equipmentClassification != null)
            multiblockMenu.setEnabled(!equipmentClassification.isFromCarrierChannel() || CJProduct.isInternalApplicationEngineer());
    }
}
