/*
 * Builds the microblock builder's Swing actions and keeps them in a registry keyed by each
 * action's concrete class, so menus, buttons and other callers can fetch a shared instance through
 * getAction. initialize must run before any lookup; otherwise getAction returns null. Three
 * actions are built first and then handed to others: the properties importer to the create action,
 * the definition selector to the validate and startup-edit actions, and the save action to the
 * publish action. Every action receives the parent frame and the language info.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.actions.AboutAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.CreateMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditDefinitionAtStartupAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditExpressionEvaluationAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditMultipleDefinitionsAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditPaletteAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.GenerateMicroblockLibraries;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.HelpAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ImportHelpIDsAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ImportPropertiesAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.PublishDefinitionsAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.RebuildCBSAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.RebuildPropertyResourcesAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ReplacePathPrefixAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SaveMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectNextDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectPreviousDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SetWellKnownPropertyGloballyAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.TestPathAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ValidateAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ViewEikonScreenShotAction;

import java.util.HashMap;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;

/** 
 * The Action Lord manages the actions invoked from menus, buttons popups, etc.
 */
public class DefinitionActionLord 
{
	/**
	 * Raw map from an action's runtime Class to that action, holding one entry per class;
	 * registering a second action of the same class replaces the first.
	 */
	private HashMap actions = new HashMap();

	/**
	 * Looks up by exact class key, so passing a superclass or interface finds nothing. An
	 * unregistered class yields null, so callers must pass the concrete action class.
	 */
	public Action getAction(Class classKey)
	{
		return (Action)actions.get(classKey);
	}

	/**
	 * Keys on getClass() rather than on any action name, so the lookup key is the concrete type of
	 * the instance.
	 */
	public void add(Action action)
	{
		actions.put(action.getClass(), action);
	}	

	/**
	 * Creates and registers all actions.
	 * @param parent The application frame this will be used for; i.e., the "parent" of this application.
	 */
	public void initialize(JFrame                           parent,
			               Foundation                       foundation,
			               CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
			               LanguageInfo                     languageInfo,
			               boolean                          isAdvancedMode,
			               FrameParentHTMLViewer            frameParentHTMLViewer,
			     		   List<String>                     allHelpIDs,
			     		   MicroblockDefinitionEditor.SaveInteraction saveInteraction,
			     		   ValueSetIdentifier               defaultValueSetIdentifier)
	{
		// One librarian is fetched and passed to every action here that takes one, so they all
		// work against the same root.
		Librarian librarian = foundation.getRootLibrarian();
		// These three are built before registration because later constructors take them as
		// collaborators; each must exist before the action that receives it is built.
		ImportPropertiesAction importPropertiesAction = new ImportPropertiesAction(parent, currentMicroblockDefinitionEditorObserverable, languageInfo);
		SelectMicroblockDefinitionAction selectMicroblockDefinitionAction = new SelectMicroblockDefinitionAction(parent,librarian,currentMicroblockDefinitionEditorObserverable, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier);
		SaveMicroblockDefinitionAction     saveMicroblockDefinitionAction     = new SaveMicroblockDefinitionAction(parent,currentMicroblockDefinitionEditorObserverable, languageInfo);
		
		// Receives the import action built above, so creation uses the same importer instance that
		// is registered.
		add(new CreateMicroblockDefinitionAction(parent,librarian,currentMicroblockDefinitionEditorObserverable, languageInfo, importPropertiesAction, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
		add(selectMicroblockDefinitionAction);
		add(saveMicroblockDefinitionAction);
		add(importPropertiesAction);
		add(new TestPathAction(parent,currentMicroblockDefinitionEditorObserverable, languageInfo));
		add(new ReplacePathPrefixAction(parent,currentMicroblockDefinitionEditorObserverable, languageInfo));
		// Gets the same selector instance that is registered, so validation selects definitions
		// through it.
		add(new ValidateAction(parent,librarian,languageInfo, selectMicroblockDefinitionAction, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
		// Publishing is wired to the registered save action instance.
		add(new PublishDefinitionsAction(parent,librarian,currentMicroblockDefinitionEditorObserverable,saveMicroblockDefinitionAction, languageInfo));
		add(new EditExpressionEvaluationAction(parent,currentMicroblockDefinitionEditorObserverable, languageInfo));
		add(new ViewEikonScreenShotAction(parent,currentMicroblockDefinitionEditorObserverable, languageInfo));
		add(new SelectNextDefinitionAction(parent,librarian,currentMicroblockDefinitionEditorObserverable, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
		add(new SelectPreviousDefinitionAction(parent,librarian,currentMicroblockDefinitionEditorObserverable, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
		// Also built on the shared selector instance.
		add(new EditDefinitionAtStartupAction(parent, selectMicroblockDefinitionAction, librarian, currentMicroblockDefinitionEditorObserverable, languageInfo, isAdvancedMode));
		add(new ImportHelpIDsAction(parent, librarian, currentMicroblockDefinitionEditorObserverable, languageInfo, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
		add(new HelpAction(parent, frameParentHTMLViewer, languageInfo));
		// Unlike the others, it takes the foundation's application context instead of a librarian
		// or the current-editor observable.
		add(new AboutAction(parent, languageInfo, foundation.getApplicationContext()));
		add(new EditMultipleDefinitionsAction(parent, librarian, currentMicroblockDefinitionEditorObserverable, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
		add(new EditPaletteAction(parent, librarian, languageInfo, isAdvancedMode));
		// The only action here that receives the save interaction.
		add(new SetWellKnownPropertyGloballyAction(parent, librarian, currentMicroblockDefinitionEditorObserverable, saveInteraction, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
		add(new GenerateMicroblockLibraries(parent, librarian, currentMicroblockDefinitionEditorObserverable, languageInfo));
		// These last two take only the frame and the language info.
		add(new RebuildPropertyResourcesAction(parent, languageInfo));
		add(new RebuildCBSAction(parent, languageInfo));
	}
}
