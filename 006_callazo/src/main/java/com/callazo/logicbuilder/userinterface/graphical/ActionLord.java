/*
 * Builds every action of the logic builder window in one pass and keeps one instance of each,
 * keyed by its exact class. Application calls initialize once during start-up and only then asks
 * for actions; it fetches the undo and redo actions right after, to make its tool bar buttons. The
 * window's other lords get this ActionLord, so every caller asking for the same class gets the
 * same object. The actions all share the collaborators passed to initialize, such as the view info
 * lord, the service director and the editor interaction.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.AboutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddNewMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddSelectionToFavoritesAction;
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
import com.callazo.logicbuilder.userinterface.graphical.actions.EditShapeAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EquipmentWizardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExitApplicationAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindLabelUsagesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindReplaceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GoToSourceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForMicroblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HelpAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HighlightConnectionAction;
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
import com.callazo.logicbuilder.userinterface.graphical.actions.ShowInEditOrderAction;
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
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockMultiblockAction;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the window's actions once, and hands out the one of a class to the menus, buttons and the
 * lords that enable them.
 */
public class ActionLord {
    /**
     * Keyed by each action's runtime class, so the map holds at most one action per concrete
     * class. The order in which actions are added does not matter for lookup, because HashMap
     * lookups ignore insertion order.
     */
    private final Map<Class<?>, Action> actions = new HashMap<Class<?>, Action>();

    /**
     * Must run before getAction; until then every lookup returns null. Each argument is handed
     * straight to the constructors of the actions that need it, and ActionLord keeps none of them
     * itself. A second call builds fresh instances and replaces the stored ones. Any action
     * already handed out stays with whoever holds it.
     */
    public void initialize(Application application, JFrame parent, InternationalizationLord internationalizationLord, HTMLViewer htmlViewer,
                           ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, ServiceDirector serviceDirector,
                           UndoService undoService, EditorInteraction editorInteraction, JComponent palette, MagnetismOption magnetismOption,
                           PropertyEditorLord propertyEditorLord, Foundation.ApplicationContext applicationContext) {
        // Read once, so the actions built with languageInfo get the language that is current at
        // this moment. Cut, Copy, Paste, FindReplace, GoToSource, AddSelectionToFavorites,
        // ImportSymbol and ExportSymbol are given the whole InternationalizationLord instead.
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        // New, Open, Save, Save As, Exit and several later actions get the Application itself, so
        // they act through its public methods, such as newControlProgram, open, save and saveAs.
        add(new NewControlProgramAction(languageInfo, application));
        add(new OpenControlProgramAction(languageInfo, application));
        add(new CloseControlProgramAction(languageInfo, controlProgramViewInfoLord));
        add(new CloseControlProgramAlternateAction(languageInfo, controlProgramViewInfoLord));
        add(new SaveControlProgramAction(languageInfo, application));
        add(new SaveAsControlProgramAction(languageInfo, application));
        add(new ControlProgramInfoAction(parent, languageInfo, controlProgramViewInfoLord));
        add(new PrintAction(parent, languageInfo, controlProgramViewInfoLord));
        add(new ExitApplicationAction(languageInfo, application));
        // Undo and Redo share undoService and editorInteraction. Application wraps these two
        // instances in its tool bar buttons, so those buttons and anything else that looks up
        // UndoAction or RedoAction use the same objects.
        add(new UndoAction(languageInfo, controlProgramViewInfoLord, undoService, editorInteraction));
        add(new RedoAction(languageInfo, controlProgramViewInfoLord, undoService, editorInteraction));
        add(new CutAction(internationalizationLord, controlProgramViewInfoLord, serviceDirector, editorInteraction));
        add(new CopyAction(internationalizationLord, controlProgramViewInfoLord, serviceDirector));
        add(new DeleteAction(languageInfo, controlProgramViewInfoLord, serviceDirector, editorInteraction));
        add(new FindReplaceAction(parent, htmlViewer, serviceDirector, controlProgramViewInfoLord, controlProgramUI, editorInteraction, internationalizationLord));
        add(new SelectAllAction(languageInfo, controlProgramViewInfoLord, editorInteraction));
        add(new MoveToFrontAction(languageInfo, controlProgramViewInfoLord, serviceDirector, editorInteraction));
        add(new MoveForwardAction(languageInfo, controlProgramViewInfoLord, serviceDirector, editorInteraction));
        add(new MoveBackwardAction(languageInfo, controlProgramViewInfoLord, serviceDirector, editorInteraction));
        add(new MoveToBackAction(languageInfo, controlProgramViewInfoLord, serviceDirector, editorInteraction));
        add(new GoToSourceAction(parent, serviceDirector, controlProgramViewInfoLord, controlProgramUI, internationalizationLord));
        add(new FindLabelUsagesAction(parent, languageInfo, serviceDirector, controlProgramViewInfoLord, controlProgramUI));
        add(new HighlightConnectionAction(parent, languageInfo, serviceDirector, controlProgramViewInfoLord, controlProgramUI));
        add(new UnlockControlProgramAction(parent, languageInfo, controlProgramViewInfoLord, serviceDirector));
        add(new DisplayErrorsAction(languageInfo, application));
        // The canvas is fetched from controlProgramUI at this point, so controlProgramUI must not
        // be null. Application builds it over its canvas before calling initialize.
        add(new ToggleGridAction(languageInfo, controlProgramUI.getLogicBlockCanvas()));
        add(new ToggleMagnetismAction(languageInfo, magnetismOption));
        add(new ToggleDialogPropertiesAction(languageInfo, propertyEditorLord));
        add(new ShowPaletteAction(languageInfo, palette));
        add(new HelpAction(parent, htmlViewer, languageInfo));
        add(new AboutAction(parent, languageInfo, applicationContext));
        add(new EquipmentWizardAction(parent, languageInfo));
        add(new ImportEiwAction(parent, languageInfo));
        add(new ApplyUpdateAction(parent, languageInfo));
        add(new EditRnetMenuOrderAction(parent, languageInfo, controlProgramViewInfoLord, editorInteraction));
        add(new PreferencesAction(parent, languageInfo));
        add(new ThirdPartyAddressAction(parent, languageInfo));
        add(new TipOfTheDayAction(parent, languageInfo));
        add(new AddNewMultiblockAction(parent, languageInfo));
        add(new StepInsideMultiblockAction(parent, languageInfo));
        add(new StepOutsideOfMultiblockAction(parent, languageInfo));
        add(new UnlockMultiblockAction(parent, languageInfo));
        add(new MapThirdPartyProtocolsAction(parent, languageInfo));
        add(new BundleResourcesAction(parent, languageInfo));
        add(new EditCommonMicroblockPropertiesAction(parent, languageInfo));
        add(new ToggleLogicPageSupressionAction(parent, languageInfo));
        add(new ToggleUseUnitaryNamingAction(parent, languageInfo));
        // getFavoritesLord is called here, so the action keeps whatever favorites lord the
        // Application holds at this moment. In Application that field is final and set when the
        // object is built.
        add(new AddSelectionToFavoritesAction(parent, internationalizationLord, controlProgramViewInfoLord, serviceDirector, application.getFavoritesLord()));
        add(new EditShapeAction(languageInfo, controlProgramViewInfoLord, application));
        add(new GraphicPropertiesForControlProgramAction(parent, languageInfo, controlProgramViewInfoLord, editorInteraction));
        add(new GraphicPropertiesForMicroblockAction(parent, languageInfo, controlProgramViewInfoLord, editorInteraction, application));
        add(new ImportSymbolAction(parent, internationalizationLord, controlProgramViewInfoLord, serviceDirector, editorInteraction, application));
        add(new ExportSymbolAction(parent, internationalizationLord, controlProgramViewInfoLord, serviceDirector));
        add(new InsertImageAction(parent, languageInfo, controlProgramViewInfoLord, serviceDirector, editorInteraction, applicationContext, application));
        add(new EditPropertyPageAction(parent, languageInfo, controlProgramViewInfoLord, editorInteraction));
        add(new ShowInEditOrderAction(parent, languageInfo, controlProgramViewInfoLord, editorInteraction));
        // This action gets its own MetricOption, built here over controlProgramViewInfoLord, as
        // its fifth argument.
        add(new ToggleMetricAction(languageInfo, controlProgramViewInfoLord, serviceDirector, editorInteraction, new MetricOption(controlProgramViewInfoLord)));
        add(new PasteAction(internationalizationLord, controlProgramViewInfoLord, serviceDirector, editorInteraction, application));
        // The plain SimulateAction and its nested SimulateOnToolbarAction have different runtime
        // classes, so both stay in the map. Each must be looked up by its own class.
        add(new SimulateAction(parent, languageInfo));
        add(new SimulateAction.SimulateOnToolbarAction(parent, languageInfo));
        add(new EditPermissionsAction(parent, languageInfo));
    }

    /**
     * Keyed by getClass, not by a declared type. If two actions of the same class were added, put
     * would keep only the later one.
     */
    private void add(Action action) {
        actions.put(action.getClass(), action);
    }

    /**
     * @return the window's action of the class, or null when the window has none
     */
    public <T> T getAction(Class<T> actionClass) {
        // The lookup matches the exact class, so passing a superclass or an interface an action
        // implements finds nothing and returns null. Class.cast lets a null through. It cannot
        // fail on a stored value, because every value sits under its own class. For example,
        // getAction(UndoAction.class) returns the instance added above, and
        // getAction(Action.class) returns null.
        return actionClass.cast(actions.get(actionClass));
    }
}
