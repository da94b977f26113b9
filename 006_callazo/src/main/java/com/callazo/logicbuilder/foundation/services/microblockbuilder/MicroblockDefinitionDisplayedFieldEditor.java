package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.LicenseCondition;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.PropertyValueCondition;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.CheckBoxSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.NamedPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ReferenceNameEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabSetEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableCellEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TitledBorderEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.Helpable;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.ResourceAssociation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.AlarmDisplayedFieldsToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.ObjectIDDisplayedFieldsToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.TrendDisplayedFieldsToAdd;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as both the tree editor and the displayed-field editor that DisplayedFieldFactory builds
 * against. It reports itself as never locked and always design-time, so built fields behave as
 * definition-time fields.
 */
public class MicroblockDefinitionDisplayedFieldEditor implements MicroblockDisplayedFieldEditor, LockedFromUser, DesignTimeEnabled
{
	// Instance data
	private MicroblockDefinitionEditor microblockDefinitionEditor;
	/**
	 * Stays null until setDefinition runs; getDisplayName, getPropertyInfo, getPropertyValue,
	 * getDefinition and addPropertyDisplayedField all read it, so setDefinition must come first.
	 */
	private MicroblockDefinition definition;

	/**
	 * Supplies the reference name reported by getReferenceName and is what paintPreview draws.
	 */
	private Microblock sampleMicroblockInstance;

	// pieces
	private List<EditorDefinitionPiece> rootEditorDefinitionPieces;
	/**
	 * Returned by getEvaluator, refreshed after a conditional expression is edited, and passed
	 * into ConditionalPayload when walkPiecesForInformation decides whether a piece is hidden.
	 */
	private ConditionalExpressionEvaluator evaluator;

	/**
	 * In standard mode removal is limited to a fixed set of piece types, and editor type and
	 * editor hint changes are refused outright.
	 */
	private boolean isAdvancedMode;
	/**
	 * Reference list for validateHelpID: a help ID missing from it is FATAL. It is also handed on
	 * to visitAllMicroblockDefinitions.
	 */
	private List<String> allHelpIDs;

	// linker
	private DisplayedFieldLinker displayedFieldLinker = new DisplayedFieldLinker();

	// listeners
	private List<DisplayedFieldEditor.PropertyChangeListener> propertyChangeListeners = new ArrayList<DisplayedFieldEditor.PropertyChangeListener>();

	// Help
	private java.util.List<java.lang.String> usedHelpIds = new ArrayList<String>();
	/**
	 * Returned by getValueSetIdentifier and used when evaluating conditions for hidden pieces and
	 * when visiting other definitions.
	 */
	private ValueSetIdentifier defaultValueSetIdentifier;

	// messiness
	private boolean hasHiddenPieces;

	// ----------------------------------------------------------------------------------------------------------------
	// constructor
	// ----------------------------------------------------------------------------------------------------------------
	public MicroblockDefinitionDisplayedFieldEditor(MicroblockDefinitionEditor microblockDefinitionEditor, Microblock sampleMicroblockInstance, ConditionalExpressionEvaluator evaluator, boolean isAdvancedMode, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier)
	{
		// Fields are assigned before the walk below because walkPiecesForInformation reads
		// evaluator and defaultValueSetIdentifier.
		this.defaultValueSetIdentifier = defaultValueSetIdentifier;
		this.microblockDefinitionEditor = microblockDefinitionEditor;
		this.sampleMicroblockInstance = sampleMicroblockInstance;
		this.evaluator = evaluator;
		this.isAdvancedMode = isAdvancedMode;
		this.allHelpIDs = allHelpIDs;

		// The root list must exist before the walk and validation below, which iterate it.
		rootEditorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
		// The root list is still empty at this point, so this leaves usedHelpIds empty and
		// hasHiddenPieces false; updateHasHiddenPieces runs the same walk again once pieces are
		// present.
		walkPiecesForInformation();
		// With an empty tree this yields ErrorLevel.NONE, and the result is not kept.
		validateHelpIDs();
	}

	public MicroblockDefinitionEditor getMicroblockDefinitionEditor()
	{
		return microblockDefinitionEditor;
	}

	/**
	 * Returns a new list holding the same root piece objects, so reordering the returned list
	 * leaves the tree alone while changes to the pieces themselves do not.
	 */
	List<EditorDefinitionPiece> getEditorDefinitionPieces()
	{
		return new ArrayList<EditorDefinitionPiece>(rootEditorDefinitionPieces);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// methods
	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public void buildEditorUI(DisplayedFieldFactory.Interaction interaction)
	{
		// call the factory that builds the panel
		DisplayedFieldFactory.build(this, rootEditorDefinitionPieces, null, interaction, this, this);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// MicroblockDisplayedFieldEditorInterface methods
	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public Evaluator getEvaluator()
	{
		// The conditional expression evaluator given to the constructor is handed out as the
		// general Evaluator.
		return evaluator;
	}

	@Override
	public String getDisplayName(LanguageInfo languageInfo)
	{
		// The language argument is not consulted; the definition's own name is returned for every
		// language.
		return definition.getDefinitionName();
	}

	@Override
	public String getReferenceName()
	{
		// Reads the reference name from the sample instance, not from the definition.
		return sampleMicroblockInstance.getReferenceName();
	}

	/**
	 * A definition has no reference name to edit here; null means no error is reported.
	 */
	@Override
	public DisplayedFieldError setReferenceName(String newReferenceName)
	{
		// no-op
		return null;
	}

	/**
	 * Values cannot be set from the user at definition time; the call succeeds with no error and
	 * changes nothing.
	 */
	@Override
	public DisplayedFieldError setPropertyValueFromUser(DisplayedField displayedField, PropertyInfo propertyInfo, Path pathToProperty, String newValue, int changeType)
	{
		// no-op
		return null;
	}

	@Override
	public ValueSetIdentifier getValueSetIdentifier()
	{
		// The same identifier is returned for every call; it is fixed by the constructor.
		return defaultValueSetIdentifier;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// adds/removes
	// ----------------------------------------------------------------------------------------------------------------

	// -------------------------------------------------------------------------------------------------------------------
	// Add Tab
	// -------------------------------------------------------------------------------------------------------------------
	public TabContentsPiece addNewTab(RenameInteraction renameInteraction)
	{
		// get the name of the tab
		String displayNameKey = renameInteraction.promptForNewDisplayNameKey("Enter a Tab Name", null, microblockDefinitionEditor.getResourceEditor());
		// A null key means the user cancelled the prompt; the tree is left unchanged and null is
		// returned.
		if (displayNameKey == null)
		{
			// user canceled
			return null;
		}

		// create new elements of the tree to insert
		List<EditorDefinitionPiece> newTabChildren = new ArrayList<EditorDefinitionPiece>();
		// newTabChildren is the tab's child list, so filling it at the next steps fills the tab.
		// When the root holds zero or more than one piece, the new tab is simply appended to the
		// root list.
		TabContentsPiece newTabContentsPiece = new TabContentsPiece(displayNameKey, newTabChildren, false);

		// three possibilities
		if (rootEditorDefinitionPieces.size() != 1)
		{
			// just add the new tab to their root list
			rootEditorDefinitionPieces.add(newTabContentsPiece);
		}
		else
		{
			// With exactly one root piece its exact class picks the case: a blank panel is turned
			// into a tab set whose first tab takes over the panel's children, and an existing tab
			// set just gains one more tab.
			EditorDefinitionPiece firstPiece = rootEditorDefinitionPieces.get(0);
			// Exact class comparison, so a subclass of BlankPanelPiece would fall through to the
			// exception below.
			if (firstPiece.getClass() == BlankPanelPiece.class)
			{
				// wrap those children in a tabset
				rootEditorDefinitionPieces.remove(0);  // remove the blank panel
				// The blank panel has already left the root list, so its children now sit only
				// under the new tab.
				newTabChildren.addAll(firstPiece.getChildPieces());  // first tab is defined by transfered children
				// Example: a root of [BlankPanel{A, B}] becomes [TabSet{Tab{A, B}}], with the tab
				// named by the key the user entered.
				TabSetEditorPiece tabSetEditorPiece = new TabSetEditorPiece(newTabContentsPiece);
				// The tab set takes the blank panel's place as the single root piece.
				rootEditorDefinitionPieces.add(tabSetEditorPiece);  // add the tab set
			}
			else if (firstPiece.getClass() == TabSetEditorPiece.class)
			{
				// simply add to the tabset
				firstPiece.getChildPieces().add(newTabContentsPiece);
			}
			else
			{
				// Any other single root type stops the operation before anything was changed or
				// flagged.
				throw new RuntimeException("Unknown root piece type: " + firstPiece);
			}
		}
		// Mark the definition dirty before notifying, so listeners see the modified state.
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
		// The created tab is returned so the caller can act on it, for example select it.
		return newTabContentsPiece;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Remove Tab
	// -------------------------------------------------------------------------------------------------------------------
	public interface RemoveTabInteraction
	{
		/**
		 * Called when the user tries to remove a tab that still has children while other tabs
		 * remain.
		 */
		void reportThatATabCannotBeRemovedIfNotEmpty();
	}

	/**
	 * Acts only when the first root piece is a tab set; with any other first root piece the tree
	 * is left alone, although the editor is still marked modified and notified at the end.
	 */
	public void removeTab(TabContentsPiece tabContentsPiece, RemoveTabInteraction interaction)
	{
		if (rootEditorDefinitionPieces.isEmpty())
		{
			// no op
			return;
		}
		EditorDefinitionPiece firstEditorDefinitionPiece = rootEditorDefinitionPieces.get(0);
		if (firstEditorDefinitionPiece.getClass() == TabSetEditorPiece.class)
		{
			// Removing the only remaining tab turns the tab set back into a blank panel that holds
			// the tab's children, so this path accepts a non-empty tab.
			if (firstEditorDefinitionPiece.getChildPieces().size() == 1)
			{
				// convert the last tab back to a blank panel holding its children
				BlankPanelPiece blankPanelPiece = new BlankPanelPiece(tabContentsPiece.getChildPieces());
				// The blank panel is added before the tab set is removed, so for a root of
				// [TabSet] the result is [BlankPanel].
				rootEditorDefinitionPieces.add(blankPanelPiece);
				rootEditorDefinitionPieces.remove(firstEditorDefinitionPiece);
			}
			else
			{
				// With two or more tabs only an empty tab may go; otherwise the user is told and
				// the method returns without flagging a change.
				if (!tabContentsPiece.getChildPieces().isEmpty())
				{
					// Returns early so the tab stays and no modification is reported.
					interaction.reportThatATabCannotBeRemovedIfNotEmpty();
					return;
				}
				// Removal uses equals on the tab set's child list; a tab that is not in that list
				// leaves the list unchanged.
				firstEditorDefinitionPiece.getChildPieces().remove(tabContentsPiece);
			}
		}
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Add an editor displayed field
	// -------------------------------------------------------------------------------------------------------------------
	private void addInternal(EditorDefinitionPiece editorDefinitionPieceToAdd, EditorDefinitionPiece parentEditorDefinitionPiece, EditorDefinitionPiece afterEditorDefinitionPiece)
	{
		// make lists
		List<EditorDefinitionPiece> listOfEditorDefinitionPiecesToAdd = new ArrayList<EditorDefinitionPiece>();
		// Wraps one piece in a list and passes it to the list form, which finds the insert
		// position from an anchor piece.
		listOfEditorDefinitionPiecesToAdd.add(editorDefinitionPieceToAdd);
		addInternal(listOfEditorDefinitionPiecesToAdd, parentEditorDefinitionPiece, afterEditorDefinitionPiece);
	}

	/**
	 * Takes a raw index that addInternalUtlimate reads as "insert after this index"; callers that
	 * want a piece to land at position i pass i - 1.
	 */
	private void addInternal(EditorDefinitionPiece editorDefinitionPieceToAdd, EditorDefinitionPiece parentEditorDefinitionPiece, int indexToAdd)
	{
		// listify
		List<EditorDefinitionPiece> listOfEditorDefinitionPiecesToAdd = new ArrayList<EditorDefinitionPiece>();
		listOfEditorDefinitionPiecesToAdd.add(editorDefinitionPieceToAdd);
		addInternalUtlimate(listOfEditorDefinitionPiecesToAdd, parentEditorDefinitionPiece, indexToAdd);
	}

	/**
	 * Converts an anchor piece into an index: the anchor's position when given, or the child count
	 * when the anchor is null. An anchor that is not a direct child gives -1 from indexOf, which
	 * addInternalUtlimate turns into insertion at the front.
	 */
	private void addInternal(List<EditorDefinitionPiece> editorDefinitionPiecesToAdd, EditorDefinitionPiece parentEditorDefinitionPiece, EditorDefinitionPiece afterEditorDefinitionPiece)
	{
		int indexToAdd;
		if (afterEditorDefinitionPiece != null)
		{
			// add after afterEditorDefinitionPiece
			indexToAdd = parentEditorDefinitionPiece.getChildPieces().indexOf(afterEditorDefinitionPiece);
		}
		else
		{
			// add at end
			indexToAdd = parentEditorDefinitionPiece.getChildPieces().size();
		}

		// All three addInternal forms end here, so the insert rules below apply to every add.
		addInternalUtlimate(editorDefinitionPiecesToAdd, parentEditorDefinitionPiece, indexToAdd);
	}

	/**
	 * The index names the child to insert after, so any value from -1 to size - 1 is moved up by
	 * one; anything else, such as size itself, appends at the end. Example: children [A, B, C]
	 * with index 1 (B) insert at position 2, between B and C; index -1 inserts at 0; index 3
	 * appends at 3.
	 */
	private void addInternalUtlimate(List<EditorDefinitionPiece> editorDefinitionPiecesToAdd, EditorDefinitionPiece parentEditorDefinitionPiece, int indexToAdd)
	{
		if (indexToAdd >= -1 && indexToAdd <= parentEditorDefinitionPiece.getChildPieces().size() - 1)
		{
			// -1 becomes 0 here, which is how an anchor missing from the list ends up at the
			// front.
			indexToAdd++;
		}
		else
		{
			// add at end
			indexToAdd = parentEditorDefinitionPiece.getChildPieces().size();
		}

		// add em all
		for (EditorDefinitionPiece editorDefinitionPieceToAdd : editorDefinitionPiecesToAdd)
		{
			// Each piece goes in at the running index, and the index moves on after each one.
			parentEditorDefinitionPiece.getChildPieces().add(indexToAdd, editorDefinitionPieceToAdd);
			// Moving the index after each insert keeps the added pieces in the same order as the
			// input list.
			indexToAdd++;
		}
	}

	/**
	 * Lifts the children out of each given piece and inserts them into newParent after the anchor
	 * piece, so removing the pieces themselves later does not lose their contents.
	 */
	private void moveAllChildrenToNewParent(List<EditorDefinitionPiece> editorDefinitionPiecesWhosChildrenWereGonnaMove, EditorDefinitionPiece newParent, EditorDefinitionPiece afterEditorDefinitionPiece)
	{
		// if newParent is null (like the original was at highest level), there is nowhere to move the children
		if (newParent == null)
		{
			// A null newParent means the first piece was at the root or outside the tree; the
			// children are then not moved and go away with their removed parent.
			return;
		}

		// add all the children of the editorDefinitionPieceToBeRemoved to the parent
		for (EditorDefinitionPiece childToMove : editorDefinitionPiecesWhosChildrenWereGonnaMove)
		{
			// copy the list
			List<EditorDefinitionPiece> childPiecesToMove = new ArrayList(childToMove.getChildPieces());
			// The copy is taken before clearing because the child list is emptied here; clearing
			// first means no piece is left in two child lists.
			childToMove.getChildPieces().clear();
			// Every batch is inserted right after the same anchor, so later batches land before
			// earlier ones. Example: anchor X with children moved from P = [a1, a2] and then Q =
			// [b1] gives X, b1, a1, a2.
			addInternal(childPiecesToMove, newParent, afterEditorDefinitionPiece);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Remove an editor displayed field
	// -------------------------------------------------------------------------------------------------------------------
	public void remove(List<EditorDefinitionPiece> editorDefinitionPieces)
	{
		// An empty selection changes nothing and sends no notification.
		if (editorDefinitionPieces.isEmpty())
		{
			// no-op
			return;
		}

		// In standard mode the list is copied first so the caller's list is not altered, then
		// trimmed to removable piece types.
		if (!isAdvancedMode)
		{
			// require non-trivial pieces
			editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>(editorDefinitionPieces);
			// Drops every piece that canBeRemovedInNonAdvancedMode refuses.
			weedOutAdvancedPiecesToRemove(editorDefinitionPieces);
		}

		// get our parent so we know where we'll put all their children
		EditorDefinitionPiece newParent = null;
		// The first remaining piece decides where orphaned children go: into that piece's parent,
		// right after it. Example: Panel{Row{P1, P2}}, removing the row puts P1 and P2 after the
		// row in the panel, and then the row itself is removed, leaving Panel{P1, P2}.
		EditorDefinitionPiece firstPiece = editorDefinitionPieces.get(0);
		// The search returns null for a piece outside the tree and a ParentDefinition with a null
		// piece for a root piece; both leave newParent null.
		ParentDefinition parent = findParentOf(firstPiece);
		if (parent != null)
		{
			// Only a real parent piece can take the children in.
			newParent = parent.editorDefinitionPiece;
		}

		// Children must be moved before removeInternal runs, because removal takes a piece's whole
		// subtree with it.
		moveAllChildrenToNewParent(editorDefinitionPieces, newParent, firstPiece);

		// do it
		removeInternal(editorDefinitionPieces);

		// Removing pieces can change the order of editable fields, so it is revalidated before the
		// change is flagged.
		microblockDefinitionEditor.validateEditOrder();
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	/**
	 * Raw List; removal goes through the iterator, so the list passed in is trimmed in place.
	 */
	private void weedOutAdvancedPiecesToRemove(List editorDefinitionPieces)
	{
		for (Iterator iterator = editorDefinitionPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = (EditorDefinitionPiece) iterator.next();
			if (!canBeRemovedInNonAdvancedMode(editorDefinitionPiece))
			{
				iterator.remove();
			}
		}
	}

	/**
	 * Lets the UI enable a remove action: always available in advanced mode, otherwise available
	 * when at least one selected piece has a removable type.
	 */
	public boolean isRemoveAvailable(List<EditorDefinitionPiece> selectedEditorDefinitionPieces)
	{
		if (isAdvancedMode)
		{
			return true;
		}

		// have to have one piece that can be in standard
		boolean isEnabled = false;
		// The loop stops at the first removable piece, since one is enough to enable removal.
		for (Iterator<EditorDefinitionPiece> iterator = selectedEditorDefinitionPieces.iterator(); iterator.hasNext() && !isEnabled;)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			isEnabled = canBeRemovedInNonAdvancedMode(editorDefinitionPiece);
		}
		return isEnabled;
	}

	/**
	 * Exact class comparisons only, so subclasses of the listed types are not removable in
	 * standard mode. Plain displayed fields are refused first, and only titled borders, rows,
	 * static text, tabs, vertical spacers and check box spacers are allowed.
	 */
	private boolean canBeRemovedInNonAdvancedMode(EditorDefinitionPiece editorDefinitionPiece)
	{
		// can't delete properties
		if (editorDefinitionPiece.getClass() == DisplayedFieldPiece.class)
		{
			return false;
		}
		else
		{
			// otherwise, can only delete these guys
			return editorDefinitionPiece.getClass() == TitledBorderEditorPiece.class
					|| editorDefinitionPiece.getClass() == RowPiece.class
					|| editorDefinitionPiece.getClass() == StaticTextEditorPiece.class
					|| editorDefinitionPiece.getClass() == TabContentsPiece.class
					|| editorDefinitionPiece.getClass() == VerticalSpacerEditorPiece.class
					|| editorDefinitionPiece.getClass() == CheckBoxSpacerEditorPiece.class;
		}
	}

	/**
	 * Each piece is located anew as it is removed, because an earlier removal can reshape the
	 * tree, for example by cascading away an emptied row.
	 */
	private void removeInternal(List<EditorDefinitionPiece> editorDefinitionPieces)
	{
		for (Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			removeFromParent(editorDefinitionPiece);
		}
	}

	/**
	 * Returns false when the piece cannot be found in the tree; that search also treats a piece
	 * equal to a root piece as being at the root.
	 */
	private boolean removeFromParent(EditorDefinitionPiece editorDefinitionPieceToRemove)
	{
		ParentDefinition parent = findParentOf(editorDefinitionPieceToRemove);
		if (parent == null)
		{
			return false;
		}

		// A root piece has no parent piece and is removed from the root list directly.
		if (parent.editorDefinitionPiece == null)
		{
			// remove from root
			rootEditorDefinitionPieces.remove(editorDefinitionPieceToRemove);
			// Root pieces are never cascaded away, even when the root list becomes empty.
			return true;
		}
		else
		{
			// remove from parent
			EditorDefinitionPiece parentOfDeletedEditorDefinitionPiece = parent.editorDefinitionPiece;
			// Removal from a child list uses equals, like the search that found the parent.
			parentOfDeletedEditorDefinitionPiece.getChildPieces().remove(editorDefinitionPieceToRemove);

			// get rid of a row or titled border that is now empty
			if ((parentOfDeletedEditorDefinitionPiece.getClass().equals(RowPiece.class)
					|| parentOfDeletedEditorDefinitionPiece.getClass().equals(TitledBorderEditorPiece.class))
					&& parentOfDeletedEditorDefinitionPiece.getChildPieces().size() == 0)
			{
				// Rows and titled borders left empty are removed from their own parent in turn,
				// recursively. Example: Border{Row{P}}, removing P empties the row, which is
				// removed, which empties the border, which is removed as well. Tabs and panels
				// stay even when empty.
				removeFromParent(parentOfDeletedEditorDefinitionPiece);
			}
			return true;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Add a reference name property
	// -------------------------------------------------------------------------------------------------------------------
	public void addReferenceName(EditorDefinitionPiece selectedEditorPiece)
	{
		// see where we going
		EditorDefinitionPiece newParent;
		// With nothing selected the target is the first root piece when it is a container type, or
		// null otherwise.
		if (selectedEditorPiece == null)
		{
			newParent = getAddParent();

		}
		else if (selectedEditorPiece.getClass() == TabContentsPiece.class || selectedEditorPiece.getClass() == BlankPanelPiece.class)
		{
			// user selected tab panel, just plop the property in it
			newParent = selectedEditorPiece;
		}
		else
		{
			// what's their parent?
			ParentDefinition parentOf = findParentOf(selectedEditorPiece);
			// Any other selection makes the new row a sibling of the selected piece.
			newParent = parentOf.editorDefinitionPiece;
		}

		// bail out if first creation
		if (newParent == null)
		{
			// No container was found; the method returns without adding or notifying.
			return;
		}

		// add after the thing they selected, or at end
		EditorDefinitionPiece editorDefinitionPiece = new RowPiece("reference-name", new ReferenceNameEditorPiece(""));
		// The new row is inserted after the selected piece. A selected tab or panel is not one of
		// its own children, so indexOf gives -1 there and the row goes first; only a null
		// selection appends it at the end.
		addInternal(editorDefinitionPiece, newParent, selectedEditorPiece);
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Add a static text property
	// -------------------------------------------------------------------------------------------------------------------
	public void createStaticText(EditorDefinitionPiece selectedEditorPiece, RenameInteraction renameInteraction)
	{
		// create the text piece
		StaticTextEditorPiece staticText = new StaticTextEditorPiece("Text", true, false, null);
		// The second constructor argument is the resource-key flag, the third is bold and the
		// fourth is the color, matching how toggleBoldText rebuilds static text. The piece starts
		// with the key "Text".
		createNewPieceInternal(selectedEditorPiece, staticText);

		// rename may be enableable here
		renameNonTabContentsPiece(staticText, renameInteraction);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Add a vertical spacer
	// -------------------------------------------------------------------------------------------------------------------
	public void createVerticalSpacer(EditorDefinitionPiece selectedEditorPiece)
	{
		// findRowParentOf with true returns the selection itself when it is a row, otherwise its
		// nearest row ancestor.
		RowPiece rowParent = selectedEditorPiece == null ? null : findRowParentOf(selectedEditorPiece, true);
		if (rowParent == null)
		{
			// Outside a row, the spacer becomes a sibling of the selection.
			createNewPieceInternal(selectedEditorPiece, new VerticalSpacerEditorPiece());
		}
		else
		{
			// Inside a row, the row is used as the selection, so the spacer is placed after the
			// whole row in the row's parent and not inside the row.
			createNewPieceInternal(rowParent, new VerticalSpacerEditorPiece());
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// general new piece adder
	// -------------------------------------------------------------------------------------------------------------------
	private void createNewPieceInternal(EditorDefinitionPiece selectedEditorPiece, EditorDefinitionPiece pieceToAdd)
	{
		// see where we going
		EditorDefinitionPiece newParent;
		// Chooses the parent the same way addReferenceName does: the default container when
		// nothing is selected, the selected tab or panel itself, or otherwise the selected piece's
		// parent.
		if (selectedEditorPiece == null)
		{
			newParent = getAddParent();

		}
		else if (selectedEditorPiece.getClass() == TabContentsPiece.class || selectedEditorPiece.getClass() == BlankPanelPiece.class)
		{
			// user selected tab panel, just plop the property in it
			newParent = selectedEditorPiece;
		}
		else
		{
			// what's their parent?
			ParentDefinition parentOf = findParentOf(selectedEditorPiece);
			// The new piece becomes a sibling of the selected piece.
			newParent = parentOf.editorDefinitionPiece;
		}

		// bail out if first creation
		if (newParent == null)
		{
			// No container, so nothing is added and nothing is flagged.
			return;
		}

		// add after the thing they selected, or at end
		addInternal(pieceToAdd, newParent, selectedEditorPiece);
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	/**
	 * Finds the object that can handle a new tab. Either the desired object, or the ancestor of the desired object going up the hierarchy
	 */
	private EditorDefinitionPiece getAddParent()
	{
		// An empty tree has nowhere to add to.
		if (rootEditorDefinitionPieces.size() == 0)
		{
			return null;
		}

		// Starts from the first root piece; when it is not a container type the climb ends at the
		// root and null is returned.
		return getAddParent(rootEditorDefinitionPieces.get(0));
	}

	/**
	 * Returns the nearest piece, starting with the given one and moving up through its ancestors,
	 * whose exact class is a tab, tab set, blank panel or titled border.
	 */
	private EditorDefinitionPiece getAddParent(EditorDefinitionPiece editorDefinitionPiece)
	{
		// A null start means the first root piece is returned directly, with no type check.
		if (editorDefinitionPiece == null)
		{
			// null means use the first root piece
			if (rootEditorDefinitionPieces.isEmpty())
			{
				return null;
			}
			return rootEditorDefinitionPieces.get(0);
		}

		EditorDefinitionPiece foundEditorDefinitionPiece = null;
		// The loop ends once a container is found or the ancestry runs out; a root piece's
		// ParentDefinition carries a null piece, which fails the loop condition.
		for (boolean keepSearching = true; keepSearching && editorDefinitionPiece != null;)
		{
			// Rows are not in this list, so a piece inside a row climbs past the row to the row's
			// container.
			if (editorDefinitionPiece.getClass().equals(TabContentsPiece.class) || editorDefinitionPiece.getClass().equals(TabSetEditorPiece.class) || editorDefinitionPiece.getClass().equals(BlankPanelPiece.class) || editorDefinitionPiece.getClass().equals(TitledBorderEditorPiece.class))
			{
				// found it
				foundEditorDefinitionPiece = editorDefinitionPiece;
				// Stop at the first match so the innermost container wins.
				keepSearching = false;
			}
			else
			{
				// rise to my parent
				ParentDefinition parentDefinition = findParentOf(editorDefinitionPiece);

				// Null here means the piece is not in the tree at all.
				if (parentDefinition != null)
				{
					editorDefinitionPiece = parentDefinition.editorDefinitionPiece;
				}
				else
				{
					// Nowhere left to climb, so the result stays null.
					keepSearching = false;
				}
			}
		}

		// Null when neither the piece nor any ancestor is a container type.
		return foundEditorDefinitionPiece;
	}

	/**
	 * Returns the nearest RowPiece among the piece and its ancestors, or null when there is none.
	 */
	private RowPiece getRowPiece(EditorDefinitionPiece editorDefinitionPiece)
	{
		RowPiece foundRowPiece = null;
		for (boolean keepSearching = true; keepSearching && editorDefinitionPiece != null;)
		{
			// Exact class only, so subclasses of RowPiece are not matched.
			if (editorDefinitionPiece.getClass().equals(RowPiece.class))
			{
				// found it
				foundRowPiece = (RowPiece) editorDefinitionPiece;
				// After a match the loop still steps to the parent, but keepSearching is false so
				// the loop stops and the found row is kept.
				keepSearching = false;
			}

			// rise to my parent
			ParentDefinition parentDefinition = findParentOf(editorDefinitionPiece);

			// Null means the piece is outside the tree; a root piece yields a null parent piece,
			// which ends the loop through its condition.
			if (parentDefinition != null)
			{
				editorDefinitionPiece = parentDefinition.editorDefinitionPiece;
			}
			else
			{
				keepSearching = false;
			}
		}

		return foundRowPiece;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Add property displayed fields
	// -------------------------------------------------------------------------------------------------------------------
	public void addPropertyDisplayedField(ImmutableProperty selectedProperty, EditorDefinitionPiece selectedEditorPiece, SelectAttributeInteraction selectAttributeInteraction, RenameInteraction renameInteraction, TabContentsPiece selectedTabContentsPiece)
	{
		// listify
		List<ImmutableProperty> properties = new ArrayList<ImmutableProperty>();
		// Wraps the single property and passes it to the list form.
		properties.add(selectedProperty);
		addPropertyDisplayedField(properties, selectedEditorPiece, selectAttributeInteraction, renameInteraction, selectedTabContentsPiece);
	}

	/**
	 * Builds a piece for each selected property, then places the batch in one go, so the pieces
	 * stay together in the order the properties were given.
	 */
	public void addPropertyDisplayedField(List<ImmutableProperty> selectedProperties, EditorDefinitionPiece selectedEditorPiece, SelectAttributeInteraction selectAttributeInteraction, RenameInteraction renameInteraction, TabContentsPiece selectedTabContentsPiece)
	{
		// NOTE: the selected editor piece could be selected in
		// the properties tree directly, or be determined by the selection
		// of the editor tree
		if (selectedEditorPiece == null)
		{
			// When no piece is selected the default container is used instead; if that is null
			// too, getAddParent(null) below falls back to the first root piece, or to null when
			// the tree is empty.
			selectedEditorPiece = getAddParent();
		}

		List<EditorDefinitionPiece> editorDefinitionPiecesToAdd = new ArrayList<EditorDefinitionPiece>();
		// Each property gets its path from the owning editor and an attribute chosen by the user.
		for (Iterator<ImmutableProperty> iterator = selectedProperties.iterator(); iterator.hasNext();)
		{
			ImmutableProperty selectedProperty = iterator.next();

			// get the path
			String xpath = microblockDefinitionEditor.getXPath(selectedProperty);

			// determine which attribute we should use
			String attribute = microblockDefinitionEditor.promptForAttribute(selectAttributeInteraction, "value", selectedProperty);
			// Cancelling the attribute prompt for any property ends the whole call, discarding
			// pieces already built for earlier properties.
			if (attribute == null)
			{
				// user cancelled
				return;
			}

			// The path is the property's xpath with the chosen attribute, which defaults to
			// "value" in the prompt.
			PathInstance pathInstance = new PathInstance(xpath, attribute);
			PropertyInfo propertyInfo = definition.getPropertyInfo(pathInstance, true);
			// The editor type, editor hint and read-only markability are derived from this path
			// and property info before the piece is built.
			if (propertyInfo != null)
			{
				// ask the service what editor type to use
				EditorType preferredEditorType = determinePreferredEditorType(pathInstance, propertyInfo);

				// find out what editor hint to use
				Object preferredEditorHint = determinePreferredEditorHint(preferredEditorType, pathInstance);

				// find out if we should by default be marked as read only enable
				boolean isReadOnlyMarkable = microblockDefinitionEditor.shouldBeReadOnlyMarkableByDefault(pathInstance);

				// add it
				PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = new PropertyDisplayedFieldPiece(pathInstance, preferredEditorType, preferredEditorHint, null, false, true, isReadOnlyMarkable, null, null, null);

				// rename may be enableable here
				String displayNameKey = getSuggestedPropertyDisplayNameKey(selectedProperty, attribute);
				// When the property's source name has a resource-key display name, the field is
				// wrapped in a row titled with that key; otherwise the bare field is added.
				if (displayNameKey != null)
				{
					RowPiece rowPiece = new RowPiece(displayNameKey, propertyDisplayedFieldPiece);
					editorDefinitionPiecesToAdd.add(rowPiece);
				}
				else
				{
					editorDefinitionPiecesToAdd.add(propertyDisplayedFieldPiece);
				}
			}
			else
			{
				// A property the definition has no info for is skipped with a console message, and
				// the rest of the batch continues.
				System.out.println("Failed to get property from definition: " + attribute);
			}
		}
		// Nothing usable was built, so the tree is unchanged and no notification is sent.
		if (editorDefinitionPiecesToAdd.isEmpty())
		{
			return;
		}

		// search up the hierarchy for an ancestor that can have tabs added
		EditorDefinitionPiece addParent = getAddParent(selectedEditorPiece);
		// A container was found among the selection and its ancestors; otherwise the root is
		// handled separately below.
		if (addParent != null)
		{
			// A selected tab set is redirected to its first tab; get(0) assumes the tab set has at
			// least one tab.
			if (selectedEditorPiece.getClass() == TabSetEditorPiece.class)
			{
				// add to the first tab contents
				selectedEditorPiece = selectedEditorPiece.getChildPieces().get(0);
			}

			// When the target is a tab, the new pieces go to its end: the anchor becomes its last
			// child, or null for an empty tab, which appends.
			if (selectedEditorPiece.getClass() == TabContentsPiece.class)
			{
				// add to the bottom of this
				addParent = selectedEditorPiece;
				if (!addParent.getChildPieces().isEmpty())
				{
					// add after last child
					selectedEditorPiece = addParent.getChildPieces().get(addParent.getChildPieces().size() - 1);
				}
				else
				{
					// A null anchor makes addInternal append at the end of the empty tab.
					selectedEditorPiece = null;
				}
			}

			// Otherwise the pieces go after the selection inside the container. When the selection
			// is not a direct child of the container, such as a field inside a row or the
			// container itself, indexOf gives -1 and the pieces go first.
			addInternal(editorDefinitionPiecesToAdd, addParent, selectedEditorPiece);
		}
		else
		{
			// there must be no panels or tabs in root. All we can do now is add a panel and place the properties inside
			addPropertiesToAppropriateRootPiece(editorDefinitionPiecesToAdd, selectedTabContentsPiece);
		}

		// Adding fields changes the order of editable fields, so it is revalidated before
		// flagging.
		microblockDefinitionEditor.validateEditOrder();
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	/**
	 * The order of checks matters: the attribute name is tested first, then the three
	 * compiled-format paths, and only then the property's own editor type.
	 */
	private EditorType determinePreferredEditorType(Path path, PropertyInfo propertyInfo)
	{
		// if it's object id, use objid
		if ("object-instance-number".equals(path.getAttribute()))
		{
			// Any path whose attribute is "object-instance-number" gets the object-id editor,
			// whatever the property's own type.
			return EditorType.OBJID;
		}

		// if it's a detector type, use boolean
		if (CompiledFormatConstants.SMALL_PATH.equals(path) || CompiledFormatConstants.MEDIUM_PATH.equals(path) || CompiledFormatConstants.LARGE_PATH.equals(path))
		{
			// Paths equal to any of these three constants get a boolean editor.
			return EditorType.BOOL;
		}

		// Otherwise the editor type comes straight from the property info.
		return propertyInfo.getEditorType();
	}

	/**
	 * Picks a hint from the last path node's reference name first, and only then from the editor
	 * type. Example: a node named "alarm_text" gets the AlarmText hint even when its editor type
	 * is not ENUM.
	 */
	private Object determinePreferredEditorHint(EditorType editorType, Path path)
	{
		String referenceName = PathInstance.getLastNodeReferenceName(path);
		if ("property-page-text".equals(referenceName))
		{
			// Text hints are chosen by node name and apply whatever editor type was picked.
			return EditorType.ChrstrHints.PropertyPageText;
		}
		if ("alarm_text".equals(referenceName) || "return_text".equals(referenceName))
		{
			return EditorType.ChrstrHints.AlarmText;
		}
		if (editorType == EditorType.ENUM)
		{
			// ENUM editors get whatever the type produces for a null hint string.
			return editorType.convertHintStringToObject(null);
		}
		// Other types start with no hint.
		return null;
	}

	/**
	 * The display name source is the property's "reference-name" attribute when the field shows
	 * "value", and the attribute name itself otherwise. Only a resource-key association yields a
	 * key; anything else returns null, which leaves the field unwrapped.
	 */
	private String getSuggestedPropertyDisplayNameKey(ImmutableProperty property, String attribute)
	{
		String souceName = null;
		if (attribute.equals("value"))
		{
			// The property's reference name describes its value, so it is used as the lookup name.
			souceName = property.getAttribute("reference-name");
		}
		else
		{
			souceName = attribute;
		}

		ResourceAssociation association = microblockDefinitionEditor.getDisplayNameInfo(souceName);
		if (association != null && association.isResourceKey())
		{
			// The association's reference name is the resource key the row title will use.
			return association.getReferenceName();
		}
		return null;
	}

	/**
	 * Blank panels and tabs take additions themselves, a tab set passes them to its first tab, and
	 * any other piece looks for the parent of its enclosing row.
	 */
	private EditorDefinitionPiece getAppropriateParentForAdd(EditorDefinitionPiece startingEditorPiece)
	{
		if (startingEditorPiece.getClass() == BlankPanelPiece.class || startingEditorPiece.getClass() == TabContentsPiece.class)
		{
			return startingEditorPiece;
		}
		else if (startingEditorPiece.getClass() == TabSetEditorPiece.class)
		{
			if (!startingEditorPiece.getChildPieces().isEmpty())
			{
				// The first tab receives the addition; an empty tab set returns null.
				return startingEditorPiece.getChildPieces().get(0);
			}
			else
			{
				return null;
			}
		}
		else
		{
			// see if it's a row within a panel or panel within a row or obe of the Row parents
			RowPiece selectedRowPiece = getRowPiece(startingEditorPiece);
			if (selectedRowPiece != null)
			{
				ParentDefinition parentOfRow = findParentOf(selectedRowPiece);
				if (parentOfRow != null)
				{
					// A row at the root has a ParentDefinition with a null piece, so null is
					// returned for it.
					return parentOfRow.editorDefinitionPiece;
				}
			}

			ParentDefinition parentOfSelected = findParentOf(selectedRowPiece);
			if (parentOfSelected != null)
			{
				return parentOfSelected.editorDefinitionPiece;
			}
			else
			{
				// selected the root, add orphaned, an empty editor or warn about this
				return null;
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Change the property editor piece's editor
	// -------------------------------------------------------------------------------------------------------------------
	public interface EditorTypeInteraction
	{
		/**
		 * Returns the chosen type, or null when the user cancels.
		 */
		EditorType getEditorType(EditorType currentEditorType, List<EditorType> editorTypes);
	}

	/**
	 * Only the first selected piece is considered, and only when its exact class is
	 * PropertyDisplayedFieldPiece; any other selection leaves everything unchanged.
	 */
	public void changePropertyDisplayedFieldEditorType(List<EditorDefinitionPiece> selectedEditorPieceList, EditorTypeInteraction editorTypeInteraction)
	{
		if (rootEditorDefinitionPieces.isEmpty())
		{
			// no op
			return;
		}
		// Changing editor types is an advanced-mode feature; in standard mode the call does
		// nothing.
		if (!isAdvancedMode)
		{
			return;
		}
		// The selection list must not be empty here.
		EditorDefinitionPiece selectedEditorPiece = selectedEditorPieceList.get(0);
		if (selectedEditorPiece.getClass() == PropertyDisplayedFieldPiece.class)
		{
			PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = (PropertyDisplayedFieldPiece) selectedEditorPiece;

			// The full list of editor types is sorted case-insensitively by display text before it
			// is offered.
			List<EditorType> editorTypes = EditorType.getAllEditorTypes();
			// The raw Comparator casts each element to EditorType and compares their text ignoring
			// case.
			Collections.sort(editorTypes, new Comparator()
			{
				@Override
				public int compare(Object o1, Object o2)
				{
					EditorType editorType1 = (EditorType) o1;
					EditorType editorType2 = (EditorType) o2;
					return editorType1.getText().compareToIgnoreCase(editorType2.getText());
				}
			});

			// The current type is passed along with the sorted choices.
			EditorType newEditorType = editorTypeInteraction.getEditorType(propertyDisplayedFieldPiece.getEditorType(), editorTypes);
			// Null is a cancel and leaves the piece unchanged.
			if (newEditorType == null)
			{
				// user cancelled
				return;
			}

			// if the same, bail
			if (newEditorType == propertyDisplayedFieldPiece.getEditorType())
			{
				// Choosing the same type is not reported as a modification.
				return;
			}

			// change it
			propertyDisplayedFieldPiece.setEditorType(newEditorType);

			// Only reached after the type was actually changed.
			microblockDefinitionEditor.setIsModified();
			microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Change the property editor piece's hint
	// -------------------------------------------------------------------------------------------------------------------
	public interface EditHintInteraction
	{
		/**
		 * Reported when the selected property pieces do not all share the first one's editor type.
		 */
		void reportNotAllPiecesHaveTheSameEditorType();

		/**
		 * Returns the new hint text, or null when cancelled.
		 */
		String promptForNewHint(EditorType editorType, String oldHint);

		/**
		 * Reported when the entered text cannot be converted into a hint object.
		 */
		void reportNotAValidEditorHint(String editorHint);

		/**
		 * Reported when nothing selected is a property field, or when their editor type takes no
		 * hints.
		 */
		void reportNoPiecesSelectedThatSupportHints();
	}

	/**
	 * canEditHint ensures every property field in the selection shares one editor type that
	 * supports hints, so a single hint object can be applied to all of them.
	 */
	public void changePropertyDisplayedFieldEditorHint(List<EditorDefinitionPiece> editorPieces, EditHintInteraction interaction)
	{
		if (!canEditHint(editorPieces, interaction))
		{
			return;
		}

		// get the property displayed field piece
		PropertyDisplayedFieldPiece firstPropertyDisplayedFieldPiece = getFirstPropertyDisplayedFieldPiece(editorPieces);

		// get the new editor hint
		String editorHint = firstPropertyDisplayedFieldPiece.getEditorType().convertHintObjectToString(firstPropertyDisplayedFieldPiece.getEditorHint());
		// The prompt gets the editor type so it can describe valid hints for it.
		editorHint = interaction.promptForNewHint(firstPropertyDisplayedFieldPiece.getEditorType(), editorHint);
		// Null is a cancel and nothing changes.
		if (editorHint == null)
		{
			// cancelled
			return;
		}

		// get the object that represents the hint
		Object editorHintObject = null;
		// Any exception from the conversion is read as invalid input.
		try
		{
			// The text is converted once, and the same hint object is then given to every selected
			// field.
			editorHintObject = firstPropertyDisplayedFieldPiece.getEditorType().convertHintStringToObject(editorHint);
		}
		catch (Exception e)
		{
			// couldn't convert it, assume not a valid hint
			e.printStackTrace();
			// The user is told which text was rejected, and no piece is changed.
			interaction.reportNotAValidEditorHint(editorHint);
			return;
		}

		// change them all
		for (Iterator<EditorDefinitionPiece> iterator = editorPieces.iterator(); iterator.hasNext();)
		{
			// Non-property pieces in the selection are skipped without error.
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			// instanceof is used here, so subclasses of PropertyDisplayedFieldPiece are updated
			// too.
			if (editorDefinitionPiece instanceof PropertyDisplayedFieldPiece)
			{
				((PropertyDisplayedFieldPiece) editorDefinitionPiece).setEditorHint(editorHintObject);
			}
		}

		// Flagged once after all pieces are updated.
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	/**
	 * Checks in order: tree not empty, advanced mode, at least one property field, one shared
	 * editor type, and hint support. The first two fail silently; the rest report to the user.
	 */
	private boolean canEditHint(List<EditorDefinitionPiece> editorPieces, EditHintInteraction interaction)
	{
		if (rootEditorDefinitionPieces.isEmpty())
		{
			// no op
			return false;
		}
		// Hints are editable only in advanced mode.
		if (!isAdvancedMode)
		{
			return false;
		}

		// get a property displayed field piece
		PropertyDisplayedFieldPiece firstPropertyDisplayedFieldPiece = getFirstPropertyDisplayedFieldPiece(editorPieces);
		// No property field is selected.
		if (firstPropertyDisplayedFieldPiece == null)
		{
			// null means none of 'em are property displayed field pieces
			interaction.reportNoPiecesSelectedThatSupportHints();
			return false;
		}

		// make sure ALL the editor pieces have the same editor type
		if (!doAllHaveSameEditorType(editorPieces, firstPropertyDisplayedFieldPiece.getEditorType()))
		{
			// Mixed editor types could not share one hint object.
			interaction.reportNotAllPiecesHaveTheSameEditorType();
			return false;
		}

		// if they don't support hints, bail
		if (!firstPropertyDisplayedFieldPiece.getEditorType().supportsHints())
		{
			// The shared editor type takes no hints.
			interaction.reportNoPiecesSelectedThatSupportHints();
			return false;
		}

		return true;
	}

	/**
	 * Non-property pieces are ignored; property fields are compared by identity against the
	 * expected EditorType.
	 */
	private boolean doAllHaveSameEditorType(List<EditorDefinitionPiece> editorPieces, EditorType matchingEditorType)
	{
		// make sure ALL the editor pieces have the same editor type
		for (Iterator<EditorDefinitionPiece> iterator = editorPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			if (editorDefinitionPiece instanceof PropertyDisplayedFieldPiece)
			{
				EditorType thisEditorType = ((PropertyDisplayedFieldPiece) editorDefinitionPiece).getEditorType();
				if (matchingEditorType != thisEditorType)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the first property field in selection order, or null when there is none.
	 */
	private PropertyDisplayedFieldPiece getFirstPropertyDisplayedFieldPiece(List<EditorDefinitionPiece> editorPieces)
	{
		for (Iterator<EditorDefinitionPiece> iterator = editorPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			if (editorDefinitionPiece instanceof PropertyDisplayedFieldPiece)
			{
				return (PropertyDisplayedFieldPiece) editorDefinitionPiece;
			}
		}
		return null;
	}

	/**
	 * Used only when no container was found: an empty tree gets a new blank panel, otherwise the
	 * pieces go into the selected tab or into the first root piece.
	 */
	private void addPropertiesToAppropriateRootPiece(List<EditorDefinitionPiece> editorDefinitionPiecesToAdd, TabContentsPiece selectedTabContentsPiece)
	{
		if (rootEditorDefinitionPieces.size() == 0)
		{
			// add a panel at the root to stick the properties inside
			BlankPanelPiece blankPanelPiece = new BlankPanelPiece(editorDefinitionPiecesToAdd);
			// The list of new pieces is passed as the panel's child list, so it becomes the single
			// root piece's contents.
			rootEditorDefinitionPieces.add(blankPanelPiece);
		}
		else if (selectedTabContentsPiece == null)
		{
			// use the first root piece, if possible
			EditorDefinitionPiece firstPiece = rootEditorDefinitionPieces.get(0);
			// With a root tab set the pieces are appended to its first tab, which must exist.
			if (firstPiece instanceof TabSetEditorPiece)
			{
				// use the first tab panel
				EditorDefinitionPiece tabContentsPiece = firstPiece.getChildPieces().get(0);
				// Appended straight to the end, without anchor handling.
				tabContentsPiece.getChildPieces().addAll(editorDefinitionPiecesToAdd);
			}
			else if (firstPiece instanceof BlankPanelPiece)
			{
				// A root blank panel takes the pieces at its end.
				firstPiece.getChildPieces().addAll(editorDefinitionPiecesToAdd);
			}
			else
			{
				// Any other root type adds nothing, but the caller still flags and notifies
				// afterwards.
				System.out.println("Unknown root type!");
			}
		}
		else
		{
			// user has a tab contents panel selected, add the property to it
			selectedTabContentsPiece.getChildPieces().addAll(editorDefinitionPiecesToAdd);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Put multiple selections on a row
	// -------------------------------------------------------------------------------------------------------------------
	public void groupOntoSingleRow(List<EditorDefinitionPiece> selectedEditorPieces)
	{
		// must be at least two selected for this to work
		if (selectedEditorPieces.size() == 1)
		{
			// A single selection changes nothing; an empty one reaches groupUnderNewParent, which
			// does nothing for fewer than one piece.
			return;
		}

		// wrap the set in a row
		groupUnderNewParent(selectedEditorPieces, new NewPieceFactory()
		{
			// The factory is called with the detached selection list and the title of the row the
			// first piece sat in, if any.
			@Override
			public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List<EditorDefinitionPiece> newChildrenPieces)
			{
				// unwrap any rows in this set
				removeRowsAndConvertHeadersToText(newChildrenPieces);

				// The flattened list becomes the children of the new row, titled with the
				// suggested key, which may be null.
				return new RowPiece(suggestedDisplayNameKey, newChildrenPieces);
			}
		});
	}

	/**
	 * Replaces the contents of the given list in place with a version where every row in it is
	 * replaced by its children, and a non-blank row title becomes a leading static text. Only
	 * pieces directly in the list are examined.
	 */
	private void removeRowsAndConvertHeadersToText(List<EditorDefinitionPiece> editorDefinitionPieces)
	{
		// result is a new list all the tree level and below rows have been expunged
		List<EditorDefinitionPiece> results = new ArrayList<EditorDefinitionPiece>();

		// Processes each piece in order, so the flattened list keeps the original order.
		for (Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();

			// Exact class only; subclasses of RowPiece are kept whole.
			if (editorDefinitionPiece.getClass() == RowPiece.class)
			{
				// expunge 'em
				RowPiece rowPiece = (RowPiece) editorDefinitionPiece;

				// Blank or whitespace-only titles are dropped. Example: [Row("Speed"){F}, T]
				// becomes [Static("Speed"), F, T].
				if (rowPiece.getDisplayNameKey() != null && !rowPiece.getDisplayNameKey().trim().equals(""))
				{
					// keep the row's title as static text
					StaticTextEditorPiece staticTextEditorPiece = new StaticTextEditorPiece(rowPiece.getDisplayNameKey(), true, false, null);
					// The title becomes static text using its key as a resource key, not bold,
					// with no color.
					results.add(staticTextEditorPiece);
				}

				// add all their children to the parent
				results.addAll(rowPiece.getChildPieces());
			}
			else
			{
				// just add it
				results.add(editorDefinitionPiece);
			}
		}

		// replace contents of editorDefinitionPieces
		editorDefinitionPieces.clear();
		// The list is refilled rather than replaced because the caller passes this same list
		// object on to the new RowPiece.
		editorDefinitionPieces.addAll(results);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Add a titled border around a selection
	// -------------------------------------------------------------------------------------------------------------------
	public void groupIntoTitledBorder(final List<EditorDefinitionPiece> selectedEditorPieces, final RenameInteraction renameInteraction)
	{
		// filter 'em out to just the row level children
		List<EditorDefinitionPiece> rowLevelPieces = getRowLevelPieces(selectedEditorPieces);

		// wrap the set in an titled border
		groupUnderNewParent(rowLevelPieces, new NewPieceFactory()
		{
			// Asks for a title each time a border is made, seeded with the name of the row the
			// first piece was in.
			@Override
			public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List newChildrenPieces)
			{
				// get the name of the panel to add
				String newString = renameInteraction.promptForNewDisplayNameKey("Enter a title", suggestedDisplayNameKey, microblockDefinitionEditor.getResourceEditor());
				// The border receives the detached pieces, which were reduced to row level before
				// grouping.
				return new TitledBorderEditorPiece(newString, newChildrenPieces);
			}
		});
	}

	/**
	 * Puts the selected pieces under a new container made by the factory, placed where the first
	 * selected piece was. Pieces that are not siblings of the first are also pulled out of their
	 * own places and gathered in.
	 */
	private void groupUnderNewParent(List<EditorDefinitionPiece> selectedEditorPieces, NewPieceFactory newPieceFactory)
	{
		// An empty selection does nothing.
		if (selectedEditorPieces.size() < 1)
		{
			// no-op
			return;
		}

		// prune the selected pieces removing any where an ancestor is already in there
		removePiecesWithAncestorsInList(selectedEditorPieces);

		// get parent's parent so we can inject another level
		EditorDefinitionPiece firstPiece = selectedEditorPieces.get(0);
		// The anchor marks where the new container will go; it starts as the first selected piece.
		EditorDefinitionPiece indexedPiece = firstPiece;
		ParentDefinition parent = findParentOf(firstPiece);
		// Root pieces and pieces outside the tree cannot be grouped here.
		if (parent == null || parent.editorDefinitionPiece == null)
		{
			// no op
			return;
		}

		// Only a selection inside a row supplies a suggested name.
		String displayNameKey = null;

		// When the first piece is inside a row, grouping happens one level up: the row's title
		// becomes the suggestion, the row becomes the anchor, and the row's parent becomes the
		// parent.
		if (parent.editorDefinitionPiece.getClass() == RowPiece.class)
		{
			// could be in an empty row
			displayNameKey = ((RowPiece) parent.editorDefinitionPiece).getDisplayNameKey();
			// The whole row, not the piece inside it, marks the position.
			indexedPiece = parent.editorDefinitionPiece;
			// For a row at the root this gives a null parent piece, which the next search does not
			// expect.
			parent = findParentOf(parent.editorDefinitionPiece);
		}

		// The parent's own position is remembered before removal, because removing the selection
		// may cascade and take the parent away.
		int parentIndex = 0;

		// find 'em
		ParentDefinition grandParent = findParentOf(parent.editorDefinitionPiece);
		// A null grandparent piece means the parent sits in the root list.
		if (grandParent.editorDefinitionPiece != null)
		{
			// remember and send in the ref
			parentIndex = grandParent.editorDefinitionPiece.getChildPieces().indexOf(parent.editorDefinitionPiece);
		}
		else
		{
			// For a root-level parent its position in the root list is what is kept.
			parentIndex = rootEditorDefinitionPieces.indexOf(parent.editorDefinitionPiece);
		}

		// The anchor's position is taken before anything is removed, because removal shifts
		// indexes.
		int index = parent.editorDefinitionPiece.getChildPieces().indexOf(indexedPiece);

		// remove the selection; an emptied parent may be removed as well and is re-added below
		removeInternal(selectedEditorPieces);

		// index will now be one above the previous selection, since the last possible index
		// of the set removed was one above... as in old index - 1 == new index

		// reinsert at the location of low level
		index--;

		// replace parent if necessary
		if (grandParent.editorDefinitionPiece != null)
		{
			// When the cascade removed the now-empty parent (a row or titled border), it is put
			// back at its old position before the new container goes into it.
			if (!grandParent.editorDefinitionPiece.getChildPieces().contains(parent.editorDefinitionPiece))
			{
				// Re-inserting at the remembered index keeps the parent where it was in the
				// grandparent's list.
				grandParent.editorDefinitionPiece.getChildPieces().add(parentIndex, parent.editorDefinitionPiece);
			}
		}
		else
		{
			if (!rootEditorDefinitionPieces.contains(parent.editorDefinitionPiece))
			{
				// Same re-insertion for a parent that lived in the root list.
				rootEditorDefinitionPieces.add(parentIndex, parent.editorDefinitionPiece);
			}
		}

		// create the new parent around the selection
		EditorDefinitionPiece newParentPiece = newPieceFactory.createNewPiece(displayNameKey, selectedEditorPieces);
		// The index was lowered by one because addInternal inserts after it. Example: children [A,
		// X, B] with X selected at index 1: after removal [A, B], index 0, the new container is
		// inserted at 1, giving [A, New{X}, B].
		addInternal(newParentPiece, parent.editorDefinitionPiece, index);

		// done
		microblockDefinitionEditor.setIsModified();
		// Flagged once after the whole regroup.
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	/**
	 * Keeps only the topmost selected pieces, so a piece is not regrouped apart from an ancestor
	 * that is also selected. Example: [Border, FieldInsideBorder] becomes [Border].
	 */
	private void removePiecesWithAncestorsInList(List<EditorDefinitionPiece> editorPieces)
	{
		// make a copy
		List<EditorDefinitionPiece> copyOfEditorPieces = new ArrayList<EditorDefinitionPiece>(editorPieces);

		// Iterates the original so its iterator can remove entries, while comparisons run against
		// the unchanged copy.
		for (Iterator<EditorDefinitionPiece> originalIterator = editorPieces.iterator(); originalIterator.hasNext();)
		{
			EditorDefinitionPiece originalEditorDefinitionPiece = originalIterator.next();

			boolean hasAncestor = false;
			// The inner loop stops at the first selected ancestor found.
			for (Iterator<EditorDefinitionPiece> copyIterator = copyOfEditorPieces.iterator(); copyIterator.hasNext() && !hasAncestor;)
			{
				EditorDefinitionPiece copyOfEditorDefinitionPiece = copyIterator.next();
				// Identity check so a piece is not tested against itself.
				if (copyOfEditorDefinitionPiece != originalEditorDefinitionPiece)
				{
					// Asks whether the other selected piece is an ancestor of this one, at any
					// depth.
					hasAncestor = isAncestorOf(originalEditorDefinitionPiece, copyOfEditorDefinitionPiece);
				}
			}

			// bail if this guy has a parent
			if (hasAncestor)
			{
				// remove it
				originalIterator.remove();
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Get the paths of the property editor pieces
	// -------------------------------------------------------------------------------------------------------------------
	public List<Path> getPropertyPaths(List<EditorDefinitionPiece> selectedEditorPieces)
	{
		// Collects property paths from the selected pieces only, without looking into their
		// children.
		List<Path> paths = new ArrayList<Path>();

		for (EditorDefinitionPiece selectedEditorPiece : selectedEditorPieces)
		{
			// Exact class matches for property fields and radio buttons; other pieces contribute
			// no path.
			if (selectedEditorPiece.getClass() == PropertyDisplayedFieldPiece.class)
			{
				PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = (PropertyDisplayedFieldPiece) selectedEditorPiece;
				Path propertyPath = propertyDisplayedFieldPiece.getPropertyPath();
				paths.add(propertyPath);
			}
			else if (selectedEditorPiece.getClass() == RadioButtonPiece.class)
			{
				RadioButtonPiece propertyDisplayedFieldPiece = (RadioButtonPiece) selectedEditorPiece;
				Path propertyPath = propertyDisplayedFieldPiece.getPropertyPath();
				paths.add(propertyPath);
			}
		}
		return paths;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Rename a piece that isn't a tab contents panel
	// -------------------------------------------------------------------------------------------------------------------
	public void renameNonTabContentsPiece(final EditorDefinitionPiece selectedEditorPiece, final RenameInteraction renameInteraction)
	{
		// filter for null
		if (selectedEditorPiece == null)
		{
			// Nothing to rename.
			return;
		}

		// Property fields and reference name pieces have no name of their own, so the name goes on
		// a row: their existing row if there is one, or a new untitled row wrapped around them.
		if (selectedEditorPiece instanceof ReferenceNameEditorPiece || selectedEditorPiece instanceof PropertyDisplayedFieldPiece)
		{
			// these guys don't support names, so wrap them in an empty row and rename that
			ParentDefinition parent = findParentOf(selectedEditorPiece);
			// Null means the piece is not in the tree.
			if (parent != null)
			{
				// A piece already in a row has the row renamed instead.
				if (parent.editorDefinitionPiece instanceof RowPiece)
				{
					// user has a row, just rename the row
					renameNonTabContentsPiece(parent.editorDefinitionPiece, renameInteraction);
				}
				else
				{
					// wrap the current piece with an empty row
					RowPiece newRowPiece = new RowPiece(null, selectedEditorPiece);

					// insert the new row piece
					addInternal(newRowPiece, parent.editorDefinitionPiece, selectedEditorPiece);

					// remove the old version
					parent.editorDefinitionPiece.getChildPieces().remove(selectedEditorPiece);

					// rename it (again)
					renameNonTabContentsPiece(newRowPiece, renameInteraction);
				}
			}
			else
			{
				System.out.println("Null parent! Not sure what to do.");
			}
		}
		else if (selectedEditorPiece instanceof RowPiece)
		{
			// Rows, titled borders and static text are renamed by building a same-kind replacement
			// with the new key; rows and borders match with instanceof, static text by exact
			// class.
			renameNamedPiece((NamedPiece) selectedEditorPiece, renameInteraction, new NewPieceFactory()
			{
				@Override
				public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List newChildrenPieces)
				{
					return new RowPiece(suggestedDisplayNameKey, newChildrenPieces);
				}
			});
		}
		else if (selectedEditorPiece instanceof TitledBorderEditorPiece)
		{
			renameNamedPiece((NamedPiece) selectedEditorPiece, renameInteraction, new NewPieceFactory()
			{
				@Override
				public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List newChildrenPieces)
				{
					return new TitledBorderEditorPiece(suggestedDisplayNameKey, newChildrenPieces);
				}
			});
		}
		else if (selectedEditorPiece.getClass() == StaticTextEditorPiece.class)
		{
			renameNamedPiece((NamedPiece) selectedEditorPiece, renameInteraction, new NewPieceFactory()
			{
				@Override
				public EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List newChildrenPieces)
				{
					// The replacement keeps the old text's bold setting and color, but always sets
					// the resource-key flag to true.
					return new StaticTextEditorPiece(suggestedDisplayNameKey, true, ((StaticTextEditorPiece) selectedEditorPiece).isBold(), ((StaticTextEditorPiece) selectedEditorPiece).getColor());
				}
			});
		}
		else
		{
			// rise to my parent
			ParentDefinition parentOf = findParentOf(selectedEditorPiece);
			// Any other piece passes the rename up to its parent; a root piece has a null parent
			// piece, which ends the recursion at the null check.
			if (parentOf != null)
			{
				// Climbing continues until a named piece, a field or the root is reached.
				renameNonTabContentsPiece(parentOf.editorDefinitionPiece, renameInteraction);
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Rename a row piece or a child of a row piece
	// -------------------------------------------------------------------------------------------------------------------
	public void renameRowPieceOrChildOfRowPiece(EditorDefinitionPiece selectedEditorPiece, RenameInteraction renameInteraction)
	{
		// get old display name key
		String displayNameKey = null;
		// Passing true means a selected row is used as is; otherwise the nearest row ancestor is
		// taken.
		RowPiece oldRowPiece = findRowParentOf(selectedEditorPiece, true);
		if (oldRowPiece != null)
		{
			// The current title seeds the prompt; it stays null when there is no row.
			displayNameKey = oldRowPiece.getDisplayNameKey();
		}

		// prompt for the new one
		String newDisplayNameKey = renameInteraction.promptForNewDisplayNameKey("Rename Row", displayNameKey, microblockDefinitionEditor.getResourceEditor());
		// Null is a cancel and leaves the tree unchanged.
		if (newDisplayNameKey == null)
		{
			// user cancelled
			return;
		}

		// Without a row, a non-empty name wraps the piece in a new titled row; an empty name does
		// nothing.
		if (oldRowPiece == null)
		{
			// wrap the new piece in a row
			if ("".equals(newDisplayNameKey))
			{
				// can't go from null to null
				return;
			}

			// rise to my parent
			ParentDefinition parent = findParentOf(selectedEditorPiece);
			// The piece is not in the tree.
			if (parent == null)
			{
				System.out.println("Can only rename row-level items this way!");
				return;
			}

			// wrap the selected guy in a row
			RowPiece newRowPiece = new RowPiece(newDisplayNameKey, selectedEditorPiece);
			// The new row goes right after the piece, and the next step removes the piece's old
			// entry, so the row takes its place.
			addInternal(newRowPiece, parent.editorDefinitionPiece, selectedEditorPiece);
			// Removal uses equals on the parent's child list.
			parent.editorDefinitionPiece.getChildPieces().remove(selectedEditorPiece);
		}
		else
		{
			// rise to my parent
			ParentDefinition parent = findParentOf(oldRowPiece);

			// add a new row
			RowPiece newRowPiece = new RowPiece(newDisplayNameKey, oldRowPiece.getChildPieces());
			// The replacement row gets the old row's children and is inserted after it. An empty
			// name is kept as "" here, unlike renameNamedPiece, which turns it into null.
			addInternal(newRowPiece, parent.editorDefinitionPiece, oldRowPiece);
			// Removing the old row after inserting the new one keeps the row at the same position.
			parent.editorDefinitionPiece.getChildPieces().remove(oldRowPiece);
		}

		// all set
		microblockDefinitionEditor.setIsModified();
		// Flagged only after the tree was changed.
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Generic renamer
	// -------------------------------------------------------------------------------------------------------------------
	public void renameNamedPiece(NamedPiece selectedEditorPiece, RenameInteraction renameInteraction, NewPieceFactory newPieceFactory)
	{
		// prompt
		String displayNameKey = selectedEditorPiece.getDisplayNameKey();
		// The current key seeds the prompt.
		String newDisplayNameKey = renameInteraction.promptForNewDisplayNameKey("Rename", displayNameKey, microblockDefinitionEditor.getResourceEditor());
		if (newDisplayNameKey == null)
		{
			// user canceled
			return;
		}

		// use null if they use "" to delete the name
		if (newDisplayNameKey.equals(""))
		{
			// An empty answer clears the name, stored as null.
			newDisplayNameKey = null;
		}

		// rise to my parent
		ParentDefinition parent = findParentOf(selectedEditorPiece);

		// have the factory make one just like the old one except with a new name
		EditorDefinitionPiece newPiece = newPieceFactory.createNewPiece(newDisplayNameKey, selectedEditorPiece.getChildPieces());

		// swap places
		addInternal(newPiece, parent.editorDefinitionPiece, selectedEditorPiece);
		// The replacement was inserted just after the original, so removing the original leaves it
		// in the same slot. Example: [A, Old, B] becomes [A, Old, New, B], then [A, New, B].
		parent.editorDefinitionPiece.getChildPieces().remove(selectedEditorPiece);

		// all set
		microblockDefinitionEditor.setIsModified();
		// Flagged only after the swap.
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	private interface NewPieceFactory
	{
		/**
		 * Builds a replacement piece with the given key and children.
		 */
		EditorDefinitionPiece createNewPiece(String suggestedDisplayNameKey, List<EditorDefinitionPiece> newChildrenPieces);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Rename a tab contents panel
	// -------------------------------------------------------------------------------------------------------------------
	public void renameTabContentsPiece(TabContentsPiece tabContentsPiece, RenameInteraction renameInteraction)
	{
		// make sure we in a situation where we do something
		if (tabContentsPiece == null)
		{
			// Nothing to rename.
			return;
		}

		// rise to my parent
		ParentDefinition parentOf = findParentOf(tabContentsPiece);
		// Only tabs inside a parent piece (a tab set) can be renamed here.
		if (parentOf == null || parentOf.editorDefinitionPiece == null)
		{
			// no op
			return;
		}

		// prompt
		String displayNameKey = tabContentsPiece.getDisplayNameKey();
		// The current key seeds the prompt; null is a cancel.
		String newDisplayNameKey = renameInteraction.promptForNewDisplayNameKey("Rename Tab", displayNameKey, microblockDefinitionEditor.getResourceEditor());
		if (newDisplayNameKey == null)
		{
			// user canceled
			return;
		}

		// create a new one since changing the display name in place may not trigger the right stuff
		TabContentsPiece newTabContentsPiece = new TabContentsPiece(newDisplayNameKey, tabContentsPiece.getChildPieces(), false);

		// add it before the old one
		int indexToAdd = parentOf.editorDefinitionPiece.getChildPieces().indexOf(tabContentsPiece);
		// Inserting at the old tab's index pushes the old tab one place to the right, and the next
		// step removes it, so the renamed tab ends at the original position.
		parentOf.editorDefinitionPiece.getChildPieces().add(indexToAdd, newTabContentsPiece);

		// swap places
		parentOf.editorDefinitionPiece.getChildPieces().remove(tabContentsPiece);

		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Parent search
	// -------------------------------------------------------------------------------------------------------------------
	private class ParentDefinition
	{
		/**
		 * Null stands for the root list. findParentOf returns this holder with a null piece for
		 * root pieces and returns no holder at all for pieces outside the tree, and callers rely
		 * on that difference.
		 */
		EditorDefinitionPiece editorDefinitionPiece; // null for root

		public ParentDefinition()
		{
		}

		public ParentDefinition(EditorDefinitionPiece editorDefinitionPiece)
		{
			this.editorDefinitionPiece = editorDefinitionPiece;
		}
	}

	/**
	 * Depth-first search from each root piece, returning the first piece whose child list contains
	 * the sought one by equals. The cost grows with tree size, and several callers run it inside
	 * loops.
	 */
	private ParentDefinition findParentOf(EditorDefinitionPiece soughtEditorDefinitionPiece)
	{
		if (soughtEditorDefinitionPiece == null)
		{
			return null;
		}
		// Root membership is checked first, so a root piece always gets the root holder.
		if (rootEditorDefinitionPieces.contains(soughtEditorDefinitionPiece))
		{
			// the obvious root
			return new ParentDefinition();
		}

		EditorDefinitionPiece parentOfEditorDefinitionPiece = null;
		// Stops at the first root subtree that holds the piece.
		for (Iterator<EditorDefinitionPiece> iterator = rootEditorDefinitionPieces.iterator(); iterator.hasNext() && parentOfEditorDefinitionPiece == null;)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			parentOfEditorDefinitionPiece = findParentInternal(editorDefinitionPiece, soughtEditorDefinitionPiece);
		}
		if (parentOfEditorDefinitionPiece == null)
		{
			return null;
		}
		return new ParentDefinition(parentOfEditorDefinitionPiece);
	}

	/**
	 * Checks direct children before recursing, so the nearest match in this subtree is returned.
	 */
	private EditorDefinitionPiece findParentInternal(EditorDefinitionPiece parentEditorDefinitionPiece, EditorDefinitionPiece soughtEditorDefinitionPiece)
	{
		if (parentEditorDefinitionPiece.getChildPieces().contains(soughtEditorDefinitionPiece))
		{
			return parentEditorDefinitionPiece;
		}

		EditorDefinitionPiece foundDefinitionPiece = null;
		for (Iterator<EditorDefinitionPiece> iterator = parentEditorDefinitionPiece.getChildPieces().iterator(); iterator.hasNext() && foundDefinitionPiece == null;)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			foundDefinitionPiece = findParentInternal(editorDefinitionPiece, soughtEditorDefinitionPiece);
		}

		return foundDefinitionPiece;
	}

	/**
	 * True when the supposed ancestor contains the piece at any depth.
	 */
	private boolean isAncestorOf(EditorDefinitionPiece editorDefinitionPiece, EditorDefinitionPiece supposedAncestorPiece)
	{
		if (editorDefinitionPiece == null)
		{
			return false;
		}
		// A root piece has no ancestor piece; only a null supposed ancestor matches it.
		if (rootEditorDefinitionPieces.contains(editorDefinitionPiece))
		{
			// root is only ancestor of null
			return supposedAncestorPiece == null;
		}

		// Direct child check before the deeper search.
		if (supposedAncestorPiece.getChildPieces().contains(editorDefinitionPiece))
		{
			return true;
		}

		boolean isAncestor = false;
		for (Iterator<EditorDefinitionPiece> iterator = supposedAncestorPiece.getChildPieces().iterator(); iterator.hasNext() && !isAncestor;)
		{
			EditorDefinitionPiece otherEditorDefinitionPiece = iterator.next();
			// Searches each child's subtree until the piece is found.
			isAncestor = isAncestorInternal(otherEditorDefinitionPiece, editorDefinitionPiece);
		}
		return isAncestor;
	}

	/**
	 * Recursive helper; true when the piece is found anywhere below the given one.
	 */
	private boolean isAncestorInternal(EditorDefinitionPiece currentSearchingParentEditorDefinitionPiece, EditorDefinitionPiece soughtEditorDefinitionPiece)
	{
		if (currentSearchingParentEditorDefinitionPiece.getChildPieces().contains(soughtEditorDefinitionPiece))
		{
			return true;
		}

		boolean isParent = false;
		for (Iterator<EditorDefinitionPiece> iterator = currentSearchingParentEditorDefinitionPiece.getChildPieces().iterator(); iterator.hasNext() && !isParent;)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			isParent = isAncestorInternal(editorDefinitionPiece, soughtEditorDefinitionPiece);
		}

		return isParent;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Moves a tab piece up (to the left) in the list
	// -------------------------------------------------------------------------------------------------------------------
	public void moveTabBefore(TabContentsPiece tabContentsPiece)
	{
		// Moves the tab one step toward the start of its tab set.
		moveTabInternal(tabContentsPiece, true);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Moves a tab piece down (to the right) in the list
	// -------------------------------------------------------------------------------------------------------------------
	public void moveTabAfter(TabContentsPiece tabContentsPiece)
	{
		// Moves the tab one step toward the end of its tab set.
		moveTabInternal(tabContentsPiece, false);
	}

	/**
	 * Root-level or unknown tabs are ignored; otherwise the tab is reordered within its parent's
	 * child list.
	 */
	private void moveTabInternal(TabContentsPiece tabContentsPiece, boolean moveBefore)
	{
		// rise to my parent
		ParentDefinition parentOf = findParentOf(tabContentsPiece);
		if (parentOf == null || parentOf.editorDefinitionPiece == null)
		{
			// no op
			return;
		}

		// call the list moveup method
		List<EditorDefinitionPiece> originalEditorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
		originalEditorDefinitionPieces.add(tabContentsPiece);
		moveInternal(originalEditorDefinitionPieces, moveBefore, parentOf.editorDefinitionPiece.getChildPieces());
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Moves editor pieces up (to the left) in the list
	// -------------------------------------------------------------------------------------------------------------------
	public void moveRowLevelPiecesBefore(List<EditorDefinitionPiece> originalEditorDefinitionPieces)
	{
		// When every selected piece is inside a table cell, the table reorders the cells and the
		// row-level move is skipped.
		if (moveTablePiecesBefore(originalEditorDefinitionPieces, true))
		{
			return;
		}

		// make sure they all share a common parent
		List<EditorDefinitionPiece> editorDefinitionPieces = getRowLevelPieces(originalEditorDefinitionPieces);
		// Pieces are raised to row level and must all share one parent piece; selections spread
		// over several parents, or at the root, are not moved.
		EditorDefinitionPiece parent = getSingleParentIfAllHaveSameParent(editorDefinitionPieces);
		if (parent == null)
		{
			return;
		}

		// move 'em
		moveInternal(editorDefinitionPieces, true, parent.getChildPieces());
	}

	/**
	 * The boolean picks the direction: true moves cells earlier, false later. False is returned
	 * when the selection is not entirely inside table cells, so the caller falls back to the
	 * row-level move.
	 */
	private boolean moveTablePiecesBefore(List<EditorDefinitionPiece> originalEditorDefinitionPieces, boolean moveBefore)
	{
		if (originalEditorDefinitionPieces.isEmpty())
		{
			return false;
		}

		// make sure they're all cells and the first one is in a table
		List<TableCellEditorPiece> selectedTableCells = getSelectedTableCells(originalEditorDefinitionPieces);
		if (selectedTableCells == null)
		{
			return false;
		}

		// there's just one table for the first one if we here
		TableCellEditorPiece firstTableCellEditorPiece = selectedTableCells.get(0);
		// The first cell's parent is cast to a table.
		ParentDefinition tableParent = findParentOf(firstTableCellEditorPiece);
		if (tableParent == null)
		{
			return false;
		}

		// let the table do it
		TableEditorPiece table = (TableEditorPiece) tableParent.editorDefinitionPiece;
		// The table does the actual reordering of its cells.
		table.moveCells(selectedTableCells, moveBefore);

		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);

		// True tells the caller the move is done.
		return true;
	}

	/**
	 * Maps each selected piece to its enclosing table cell. A single piece outside any cell makes
	 * the whole result null; two pieces in one cell add that cell twice.
	 */
	private List<TableCellEditorPiece> getSelectedTableCells(List<EditorDefinitionPiece> originalEditorDefinitionPieces)
	{
		List<TableCellEditorPiece> tableCells = new ArrayList<TableCellEditorPiece>();

		// go over the selection and return null if something isn't
		for (Iterator<EditorDefinitionPiece> iterator = originalEditorDefinitionPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();

			// return null (NOT tableCells) if any are not tbale cells
			TableCellEditorPiece tableCellAncestor = getTableCellAncestorOf(editorDefinitionPiece);
			// Returns null, not the partial list, so a mixed selection is handled as ordinary
			// pieces.
			if (tableCellAncestor == null)
			{
				return null;
			}
			tableCells.add(tableCellAncestor);
		}
		// Null for an empty selection as well.
		if (tableCells.isEmpty())
		{
			return null;
		}
		return tableCells;
	}

	/**
	 * Returns the piece itself when its exact class is a table cell, otherwise the nearest cell
	 * ancestor; root pieces return null.
	 */
	private TableCellEditorPiece getTableCellAncestorOf(EditorDefinitionPiece supposedAncestorPiece)
	{
		if (rootEditorDefinitionPieces.contains(supposedAncestorPiece))
		{
			return null;
		}
		if (supposedAncestorPiece.getClass() == TableCellEditorPiece.class)
		{
			return (TableCellEditorPiece) supposedAncestorPiece;
		}

		// walk up!
		for (ParentDefinition parentOf = findParentOf(supposedAncestorPiece); parentOf != null && parentOf.editorDefinitionPiece != null; parentOf = findParentOf(parentOf.editorDefinitionPiece))
		{
			// Exact class match only.
			if (parentOf.editorDefinitionPiece.getClass() == TableCellEditorPiece.class)
			{
				return (TableCellEditorPiece) parentOf.editorDefinitionPiece;
			}
		}

		return null;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Moves the list to the right (after)
	// -------------------------------------------------------------------------------------------------------------------
	public void moveRowLevelPiecesAfter(List<EditorDefinitionPiece> originalEditorDefinitionPieces)
	{
		// Same as moveRowLevelPiecesBefore but moving later.
		if (moveTablePiecesBefore(originalEditorDefinitionPieces, false))
		{
			return;
		}

		// make sure they all share a common parent
		List<EditorDefinitionPiece> editorDefinitionPieces = getRowLevelPieces(originalEditorDefinitionPieces);
		EditorDefinitionPiece parent = getSingleParentIfAllHaveSameParent(editorDefinitionPieces);
		if (parent == null)
		{
			return;
		}

		// move 'em
		moveInternal(editorDefinitionPieces, false, parent.getChildPieces());
	}

	/**
	 * Reorders a copy through ReorderableList's moveUp or moveDown, then writes the result back
	 * into the original list so the owning parent keeps the same list object.
	 */
	private void moveInternal(List<EditorDefinitionPiece> editorDefinitionPieces, boolean moveBefore, List<EditorDefinitionPiece> moveWithinList)
	{
		// call the list moveup method
		ReorderableList<EditorDefinitionPiece> list = new ReorderableList<EditorDefinitionPiece>(new ArrayList<EditorDefinitionPiece>(moveWithinList));
		if (moveBefore)
		{
			list.moveUp(editorDefinitionPieces);
		}
		else
		{
			list.moveDown(editorDefinitionPieces);
		}

		// copy the new list back into the old list
		moveWithinList.clear();
		// The live list is cleared and refilled in the new order.
		moveWithinList.addAll(list);

		// Flagged on every call, whether or not a position actually changed.
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	/**
	 * Returns the parent piece shared by all the given pieces, or null when they differ, are
	 * empty, or sit at the root, whose parent piece is null.
	 */
	private EditorDefinitionPiece getSingleParentIfAllHaveSameParent(List<EditorDefinitionPiece> pieces)
	{
		if (pieces.isEmpty())
		{
			return null;
		}
		Iterator<EditorDefinitionPiece> iterator = pieces.iterator();

		// prime the loop with the parent
		EditorDefinitionPiece editorDefinitionPiece = iterator.next();
		// The first piece's parent is the reference for all the others.
		ParentDefinition parent = findParentOf(editorDefinitionPiece);

		// see if they're all the same
		boolean hasSameParent = true;
		for (; iterator.hasNext() && hasSameParent;)
		{
			EditorDefinitionPiece otherEditorDefinitionPiece = iterator.next();
			ParentDefinition otherParent = findParentOf(otherEditorDefinitionPiece);
			// Parents are compared by identity.
			hasSameParent = otherParent.editorDefinitionPiece == parent.editorDefinitionPiece;
		}

		// A mismatch anywhere means no single parent.
		if (!hasSameParent)
		{
			return null;
		}
		return parent.editorDefinitionPiece;
	}

	/**
	 * Replaces each piece inside a row by that row and keeps any other piece as is, dropping
	 * repeats but keeping first-seen order. Example: [F1 in row R, F2 in R, border B] becomes [R,
	 * B].
	 */
	private List<EditorDefinitionPiece> getRowLevelPieces(List<EditorDefinitionPiece> listOfEditorDefinitionPieces)
	{
		// new list
		List<EditorDefinitionPiece> rowLevelPieces = new ArrayList<EditorDefinitionPiece>();

		for (EditorDefinitionPiece editorDefinitionPiece : listOfEditorDefinitionPieces)
		{
			// false means a selected row is not returned as its own row; an enclosing row above it
			// is sought instead.
			RowPiece rowParent = findRowParentOf(editorDefinitionPiece, false);

			if (rowParent == null)
			{
				// just add this guy
				if (!rowLevelPieces.contains(editorDefinitionPiece))
				{
					// A piece not inside any row stands for itself.
					rowLevelPieces.add(editorDefinitionPiece);
				}
			}
			else
			{
				// add his or her row
				if (!rowLevelPieces.contains(rowParent))
				{
					// Several pieces in one row add that row only once.
					rowLevelPieces.add(rowParent);
				}
			}
		}

		return rowLevelPieces;
	}

	/**
	 * Searches up from the piece for the nearest row ancestor; with the flag set a piece that is
	 * itself a row is returned directly.
	 */
	private RowPiece findRowParentOf(EditorDefinitionPiece editorDefinitionPiece, boolean returnSpecifiedPieceIfItsARow)
	{
		// Exact class check for the piece itself.
		if (returnSpecifiedPieceIfItsARow && editorDefinitionPiece.getClass() == RowPiece.class)
		{
			return (RowPiece) editorDefinitionPiece;
		}

		RowPiece foundRowPiece = null;

		// search up the ancestors for a row
		ParentDefinition parent = findParentOf(editorDefinitionPiece);
		// Stops at a row, at the root (null parent piece) or when the piece is outside the tree.
		for (; parent != null && parent.editorDefinitionPiece != null && foundRowPiece == null;)
		{
			// The cursor moves up before the test, so the next search starts from this ancestor.
			editorDefinitionPiece = parent.editorDefinitionPiece;
			if (parent.editorDefinitionPiece.getClass() == RowPiece.class)
			{
				// we got it
				foundRowPiece = (RowPiece) parent.editorDefinitionPiece;
			}
			else
			{
				// walk up and search again
				parent = findParentOf(editorDefinitionPiece);
			}
		}
		return foundRowPiece;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Move controls from the main pane to a tabbed pane within the main pane
	// -------------------------------------------------------------------------------------------------------------------
	public interface MoveToTabbedPaneInteraction
	{
		/**
		 * Given the source tab and the candidate tabs, returns the destination tab, or null to
		 * cancel.
		 */
		TabContentsPiece selectDestinationTabContentsPiece(TabContentsPiece oldContentsPiece, List tabbedContentsPieces);
	}

	/**
	 * Moves the selected pieces, raised to row level, from their tab to another tab in the root
	 * tab set, appending them at the end there.
	 */
	public void moveToTabbedPane(List<EditorDefinitionPiece> editorDefinitionPieces, MoveToTabbedPaneInteraction moveToTabbedPaneInteraction)
	{
		if (editorDefinitionPieces.size() == 0)
		{
			// An empty selection does nothing.
			return;
		}

		// get list of other tabs
		List<EditorDefinitionPiece> tabbedContentsPieces = getAllTabbedContentsPieces();
		// At least two tabs are needed, so there is somewhere else to go.
		if (tabbedContentsPieces.size() < 2)
		{
			// no other tab panes!
			return;
		}

		// Get the tab of the first thing removed, assume all in same tab panel
		TabContentsPiece oldTabContentsPiece = getTabContentsParent(editorDefinitionPieces.get(0));
		// The source tab is taken from the first selected piece; a piece that is not inside a tab
		// stops the move.
		if (oldTabContentsPiece == null)
		{
			// this shouldn't happen
			return;
		}

		// make sure the current tab isn't in the list of destination tabs
		tabbedContentsPieces.remove(oldTabContentsPiece);

		// user chooses the tabbed contents panel to move to
		TabContentsPiece newContentsPiece;
		// With only one other tab it is chosen without asking.
		if (tabbedContentsPieces.size() == 1)
		{
			// The cast is needed because the candidate list is typed as plain pieces.
			newContentsPiece = (TabContentsPiece) tabbedContentsPieces.get(0);
		}
		else
		{
			// Otherwise the user chooses among the other tabs.
			newContentsPiece = moveToTabbedPaneInteraction.selectDestinationTabContentsPiece(oldTabContentsPiece, tabbedContentsPieces);
		}

		// Null is a cancel; choosing the source tab again changes nothing.
		if (newContentsPiece != null && oldTabContentsPiece != newContentsPiece)
		{
			// get all the row level pieces
			List<EditorDefinitionPiece> rowLevelPieces = getRowLevelPieces(editorDefinitionPieces);

			// remove from old home
			removeInternal(rowLevelPieces);

			// add to new home
			addInternal(rowLevelPieces, newContentsPiece, null);
			// Pieces were removed from the source (emptied rows and borders may cascade away) and
			// appended to the destination in their selection order before this flag is set.
			microblockDefinitionEditor.setIsModified();
			microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
		}
	}

	/**
	 * Returns the nearest tab that encloses the piece, not counting the piece itself, or null.
	 */
	public TabContentsPiece getTabContentsParent(EditorDefinitionPiece editorDefinitionPiece)
	{
		for (ParentDefinition parent = findParentOf(editorDefinitionPiece); parent != null && parent.editorDefinitionPiece != null; parent = findParentOf(parent.editorDefinitionPiece))
		{
			// Exact class match.
			if (parent.editorDefinitionPiece.getClass() == TabContentsPiece.class)
			{
				return (TabContentsPiece) parent.editorDefinitionPiece;
			}
		}
		return null;
	}

	/**
	 * Returns the first tab only when the first root piece is a tab set with at least one tab;
	 * otherwise null.
	 */
	public TabContentsPiece getFirstRootTabPiece()
	{
		if (rootEditorDefinitionPieces.isEmpty())
		{
			// no panels
			return null;
		}
		EditorDefinitionPiece editorDefinitionPiece = rootEditorDefinitionPieces.get(0);
		// A blank panel root has no tabs.
		if (editorDefinitionPiece.getClass() == TabSetEditorPiece.class && !editorDefinitionPiece.getChildPieces().isEmpty())
		{
			// get the first tab
			return (TabContentsPiece) editorDefinitionPiece.getChildPieces().get(0);
		}
		return null;
	}

	/**
	 * @param selectedIndex the index of the desired piece
	 * @return the Contents piece of the panel at the root of the definition
	 */
	public TabContentsPiece getRootTabContentsPiece(int selectedIndex)
	{
		// An empty tree has no tabs.
		if (rootEditorDefinitionPieces.isEmpty())
		{
			// no panels
			return null;
		}
		EditorDefinitionPiece editorDefinitionPiece = rootEditorDefinitionPieces.get(0);
		if (editorDefinitionPiece.getClass() == TabSetEditorPiece.class)
		{
			// Out-of-range indexes, high or negative, return null rather than throwing.
			if (selectedIndex >= editorDefinitionPiece.getChildPieces().size())
			{
				return null;
			}
			else if (selectedIndex < 0)
			{
				return null;
			}
			// The index counts tabs within the first root tab set.
			return (TabContentsPiece) editorDefinitionPiece.getChildPieces().get(selectedIndex);
		}
		return null;
	}

	/**
	 * Returns -1 when there is no root tab set or the tab is not in it.
	 */
	public int getIndexOfRootTabContentsPiece(TabContentsPiece tabContentsPiece)
	{
		if (rootEditorDefinitionPieces.isEmpty())
		{
			// no panels
			return -1;
		}
		EditorDefinitionPiece firstEditorDefinitionPiece = rootEditorDefinitionPieces.get(0);
		if (firstEditorDefinitionPiece.getClass() != TabSetEditorPiece.class)
		{
			// if single piece, bail
			return -1;
		}
		// indexOf compares by equals.
		return firstEditorDefinitionPiece.getChildPieces().indexOf(tabContentsPiece);
	}

	/**
	 * Returns a new list of the root tab set's tabs, so callers such as moveToTabbedPane may
	 * remove entries without touching the tree.
	 */
	private List<EditorDefinitionPiece> getAllTabbedContentsPieces()
	{
		List<EditorDefinitionPiece> tabbedGroupsPanes = new ArrayList<EditorDefinitionPiece>();

		if (!rootEditorDefinitionPieces.isEmpty())
		{
			EditorDefinitionPiece firstEditorDefinitionPiece = rootEditorDefinitionPieces.get(0);
			if (firstEditorDefinitionPiece.getClass() == TabSetEditorPiece.class)
			{
				// add all the tabs
				tabbedGroupsPanes.addAll(firstEditorDefinitionPiece.getChildPieces());
			}
		}
		return tabbedGroupsPanes;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Place the children of a row on separate rows
	// -------------------------------------------------------------------------------------------------------------------
	public void placeChildrenOnSeparateRows(EditorDefinitionPiece focusedEditorDefinitionPiece)
	{
		// get the parent row
		RowPiece rowPiece = findRowParentOf(focusedEditorDefinitionPiece, true);
		// Nothing happens when the piece is not a row and not inside one.
		if (rowPiece == null)
		{
			return;
		}

		// get some info about the row
		List<EditorDefinitionPiece> piecesToPlaceOnSeparateRows = new ArrayList<EditorDefinitionPiece>(rowPiece.getChildPieces());
		// The row's parent and its position are read before anything is removed.
		ParentDefinition parentOfRow = findParentOf(rowPiece);
		// The row's index is what the separated pieces will be put back at.
		int indexOfRow = parentOfRow.editorDefinitionPiece.getChildPieces().indexOf(rowPiece);
		// The grandparent is needed because removing the row's last child can cascade and remove
		// the row's parent too.
		ParentDefinition grandParent = findParentOf(parentOfRow.editorDefinitionPiece);

		// the container of the row's parent, the root list if the parent is at the root
		List<EditorDefinitionPiece> grandParentList;
		// A parent at the root means the root list is the grandparent's child list.
		if (grandParent.editorDefinitionPiece == null)
		{
			grandParentList = rootEditorDefinitionPieces;
		}
		else
		{
			grandParentList = grandParent.editorDefinitionPiece.getChildPieces();
		}
		// The parent's own position is saved so it can be restored if the cascade removes it.
		int parentIndex = grandParentList.indexOf(parentOfRow.editorDefinitionPiece);

		// remove the children and the row
		for (Iterator<EditorDefinitionPiece> iterator = piecesToPlaceOnSeparateRows.iterator(); iterator.hasNext();)
		{
			// Pieces are removed one by one from the row using the saved copy.
			EditorDefinitionPiece definitionPiece = iterator.next();
			// Removing the last child also cascades the now-empty row, and possibly an emptied
			// titled border above it.
			removeFromParent(definitionPiece);
		}
		// The row may already be gone through the cascade, in which case this removal finds
		// nothing.
		removeFromParent(rowPiece);

		// then wedge them back in as separate rows, taking into consideration that the row piece provides a header
		if (rowPiece.getDisplayNameKey() != null && !rowPiece.getDisplayNameKey().trim().equals(""))
		{
			// converted title to some static text
			StaticTextEditorPiece staticTextEditorPiece = new StaticTextEditorPiece(rowPiece.getDisplayNameKey(), true, false, null);

			// A non-blank row title is kept as static text placed first.
			piecesToPlaceOnSeparateRows.add(0, staticTextEditorPiece);
		}

		// compensate the insert index
		indexOfRow--;
		// The index was lowered by one because addInternalUtlimate inserts after it, so the pieces
		// start at the row's old index. Example: Tab{A, Row("T"){X, Y}, B} gives [Static T, X, Y]
		// at index 1, resulting in Tab{A, T, X, Y, B}. Each piece becomes a direct child; none is
		// wrapped in a new row.
		addInternalUtlimate(piecesToPlaceOnSeparateRows, parentOfRow.editorDefinitionPiece, indexOfRow);

		// check if the container needs re inserting (not always)
		if (!grandParentList.contains(parentOfRow.editorDefinitionPiece))
		{
			// The parent is put back at its saved position only when the cascade removed it.
			grandParentList.add(parentIndex, parentOfRow.editorDefinitionPiece);
		}

		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// MicroblockPropertyEditorInterface methods
	// -------------------------------------------------------------------------------------------------------------------
	@Override
	public PropertyInfo getPropertyInfo(Path propertyPath)
	{
		// Property info is looked up in the definition with the flag false, unlike the true used
		// when adding fields.
		return definition.getPropertyInfo(propertyPath, false);  // just get from definition
	}

	@Override
	public DisplayedFieldError setPropertyValue(Path pathToProperty, String newValue)
	{
		// Delegates with change type 1 to the four-argument form, which does nothing.
		return setPropertyValue(getPropertyInfo(pathToProperty), pathToProperty, newValue, 1);
	}

	/**
	 * Values are not stored at definition time; null means no error.
	 */
	@Override
	public DisplayedFieldError setPropertyValue(PropertyInfo propertyInfo, Path pathToProperty, String value, int changeType)
	{
		// no-op
		return null;
	}

	@Override
	public String getPropertyValue(Path path)
	{
		// Reads always show the definition's default for the path.
		return definition.getDefaultValue(path); // just get from definition
	}

	@Override
	public UserDisplayable getUserDisplayable()
	{
		// There is no user-displayable object behind a definition.
		return null;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Definition
	// -------------------------------------------------------------------------------------------------------------------
	@Override
	public Definition getDefinition()
	{
		// Null until setDefinition has been called.
		return definition;
	}

	/**
	 * Loads a definition: the root list is cleared and rebuilt, an empty tree gets a blank panel,
	 * and nested rows are flattened before listeners are told.
	 */
	void setDefinition(MicroblockDefinition definition)
	{
		// set the definition
		this.definition = definition;

		// copy the pieces tree
		rootEditorDefinitionPieces.clear();
		// Clearing first means that loading another definition replaces the old tree completely.
		for (Iterator<EditorDefinitionPiece> iterator = definition.getEditorDefinitionPieces().iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			// The root list holds what copy(true) returns for each of the definition's root
			// pieces, not the definition's own list.
			rootEditorDefinitionPieces.add(editorDefinitionPiece.copy(true));
		}

		// for the case of a empty tree, add a blank panel
		if (rootEditorDefinitionPieces.isEmpty())
		{
			// An empty definition gets a blank panel so later adds have a container to go into.
			rootEditorDefinitionPieces.add(new BlankPanelPiece(new ArrayList<EditorDefinitionPiece>()));
		}

		// remove nested rows
		cleanupNestedRows();

		// Sent even when the nested-row cleanup already sent its own notification.
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Conditional on display
	// -------------------------------------------------------------------------------------------------------------------
	public enum ConditionType
	{
		/**
		 * None means the piece has no visibility condition.
		 */
		PropertyValue, License, None
	}

	/**
	 * A mutable editing model of one visibility condition: built from a ConditionallyShownInfo,
	 * edited through the interaction, then turned back into a new ConditionallyShownInfo.
	 */
	public class ConditionalExpressionInfo
	{
		private ConditionType conditionType;
		private Path expression;
		private String valueToBeVisible;
		private Feature licenseFeature;

		/**
		 * A null condition gives type None with every field null.
		 */
		public ConditionalExpressionInfo(ConditionallyShownInfo conditionallyShownInfo)
		{
			if (conditionallyShownInfo == null)
			{
				// null, go blank
				this.expression = null;
				this.valueToBeVisible = null;
				this.licenseFeature = null;
				this.conditionType = ConditionType.None;
			}
			else if (conditionallyShownInfo instanceof PropertyValueCondition)
			{
				// property value
				this.expression = ((PropertyValueCondition) conditionallyShownInfo).getConditionalExpression();
				this.valueToBeVisible = ((PropertyValueCondition) conditionallyShownInfo).getConditionalValue();
				this.conditionType = ConditionType.PropertyValue;
			}
			else if (conditionallyShownInfo instanceof LicenseCondition)
			{
				// license stuff
				this.licenseFeature = ((LicenseCondition) conditionallyShownInfo).getRequiredSupportedFeature();
				this.conditionType = ConditionType.License;
			}
			else
			{
				// Any other condition type is rejected with an unchecked exception.
				throw new RuntimeException("unknown ConditionallyShownInfo type: " + conditionallyShownInfo.getClass());
			}
		}

		/**
		 * Returns "" instead of null when there is no expression.
		 */
		public String getPath()
		{
			if (expression == null)
			{
				return "";
			}
			return expression.getPath();
		}

		/**
		 * Returns "" instead of null when no value is set.
		 */
		public String getValueToBeVisible()
		{
			if (valueToBeVisible == null)
			{
				return "";
			}
			return valueToBeVisible;
		}

		public Feature getLicenseFeature()
		{
			return licenseFeature;
		}

		public ConditionType getConditionType()
		{
			return conditionType;
		}

		/**
		 * A blank path clears the expression; otherwise the new path keeps the previous
		 * expression's attribute, or "value" when there was none. Example: no previous expression
		 * and path "a/b" gives PathInstance("a/b", "value").
		 */
		public void setToPropertyValue(String path, String valueToBeVisible)
		{
			this.conditionType = ConditionType.PropertyValue;
			this.valueToBeVisible = valueToBeVisible;
			if (path.trim().equals(""))
			{
				// no condition
				this.expression = null;
			}
			else
			{
				String attribute;
				if (this.expression == null)
				{
					// default
					attribute = "value";
				}
				else
				{
					// use the old one
					attribute = this.expression.getAttribute();
				}
				this.expression = new PathInstance(path, attribute);
			}
		}

		/**
		 * The property-value fields are kept and only the type changes, so switching back to
		 * property value restores them.
		 */
		public void setToLicenseBased(Feature feature)
		{
			this.conditionType = ConditionType.License;
			this.licenseFeature = feature;
		}

		/**
		 * Only the type changes; the stored fields stay.
		 */
		public void setToNone()
		{
			this.conditionType = ConditionType.None;
		}

		/**
		 * Builds a new condition from the current type, returning null (no condition) when the
		 * type is None or when a required field is missing.
		 */
		public ConditionallyShownInfo getConditionallyShownInfo()
		{
			if (conditionType == ConditionType.PropertyValue)
			{
				// comparison expression
				if (expression == null || valueToBeVisible == null)
				{
					// A property-value condition needs both an expression and a value.
					return null;
				}
				return new PropertyValueCondition(expression, valueToBeVisible);
			}

			else if (conditionType == ConditionType.License)
			{
				// license based
				if (licenseFeature == null)
				{
					// A license condition needs a feature.
					return null;
				}
				return new LicenseCondition(licenseFeature);
			}
			else
			{
				// no conditional
				return null;
			}
		}
	}

	public interface ConditionalExpressionInteraction
	{
		/**
		 * Edits the info in place and returns false when the user cancels.
		 */
		boolean editConditionalExpression(ConditionalExpressionInfo conditionalExpressionInfo);
	}

	/**
	 * Edits the visibility condition shared by the selection: the first conditionally shown piece
	 * seeds the dialog, and the result is applied to every conditionally shown piece found for the
	 * selection.
	 */
	public void editConditionalExpression(List<EditorDefinitionPiece> editorDefinitionPieces, ConditionalExpressionInteraction conditionalExpressionInteraction)
	{
		// get the piece with the condition expression on it
		List<ConditionallyShownPiece> conditionallyDisplayedFields = getConditionallyShownPieces(editorDefinitionPieces);
		// Nothing selected carries or sits under a conditionally shown piece.
		if (conditionallyDisplayedFields.size() == 0)
		{
			// not valid
			return;
		}
		// Only the first piece's current condition is shown for editing.
		ConditionallyShownPiece firstConditionallyShownPiece = conditionallyDisplayedFields.get(0);

		// build the convenience class, containing everything that can be shown
		ConditionalExpressionInfo info = new ConditionalExpressionInfo(firstConditionallyShownPiece.getConditionallyShownInfo());

		// show the interaction
		if (!conditionalExpressionInteraction.editConditionalExpression(info))
		{
			// user cancelled
			return;
		}

		// make the conditional easy for use
		ConditionallyShownInfo conditionallyShownInfo = info.getConditionallyShownInfo();

		// apply it to the pieces
		for (ConditionallyShownPiece conditionallyShownPiece : conditionallyDisplayedFields)
		{
			// Every piece receives the same condition object.
			conditionallyShownPiece.setConditionallyShownInfo(conditionallyShownInfo);
		}

		// re-evaluate all the pieces
		evaluator.refresh();

		// Flagged after the evaluator has been refreshed with the new conditions.
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	/**
	 * Collects every conditionally shown piece in the tree without repeats, children before their
	 * parents.
	 */
	public List<ConditionallyShownPiece> getConditionallyShownPieces()
	{
		List<ConditionallyShownPiece> conditionallyShownPieces = new ArrayList<ConditionallyShownPiece>();
		fillInConditionallyShownPieces(rootEditorDefinitionPieces, conditionallyShownPieces);
		return conditionallyShownPieces;
	}

	/**
	 * Recurses into children first and then adds the piece's own conditionally shown piece, which
	 * for a plain piece is its nearest conditionally shown ancestor.
	 */
	private void fillInConditionallyShownPieces(List<EditorDefinitionPiece> sourceList, List<ConditionallyShownPiece> destinationList)
	{
		for (EditorDefinitionPiece editorDefinitionPiece : sourceList)
		{
			fillInConditionallyShownPieces(editorDefinitionPiece.getChildPieces(), destinationList);
			ConditionallyShownPiece conditionallyShownPiece = getConditionallyShownPiece(editorDefinitionPiece);
			// contains prevents the same ancestor being added once per descendant.
			if (conditionallyShownPiece != null && !destinationList.contains(conditionallyShownPiece))
			{
				destinationList.add(conditionallyShownPiece);
			}
		}
	}

	/**
	 * For each selected piece takes the piece itself or its nearest conditionally shown ancestor,
	 * without repeats.
	 */
	private List<ConditionallyShownPiece> getConditionallyShownPieces(List<EditorDefinitionPiece> editorDefinitionPieces)
	{
		List<ConditionallyShownPiece> propertyDisplayedFields = new ArrayList<ConditionallyShownPiece>();
		for (EditorDefinitionPiece editorDefinitionPiece : editorDefinitionPieces)
		{
			ConditionallyShownPiece conditionallyShownPiece = getConditionallyShownPiece(editorDefinitionPiece);
			// Repeats are dropped so a shared ancestor is updated once.
			if (conditionallyShownPiece != null && !propertyDisplayedFields.contains(conditionallyShownPiece))
			{
				propertyDisplayedFields.add(conditionallyShownPiece);
			}
		}
		return propertyDisplayedFields;
	}

	/**
	 * Returns the piece when it is conditionally shown, otherwise the nearest ancestor that is.
	 */
	private ConditionallyShownPiece getConditionallyShownPiece(EditorDefinitionPiece editorDefinitionPiece)
	{
		if (editorDefinitionPiece instanceof ConditionallyShownPiece)
		{
			return (ConditionallyShownPiece) editorDefinitionPiece;
		}
		// At the root the parent piece is null; the next search on null returns null and ends the
		// loop.
		for (ParentDefinition parent = findParentOf(editorDefinitionPiece); parent != null; parent = findParentOf(parent.editorDefinitionPiece))
		{
			if (parent.editorDefinitionPiece instanceof ConditionallyShownPiece)
			{
				return (ConditionallyShownPiece) parent.editorDefinitionPiece;
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Preview
	// -------------------------------------------------------------------------------------------------------------------
	@Override
	public void paintPreview(Graphics2D graphics, Rectangle bounds)
	{
		// The bounds are not used; the sample instance paints itself at scale 1.0.
		sampleMicroblockInstance.paint(graphics, 1.0f, null, null);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// DisplayedFieldPanelInteractionInterface methods
	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public void notificationOfDisplayedFieldChange(Definitionable changedObject)
	{
		// none
	}

	/**
	 * Field change notifications are ignored.
	 */
	@Override
	public void notificationFromDisplayedFieldOfChange()
	{
		// none
	}

	// ----------------------------------------------------------------------------------------------------------------
	// implementation
	// ----------------------------------------------------------------------------------------------------------------

	// validation
	ErrorLevel validateEditorDefinition()
	{
		// Runs the same factory build as the UI, but with an interaction that creates no
		// components and only checks property paths.
		ValidationFactoryInteraction validationFactoryInteraction = new ValidationFactoryInteraction();
		DisplayedFieldFactory.build(this, rootEditorDefinitionPieces, null, validationFactoryInteraction, this, this);
		// FATAL if any property field's path is not valid for the editor, otherwise NONE.
		return validationFactoryInteraction.getErrorLevel();
	}

	/**
	 * A new instance is made for each validation, so the level starts at NONE each time.
	 */
	private class ValidationFactoryInteraction extends DisplayedFieldFactoryInteractionAdapter
	{
		/**
		 * Only ever raised to FATAL; once set it is not lowered.
		 */
		private ErrorLevel errorLevel = ErrorLevel.NONE;

		@Override
		public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece displayedFieldPiece, DisplayedField displayedField, ValueSetIdentifier valueSetIdentifier)
		{
			// Only property fields carry a path to check; other pieces pass.
			if (displayedFieldPiece instanceof PropertyDisplayedFieldPiece)
			{
				PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = (PropertyDisplayedFieldPiece) displayedFieldPiece;
				Path propertyPath = propertyDisplayedFieldPiece.getPropertyPath();
				// The owning editor decides whether the path exists.
				if (!microblockDefinitionEditor.isValidPath(propertyPath))
				{
					errorLevel = ErrorLevel.FATAL;
				}
			}

			// no UI!
			return null;
		}

		/**
		 * Read after the factory build has visited every piece.
		 */
		public ErrorLevel getErrorLevel()
		{
			return errorLevel;
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// DisplayedFieldEditorInterface methods
	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece piece)
	{
		// return just us
		return this;
	}

	/**
	 * The same linker instance is returned on every call.
	 */
	@Override
	public DisplayedFieldLinker getDisplayedFieldLinker()
	{
		return displayedFieldLinker;
	}

	@Override
	public void addPropertyChangeListener(DisplayedFieldEditor.PropertyChangeListener propertyChangeListener)
	{
		// Listeners are kept in registration order; adding one twice means it is called twice.
		propertyChangeListeners.add(propertyChangeListener);
	}

	@Override
	public void removePropertyChangeListener(DisplayedFieldEditor.PropertyChangeListener propertyChangeListener)
	{
		// Removes one registration of the listener.
		propertyChangeListeners.remove(propertyChangeListener);
	}

	@Override
	public void removeAllPropertyChangeListeners()
	{
		propertyChangeListeners.clear();
	}

	/**
	 * Calls every registered listener in order with the same arguments.
	 */
	public void notifyPropertyChangeListeners(Object editedObject, Path path, ValueSetIdentifier valueSetIdentifier, String value)
	{
		for (DisplayedFieldEditor.PropertyChangeListener propertyChangeListener : propertyChangeListeners)
		{
			propertyChangeListener.propertyChanged(editedObject, path, valueSetIdentifier, value);
		}
	}

	/**
	 * This editor keeps no built fields, so null is returned for every path.
	 */
	@Override
	public PropertyDisplayedField getPropertyDisplayedField(Path path)
	{
		// not used by us
		return null;
	}

	/**
	 * Searches the whole tree for a property field whose path equals the given one.
	 */
	public boolean hasPropertyDisplayedField(Path path)
	{
		return hasPropertyDisplayedFieldRecursive(path, rootEditorDefinitionPieces);
	}

	/**
	 * Checks each piece and its subtree, stopping after the first match.
	 */
	private static boolean hasPropertyDisplayedFieldRecursive(Path path, List<EditorDefinitionPiece> editorDefinitionPieces)
	{
		boolean hasDisplayedField = false;
		for (Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext() && !hasDisplayedField;)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			if (editorDefinitionPiece instanceof PropertyDisplayedFieldPiece)
			{
				// property
				PropertyDisplayedFieldPiece propertyPiece = (PropertyDisplayedFieldPiece) editorDefinitionPiece;
				// Paths are compared with equals.
				if (propertyPiece.getPropertyPath().equals(path))
				{
					hasDisplayedField = true;
				}
			}
			// Children are searched even when the piece itself is not a property field.
			if (hasPropertyDisplayedFieldRecursive(path, editorDefinitionPiece.getChildPieces()))
			{
				hasDisplayedField = true;
			}
		}
		return hasDisplayedField;
	}

	/**
	 * Returns null for pieces that cannot carry a help ID.
	 */
	public String getHelpID(EditorDefinitionPiece editorDefinitionPiece)
	{
		if (!(editorDefinitionPiece instanceof Helpable))
		{
			return null;
		}
		Helpable helpable = (Helpable) editorDefinitionPiece;
		String oldHelpID = helpable.getHelpID();
		return oldHelpID;
	}

	/**
	 * Prompts for a new help ID and applies it only when it differs from the current one; returns
	 * whether anything changed.
	 */
	public boolean setHelpID(EditorDefinitionPiece editorDefinitionPiece, HelpIDInteraction interaction)
	{
		if (!(editorDefinitionPiece instanceof Helpable))
		{
			return false;
		}
		Helpable helpable = (Helpable) editorDefinitionPiece;

		// get the old help id
		String oldHelpID = helpable.getHelpID();
		// A missing ID is shown as "" so the comparison with the prompt result works.
		if (oldHelpID == null)
		{
			oldHelpID = "";
		}

		// prompt for the new help id
		String newHelpID = interaction.getHelpID(oldHelpID);

		// true requires a change, so re-entering the same ID returns false.
		return setHelpIDInternal(helpable, oldHelpID, newHelpID, true);
	}

	/**
	 * Applies a help ID to one piece: null is a cancel, "" clears the ID, and with requireChange
	 * an unchanged answer is a no-op. Returns true when the ID was set.
	 */
	private boolean setHelpIDInternal(Helpable helpable, String oldHelpID, String newHelpID, boolean requireChange)
	{
		// handle cancel
		if (newHelpID == null)
		{
			// Cancelled, so nothing changes.
			return false;
		}

		// see if they changed the value
		if (requireChange && newHelpID.equals(oldHelpID))
		{
			// they didn't change the value
			return false;
		}

		// set it back to null
		if (newHelpID.equals(""))
		{
			// An empty entry is stored as no help ID.
			newHelpID = null;
		}

		// make sure the reused help ID set is up to date
		usedHelpIds.remove(oldHelpID);
		// usedHelpIds is a list: remove drops one occurrence and add may create a repeat, so an ID
		// used by two pieces stays listed after one of them changes.
		if (newHelpID != null)
		{
			usedHelpIds.add(newHelpID);  // note, could already be there, that's ok
		}

		// set it
		helpable.setHelpID(newHelpID);

		// do some UI notification
		microblockDefinitionEditor.validateEditorHelp();
		// Help is revalidated just before this, and the help-change event is sent instead of the
		// editor change event.
		microblockDefinitionEditor.setIsModified();
		// A different event constant from structural edits, so listeners can tell help changes
		// apart.
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_HELP_CHANGE);
		return true;
	}

	/**
	 * Returns the most severe help ID level found in the whole tree.
	 */
	ErrorLevel validateHelpIDs()
	{
		return validateChildHelpIDs(rootEditorDefinitionPieces);
	}

	/**
	 * Combines each piece's level with its subtree's level, keeping the most severe.
	 */
	private ErrorLevel validateChildHelpIDs(List<EditorDefinitionPiece> pieces)
	{
		ErrorLevel mainErrorLevel = ErrorLevel.NONE;
		for (Iterator<EditorDefinitionPiece> iterator = pieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();

			// The piece's own level and its children's level are both folded in.
			ErrorLevel errorLevel = validateHelpID(editorDefinitionPiece);
			ErrorLevel childrenErrorLevel = validateChildHelpIDs(editorDefinitionPiece.getChildPieces());
			mainErrorLevel = ErrorLevel.getMostSevereErrorLevel(mainErrorLevel, errorLevel);
			mainErrorLevel = ErrorLevel.getMostSevereErrorLevel(mainErrorLevel, childrenErrorLevel);
		}
		return mainErrorLevel;
	}

	/**
	 * Non-helpable pieces are NONE; a missing or blank ID is WARNING; a known ID is NONE; an
	 * unknown ID is FATAL.
	 */
	public ErrorLevel validateHelpID(EditorDefinitionPiece editorDefinitionPiece)
	{
		// handle non-helpable
		if (!(editorDefinitionPiece instanceof Helpable))
		{
			return ErrorLevel.NONE;
		}

		// get the old help ID
		String helpID = ((Helpable) editorDefinitionPiece).getHelpID();

		// null is not ok
		if (helpID == null || helpID.trim().equals(""))
		{
			// A missing ID is a warning, not an error.
			return ErrorLevel.WARNING;
		}
		// IDs are matched exactly against the known list.
		if (allHelpIDs.contains(helpID))
		{
			// found it
			return ErrorLevel.NONE;
		}
		else
		{
			// not found
			return ErrorLevel.FATAL;
		}
	}

	/**
	 * Rebuilds usedHelpIds and hasHiddenPieces from scratch over the current tree.
	 */
	private void walkPiecesForInformation()
	{
		usedHelpIds.clear();
		// Reset first so a piece that is no longer hidden does not keep the flag set.
		hasHiddenPieces = false;

		walkPiecesForInformation(rootEditorDefinitionPieces);
	}

	/**
	 * Visits every piece depth-first, recording help IDs and checking conditions.
	 */
	private void walkPiecesForInformation(List<EditorDefinitionPiece> pieces)
	{
		for (Iterator<EditorDefinitionPiece> iterator = pieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();

			// help
			if (editorDefinitionPiece instanceof Helpable)
			{
				String helpID = ((Helpable) editorDefinitionPiece).getHelpID();
				if (helpID != null)
				{
					// Null IDs are not recorded; repeats are.
					usedHelpIds.add(helpID);
				}
			}

			// check if it's hidden
			if (!hasHiddenPieces && editorDefinitionPiece instanceof ConditionallyShownPiece)
			{
				// Once a hidden piece has been found, no more conditions are evaluated, but the
				// walk continues to gather help IDs.
				ConditionallyShownInfo conditionalInfo = ((ConditionallyShownPiece) editorDefinitionPiece).getConditionallyShownInfo();
				// A piece counts as hidden when its condition evaluates to not shown for the
				// current evaluator and default value set.
				if (conditionalInfo != null && !conditionalInfo.isShown(new ConditionalPayload(evaluator, defaultValueSetIdentifier)))
				{
					hasHiddenPieces = true;
				}
			}

			// children
			walkPiecesForInformation(editorDefinitionPiece.getChildPieces());
		}
	}

	/**
	 * Reflects the last walk plus any changes made through setHelpIDInternal.
	 */
	public boolean isHelpIDUsed(String helpID)
	{
		return usedHelpIds.contains(helpID);
	}

	/**
	 * Returns the new help ID, null on cancel.
	 */
	public interface HelpIDInteraction
	{
		String getHelpID(String oldHelpID);
	}

	/**
	 * Adds the calls needed while visiting every other definition.
	 */
	public interface SetAllHelpIDInteraction extends HelpIDInteraction
	{
		/**
		 * Asked before overwriting another definition's different non-empty help ID; returns
		 * whether to overwrite.
		 */
		boolean resetIfNotNull(MicroblockDefinition otherMicroblockDefinition, Helpable otherEquivalentEditorDefinitionPiece, String oldHelpID, String newHelpID);

		/**
		 * Polled during the visit to stop early.
		 */
		boolean hasCanceled();

		/**
		 * Progress for each visited definition, as a percentage.
		 */
		void reportProgress(MicroblockDefinition currentMicroblockDefinition, int percentageComplete);

		/**
		 * Receives errors from the visit.
		 */
		void reportError(String error);
	}

	/**
	 * Sets the help ID here first, then visits every other definition, finds the piece equivalent
	 * to this one and gives it the same ID, saving each definition it changes.
	 */
	public void setHelpIDForAllMicroblocks(final EditorDefinitionPiece editorDefinitionPiece, final SetAllHelpIDInteraction interaction)
	{
		if (!(editorDefinitionPiece instanceof Helpable))
		{
			return;
		}
		Helpable helpable = (Helpable) editorDefinitionPiece;

		// get the old help id
		String oldHelpID = helpable.getHelpID();
		// A missing ID is shown as "".
		if (oldHelpID == null)
		{
			oldHelpID = "";
		}

		// prompt for the new help id
		String newHelpID = interaction.getHelpID(oldHelpID);

		// pass false for requireChange, assume users want to ensure this help id is on all microblocks
		if (!setHelpIDInternal(helpable, oldHelpID, newHelpID, false))
		{
			// Cancelled, so no other definitions are visited.
			return;
		}
		// A final copy is captured by the anonymous visitor below.
		final String fNewHelpID = newHelpID;

		// user interaction that does nothing when an editor is made current
		MicroblockDefinitionEditorService.EditDefinitionInteraction doNothingEditorInteraction = new MicroblockDefinitionEditorService.EditDefinitionInteraction()
		{
			@Override
			public void makeEditorCurrent(MicroblockDefinitionEditor editor)
			{
				// do nothing
			}
		};

		// walk all microblock definitions, and find pieces equivalent to the one we selected
		MicroblockDefinitionEditorService.visitAllMicroblockDefinitions(doNothingEditorInteraction, microblockDefinitionEditor.getLibrarian(), microblockDefinitionEditor.getValidationOptions(), isAdvancedMode, microblockDefinitionEditor.getFrameParentHTMLViewer(), new MicroblockDefinitionEditorService.MicroblockDefinitionsVisitor()
		{
			@Override
			public boolean hasCanceled()
			{
				return interaction.hasCanceled();
			}

			@Override
			public void reportProgress(MicroblockDefinition definition, int percentageComplete)
			{
				interaction.reportProgress(definition, percentageComplete);
			}

			// Identity comparison keeps the visit from touching the definition open here, which
			// was already updated.
			@Override
			public boolean shouldVisitMicroblockDefinition(MicroblockDefinition microblockDefinition)
			{
				// avoid visiting ourself
				return microblockDefinition != MicroblockDefinitionDisplayedFieldEditor.this.definition;
			}

			@Override
			public void visitDefinition(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditor editor)
			{
				// get the piece defn in this editor that corresponds to the one selected
				EditorDefinitionPiece equivalentEditorDefinitionPiece = editor.getMicroblockDefinitionDisplayedFieldEditor().getEquivalentEditorDefinitionPiece(editorDefinitionPiece, true); // for help
				// Definitions without an equivalent piece are skipped.
				if (equivalentEditorDefinitionPiece != null)
				{
					if (equivalentEditorDefinitionPiece instanceof Helpable)
					{
						// Applies the ID to the other definition's equivalent piece through the
						// private overload.
						MicroblockDefinitionDisplayedFieldEditor.this.setHelpID(editor, (Helpable) equivalentEditorDefinitionPiece, microblockDefinition, interaction, fNewHelpID);
					}
					else
					{
						System.out.println("Found equivalent but its not Helpable and the sought one is. That's odd.");
					}
				}
			}

			@Override
			public void reportError(String error)
			{
				interaction.reportError(error);
			}
		}, allHelpIDs, defaultValueSetIdentifier);
	}

	/**
	 * Sets the ID on another definition's piece; a different non-empty existing ID is overwritten
	 * only with the user's consent, while a null, empty or equal ID is overwritten without asking.
	 */
	private void setHelpID(MicroblockDefinitionEditor editor, Helpable helpableEditorDefinitionPiece, MicroblockDefinition microblockDefinition, final SetAllHelpIDInteraction interaction, final String newHelpID)
	{
		// determine if the caller would like a reset if helpable has another ID
		if (helpableEditorDefinitionPiece.getHelpID() != null && !helpableEditorDefinitionPiece.getHelpID().equals("") && !helpableEditorDefinitionPiece.getHelpID().equals(newHelpID))
		{
			// bail if they don't want a reset
			if (!interaction.resetIfNotNull(microblockDefinition, helpableEditorDefinitionPiece, helpableEditorDefinitionPiece.getHelpID(), newHelpID))
			{
				return;
			}
		}

		// set the help id
		helpableEditorDefinitionPiece.setHelpID(newHelpID);

		// do some UI notification
		editor.setIsModified();
		// The other definition is saved right away, with a save interaction that approves every
		// save.
		editor.save(new MicroblockDefinitionEditor.SaveInteraction()
		{
			@Override
			public boolean saveDefinition(MicroblockDefinition definition)
			{
				// allow the save
				return true;
			}
		});
	}

	/**
	 * Searches this editor's tree for a piece equivalent to the given one.
	 */
	private EditorDefinitionPiece getEquivalentEditorDefinitionPiece(EditorDefinitionPiece editorDefinitionPiece, boolean forHelp)
	{
		return getEquivalentEditorDefinitionPiece(editorDefinitionPiece, rootEditorDefinitionPieces, forHelp);
	}

	/**
	 * Preorder search: the loop variable doubles as the result, and when a piece is not equivalent
	 * its subtree's result replaces it, so null lets the loop continue. The first match in
	 * preorder is returned.
	 */
	private EditorDefinitionPiece getEquivalentEditorDefinitionPiece(EditorDefinitionPiece soughtEditorDefinitionPiece, List<EditorDefinitionPiece> editorDefinitionPiecesToSearch, boolean forHelp)
	{
		EditorDefinitionPiece equivalentEditorDefinitionPiece = null;
		for (Iterator<EditorDefinitionPiece> iterator = editorDefinitionPiecesToSearch.iterator(); iterator.hasNext() && equivalentEditorDefinitionPiece == null;)
		{
			equivalentEditorDefinitionPiece = iterator.next();
			// The equivalence test is the piece's own, with the help flag passed through.
			if (!equivalentEditorDefinitionPiece.isEquivalent(soughtEditorDefinitionPiece, forHelp))
			{
				// Descends only into pieces that did not match.
				equivalentEditorDefinitionPiece = getEquivalentEditorDefinitionPiece(soughtEditorDefinitionPiece, equivalentEditorDefinitionPiece.getChildPieces(), forHelp);
			}
		}
		return equivalentEditorDefinitionPiece;
	}

	/**
	 * Copies help IDs from another definition's pieces onto their equivalents here; returns
	 * whether anything changed.
	 */
	public boolean copyHelpIDsFrom(MicroblockDefinition sourceMicroblockDefinition)
	{
		if (sourceMicroblockDefinition == null)
		{
			return false;
		}

		// recursively set all help IDs
		if (!copyHelpIDsFrom(sourceMicroblockDefinition, sourceMicroblockDefinition.getEditorDefinitionPieces()))
		{
			return false;
		}

		// Set only when at least one ID was copied.
		microblockDefinitionEditor.setIsModified();
		return true;
	}

	/**
	 * Visits children before their parent, matching each helpable source piece to an equivalent
	 * here.
	 */
	private boolean copyHelpIDsFrom(MicroblockDefinition sourceMicroblockDefinition, List<EditorDefinitionPiece> editorDefinitionPieces)
	{
		boolean changesMade = false;
		for (Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece otherEditorDefinitionPiece = iterator.next();

			//first the children
			if (copyHelpIDsFrom(sourceMicroblockDefinition, otherEditorDefinitionPiece.getChildPieces()))
			{
				changesMade = true;
			}

			// next this one
			if (otherEditorDefinitionPiece instanceof Helpable)
			{
				// The equivalent is searched for in the whole tree each time.
				EditorDefinitionPiece ourEquivalentEditorDefinitionPiece = getEquivalentEditorDefinitionPiece(otherEditorDefinitionPiece, rootEditorDefinitionPieces, true);
				if (ourEquivalentEditorDefinitionPiece != null && ourEquivalentEditorDefinitionPiece instanceof Helpable)
				{
					// set their help id on the same piece in our microblock definition
					Helpable helpable = (Helpable) ourEquivalentEditorDefinitionPiece;
					// requireChange is false, so an equal ID still counts as a change; a null
					// source ID is treated as a cancel, so source pieces without an ID never clear
					// ours.
					if (setHelpIDInternal(helpable, helpable.getHelpID(), ((Helpable) otherEditorDefinitionPiece).getHelpID(), false))
					{
						changesMade = true;
					}
				}
			}
		}

		return changesMade;
	}

	/**
	 * Definition pieces are never locked from the user.
	 */
	@Override
	public boolean isLockedFromUser()
	{
		// nothing in microblock definitions is ever locked
		return false;
	}

	/**
	 * Definitions are always edited at design time.
	 */
	@Override
	public boolean isDesignTime()
	{
		// definitions are always design-time
		return true;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Make things bold
	// -------------------------------------------------------------------------------------------------------------------
	public void toggleBoldText(List<EditorDefinitionPiece> selectedEditorPieces)
	{
		// An empty selection does nothing.
		if (selectedEditorPieces.isEmpty())
		{
			// no op
			return;
		}

		// just look at the first one to see what to do with all of them
		StaticTextEditorPiece firstStaticTextEditorPiece = getFirstStaticTextEditorPiece(selectedEditorPieces);
		// Nothing to toggle when no static text is selected.
		if (firstStaticTextEditorPiece == null)
		{
			// no static text pieces
			return;
		}

		// toggle
		boolean newBoldValue = !firstStaticTextEditorPiece.isBold();

		// The first static text decides the new bold value for all of them. Example: if the first
		// is not bold, every selected static text becomes bold.
		for (Iterator<EditorDefinitionPiece> iterator = selectedEditorPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			// Exact class only; subclasses of static text are not touched.
			if (editorDefinitionPiece.getClass() == StaticTextEditorPiece.class)
			{
				// replace with an equivalent bold version
				StaticTextEditorPiece oldStaticTextEditorPiece = (StaticTextEditorPiece) editorDefinitionPiece;
				// The replacement keeps the key, resource-key flag and color; only bold changes.
				StaticTextEditorPiece newStaticTextEditorPiece = new StaticTextEditorPiece(oldStaticTextEditorPiece.getDisplayNameKey(), oldStaticTextEditorPiece.isResourceKey(), newBoldValue, oldStaticTextEditorPiece.getColor());
				// Each replacement flags and notifies on its own.
				replace(oldStaticTextEditorPiece, newStaticTextEditorPiece);
			}
		}
	}

	/**
	 * Returns the first piece whose exact class is StaticTextEditorPiece, or null.
	 */
	private StaticTextEditorPiece getFirstStaticTextEditorPiece(List<EditorDefinitionPiece> editorPieces)
	{
		if (editorPieces.isEmpty())
		{
			return null;
		}
		for (Iterator<EditorDefinitionPiece> iterator = editorPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();
			if (editorDefinitionPiece.getClass() == StaticTextEditorPiece.class)
			{
				return ((StaticTextEditorPiece) editorDefinitionPiece);
			}
		}
		return null;
	}

	/**
	 * Swaps one piece for another at the same position, in the root list or a parent's child list,
	 * then gives the new piece the old one's children. Returns false when the old piece is not in
	 * the tree.
	 */
	private boolean replace(EditorDefinitionPiece oldEditorDefinitionPiece, EditorDefinitionPiece newEditorDefinitionPiece)
	{
		// rise to my parent
		ParentDefinition parentOf = findParentOf(oldEditorDefinitionPiece);
		// The piece is outside the tree.
		if (parentOf == null)
		{
			// something goofed
			return false;
		}

		// a list, and MUST be list!
		List<EditorDefinitionPiece> newParentList;
		// A null parent piece means the piece is in the root list.
		if (parentOf.editorDefinitionPiece == null)
		{
			// root list
			newParentList = rootEditorDefinitionPieces;
		}
		else
		{
			// Otherwise the parent's own child list is edited in place.
			newParentList = parentOf.editorDefinitionPiece.getChildPieces();
		}

		// index it
		int index = newParentList.indexOf(oldEditorDefinitionPiece);

		// add the new
		newParentList.add(index, newEditorDefinitionPiece);

		// remove the old
		newParentList.remove(oldEditorDefinitionPiece);

		// put the children back
		newEditorDefinitionPiece.getChildPieces().addAll(oldEditorDefinitionPiece.getChildPieces());

		// Flagged after the swap and the child transfer.
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
		return true;
	}

	// ---------------------------------------------------------------------------------------------------
	// toggle a row between a titled row and a sentence that starts with static text
	// ---------------------------------------------------------------------------------------------------

	public void toggleRowSentence(EditorDefinitionPiece editorDefinitionPieceOnRow)
	{
		// get the selected row
		RowPiece row = findRowParentOf(editorDefinitionPieceOnRow, true);
		// A piece outside a row, or an empty row, is left alone.
		if (row == null || row.getChildPieces().isEmpty())
		{
			// no op
			return;
		}

		// get the parent
		ParentDefinition parent = findParentOf(row);
		// Rows at the root are not toggled.
		if (parent == null || parent.editorDefinitionPiece == null)
		{
			// no op
			return;
		}

		// Toggles between Row("Speed"){F} and Row(null){Static "Speed", F}: a titled row moves its
		// title into a leading static text, and an untitled row whose first child is static text
		// takes that text as its title.
		String newRowDisplayNameKey;
		// Blank titles count as no title.
		if (row.getDisplayNameKey() != null && !row.getDisplayNameKey().trim().equals(""))
		{
			// convert the title to a static text piece
			String displayNameKey = row.getDisplayNameKey();
			StaticTextEditorPiece staticTextEditorPiece = new StaticTextEditorPiece(displayNameKey, true, false, null);
			// The new static text uses the title as a resource key, not bold, with no color.
			row.getChildPieces().add(0, staticTextEditorPiece);
			newRowDisplayNameKey = null;
		}
		else
		{
			// make sure the child can be turned back into a title
			EditorDefinitionPiece firstChild = row.getChildPieces().get(0);
			// Only an untitled row that starts with static text can be turned back into a titled
			// row.
			if (firstChild.getClass() != StaticTextEditorPiece.class)
			{
				return;
			}
			// The text's key becomes the title; its bold and color are not carried over.
			newRowDisplayNameKey = ((StaticTextEditorPiece) firstChild).getDisplayNameKey();
			// The static text is taken out before the row is rebuilt.
			row.getChildPieces().remove(firstChild);
		}

		// make a new row
		RowPiece newRowPiece = new RowPiece(newRowDisplayNameKey, row.getChildPieces());
		// The new row gets the edited children and goes in right after the old row.
		addInternal(newRowPiece, parent.editorDefinitionPiece, row);
		// Removing the old row leaves the new one in its place.
		parent.editorDefinitionPiece.getChildPieces().remove(row);

		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	// ---------------------------------------------------------------------------------------------------
	// Turn a titled border into a header, or allow on static text
	// ---------------------------------------------------------------------------------------------------

	public void createHeader(EditorDefinitionPiece editorPiece)
	{
		// A titled border becomes a bold header row followed by its former contents.
		if (editorPiece.getClass() == TitledBorderEditorPiece.class)
		{
			convertTitledBorderEditorPieceToHeader((TitledBorderEditorPiece) editorPiece);
			return;
		}
		else if (editorPiece.getClass() == StaticTextEditorPiece.class)
		{
			// get the parent row
			boolean shouldAddRowParent = false;
			// Root-level static text has a null parent piece and is replaced without adding a row.
			ParentDefinition parentOfText = findParentOf(editorPiece);
			// Static text whose parent is not a row is wrapped in a new untitled row.
			if (parentOfText != null && parentOfText.editorDefinitionPiece != null)
			{
				// figure out if an empty row should take over for text
				shouldAddRowParent = parentOfText.editorDefinitionPiece.getClass() != RowPiece.class;
			}

			// replace with an equivalent bold version
			StaticTextEditorPiece selectedTextPiece = (StaticTextEditorPiece) editorPiece;
			// The header text is bold with no color; the key and resource-key flag are kept.
			StaticTextEditorPiece newTextPiece = new StaticTextEditorPiece(selectedTextPiece.getDisplayNameKey(), selectedTextPiece.isResourceKey(), true, null);
			// add a row if necessary
			EditorDefinitionPiece newEditorDefinitionPiece;
			// The untitled row keeps the header on its own line.
			if (shouldAddRowParent)
			{
				// wedge for invisible row
				newEditorDefinitionPiece = new RowPiece(null, newTextPiece);
			}
			else
			{
				// already in a row
				newEditorDefinitionPiece = newTextPiece;
			}
			// The replace call flags and notifies.
			replace(editorPiece, newEditorDefinitionPiece);
		}
		else
		{
			// no-op
			return;
		}
	}

	/**
	 * Puts a bold header row where the border was, then removes the border with its children moved
	 * out after it. Example: [A, Border("T"){X, Y}, B] becomes [A, Row{T}, X, Y, spacer, B].
	 */
	private void convertTitledBorderEditorPieceToHeader(TitledBorderEditorPiece titledBorderEditorPiece)
	{
		// make an equivalent bold header row to take the place of the border
		StaticTextEditorPiece newTextPiece = new StaticTextEditorPiece(titledBorderEditorPiece.getDisplayNameKey(), true, true, null);
		// The header row is untitled, so only the bold text shows.
		RowPiece newRowPiece = new RowPiece(null, newTextPiece);

		// get the parent and the location
		ParentDefinition parent = findParentOf(titledBorderEditorPiece);
		// A border outside the tree is ignored.
		if (parent == null)
		{
			// no parent, this should be impossible
			return;
		}
		// -1 stands for "not located"; only a border inside a parent piece is looked up.
		int index = -1;
		if (parent.editorDefinitionPiece != null)
		{
			index = parent.editorDefinitionPiece.getChildPieces().indexOf(titledBorderEditorPiece);
		}
		else
		{
			rootEditorDefinitionPieces.indexOf(titledBorderEditorPiece);
		}
		// The border was not found in its parent's list, so nothing is changed.
		if (index == -1)
		{
			// this can't happen, something royally foobar'd
			return;
		}

		// compensate for the +1
		index--;

		// wedge a vertical spacer in the middle of the to-be-header
		titledBorderEditorPiece.getChildPieces().add(new VerticalSpacerEditorPiece());

		// add the new row at the old location
		addInternal(newRowPiece, parent.editorDefinitionPiece, index);

		// remove the border
		List<EditorDefinitionPiece> titledBorderList = new ArrayList<EditorDefinitionPiece>();
		// remove expects a list.
		titledBorderList.add(titledBorderEditorPiece);
		// remove moves the border's children, now including the spacer, in after the border, then
		// drops the border and flags the change.
		remove(titledBorderList);
	}

	/**
	 * Remove extra nested rows
	 */
	public void cleanupNestedRows()
	{
		// Flags and notifies only when something was actually flattened.
		if (cleanupNestedRows(rootEditorDefinitionPieces))
		{
			microblockDefinitionEditor.setIsModified();
			microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
		}
	}

	/**
	 * Processes each piece before its children and reports whether any row was flattened anywhere.
	 */
	private boolean cleanupNestedRows(List<EditorDefinitionPiece> editorDefinitionPieces)
	{
		// start at root and pass off to children
		boolean changesMade = false;
		for (Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece editorDefinitionPiece = iterator.next();

			// first me, then children
			if (removeNestedRowPieceChildren(editorDefinitionPiece))
			{
				// a change was made
				changesMade = true;
			}
			if (cleanupNestedRows(editorDefinitionPiece.getChildPieces()))
			{
				// a change was made
				changesMade = true;
			}
		}
		return changesMade;
	}

	/**
	 * Flattens rows that sit directly inside a row, keeping a non-blank inner title as leading
	 * static text; returns whether any were flattened.
	 */
	private boolean removeNestedRowPieceChildren(EditorDefinitionPiece editorDefinitionPiece)
	{
		if (editorDefinitionPiece.getClass() != RowPiece.class)
		{
			// not a row
			return false;
		}

		boolean changesMade = false;
		// The loop reads the size again on each pass because splicing changes it.
		for (int index = 0; index < editorDefinitionPiece.getChildPieces().size(); index++)
		{
			EditorDefinitionPiece childEditorDefinitionPiece = editorDefinitionPiece.getChildPieces().get(index);
			// Exact class only.
			if (childEditorDefinitionPiece.getClass() == RowPiece.class)
			{
				// remove the row
				RowPiece rowToRemove = (RowPiece) childEditorDefinitionPiece;

				// A blank title is dropped instead of becoming text.
				if (rowToRemove.getDisplayNameKey() != null && !rowToRemove.getDisplayNameKey().trim().equals(""))
				{
					// remap to static text
					StaticTextEditorPiece displayNamePiece = new StaticTextEditorPiece(rowToRemove.getDisplayNameKey(), true, false, null);
					// The title is added to the inner row's list before splicing, so it lands
					// where the inner row started.
					rowToRemove.getChildPieces().add(0, displayNamePiece);
				}

				// put row's children in place of the row
				editorDefinitionPiece.getChildPieces().remove(rowToRemove);
				// The inner row's children go in where it was, and the index then skips past them.
				// Example: {A, Row("T"){X}, B} at index 1 becomes {A, T, X, B}, and the next check
				// is at 3 (B). An empty untitled inner row gives -1, so the same index is checked
				// again, now holding the piece that followed it.
				editorDefinitionPiece.getChildPieces().addAll(index, childEditorDefinitionPiece.getChildPieces());

				// compensate for number added (minus one for loop)
				index += childEditorDefinitionPiece.getChildPieces().size() - 1;

				changesMade = true;
			}
		}
		return changesMade;
	}

	/**
	 * Returns the shared list itself, not a copy.
	 */
	public List<String> getAllHelpIDs()
	{
		return allHelpIDs;
	}

	public boolean isAdvancedMode()
	{
		return isAdvancedMode;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Common Fields
	// -------------------------------------------------------------------------------------------------------------------
	public static class CommonPropertyInfo
	{
		/**
		 * The property the user picks; returned by getStartingPropertyForCommonFields.
		 */
		public Property property;
		/**
		 * Always built with the "value" attribute.
		 */
		public Path path; // the original path object created from it in case we want to create a new one
		/**
		 * The GQL expression for the property's value, as given by the editor.
		 */
		public String gql;

		private String toString;

		/**
		 * Builds the label once: the GQL expression when it is non-empty, otherwise the path's
		 * text.
		 */
		public CommonPropertyInfo(MicroblockDefinitionEditor editor, Property property)
		{
			this.property = property;

			this.gql = editor.getGQLExpression(property, "value");

			String xPath = editor.getXPath(property);
			// default to value
			this.path = new PathInstance(xPath, "value");

			if (gql != null && !gql.equals(""))
			{
				// use gql
				toString = gql;
			}
			else
			{
				toString = path.toString();
			}
		}

		/**
		 * The cached label lets the chooser list the property by its expression.
		 */
		@Override
		public String toString()
		{
			return toString;
		}
	}

	/**
	 * Offers three fixed choices in this order: alarm, object ID and trend fields; the chosen one
	 * then adds its own fields to the given tab or panel using this editor.
	 */
	public void addCommonFields(EditorDefinitionPiece tabOrPanelPiece, final CommonFieldsInteraction commonFieldsInteraction)
	{
		List<CommonDisplayedFieldsToAdd> choices = new ArrayList<CommonDisplayedFieldsToAdd>();

		// alarm
		choices.add(new AlarmDisplayedFieldsToAdd());
		// obj id
		choices.add(new ObjectIDDisplayedFieldsToAdd());
		// Trends
		choices.add(new TrendDisplayedFieldsToAdd());

		// prompt for the type of common field to add
		CommonDisplayedFieldsToAdd commonDisplayedFieldsToAdd = commonFieldsInteraction.selectACommonDisplayedFieldsToAdd(choices);
		// Null is a cancel, and nothing is added.
		if (commonDisplayedFieldsToAdd == null)
		{
			// cancelled
			return;
		}

		// add the rest
		commonDisplayedFieldsToAdd.add(tabOrPanelPiece, microblockDefinitionEditor, this, commonFieldsInteraction);
	}

	public interface CommonFieldsInteraction
	{
		/**
		 * Returns the chosen set of common fields, or null.
		 */
		CommonDisplayedFieldsToAdd selectACommonDisplayedFieldsToAdd(List<CommonDisplayedFieldsToAdd> choices);

		/**
		 * Returns the chosen property, or null.
		 */
		CommonPropertyInfo selectACommonProperty(String prompt, List<CommonPropertyInfo> commonProperties);

		/**
		 * Receives errors from adding common fields.
		 */
		void reportError(String error);
	}

	/**
	 * Picks the property to build common fields from: null for none, the only one without
	 * prompting, otherwise the user's choice; null also means cancel.
	 */
	public Property getStartingPropertyForCommonFields(String prompt, List<Property> properties, CommonFieldsInteraction commonFieldsInteraction)
	{
		if (properties.isEmpty())
		{
			// none
			return null;
		}
		// A single candidate is used without asking.
		if (properties.size() == 1)
		{
			// bypass
			return properties.get(0);
		}

		// convert to common info objects
		List<CommonPropertyInfo> commonProperties = new ArrayList<CommonPropertyInfo>();
		for (Iterator<Property> iterator = properties.iterator(); iterator.hasNext();)
		{
			Property property = iterator.next();
			// Each property is wrapped so the chooser can show its expression.
			commonProperties.add(new CommonPropertyInfo(microblockDefinitionEditor, property));
		}

		// Null from the chooser is a cancel.
		CommonPropertyInfo commonPropertyInfo = commonFieldsInteraction.selectACommonProperty(prompt, commonProperties);
		if (commonPropertyInfo == null)
		{
			// cancel
			return null;
		}
		return commonPropertyInfo.property;
	}

	/**
	 * Appends the pieces to the end of the parent's child list, with no anchor or index handling.
	 */
	public void addEditorDisplayedFields(EditorDefinitionPiece parentPiece, List<EditorDefinitionPiece> childPieces)
	{
		// NOTE, this adds to the bottom of the tab
		parentPiece.getChildPieces().addAll(childPieces);
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Fix a path
	// -------------------------------------------------------------------------------------------------------------------
	public void correctPath(UnknownPropertyDisplayedField displayedField, FixPathEditor.Interaction interaction)
	{
		// create containter for a new path
		CorrectablePathable pathable = new CorrectablePathable(displayedField.getPropertyPath());

		// do the editor
		FixPathEditor fixPathEditor = new FixPathEditor(pathable, microblockDefinitionEditor, interaction);
		// The pathable is read right after beginEdit returns; a path still equal to the original
		// is taken as a cancel.
		fixPathEditor.beginEdit();

		// get their selected
		if (pathable.getPath().equals(displayedField.getPropertyPath()))
		{
			// user cancelled
			return;
		}

		// correct it
		displayedField.correctPropertyPath(pathable.getPath());
		// Flagged only after the field's path was changed.
		microblockDefinitionEditor.setIsModified();
		microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
	}

	/**
	 * A mutable holder the fix-path editor writes the chosen path into.
	 */
	private class CorrectablePathable implements Pathable
	{
		Path path;

		public CorrectablePathable(Path path)
		{
			this.path = path;
		}

		@Override
		public Path getPath()
		{
			return path;
		}

		@Override
		public void setPath(Path path)
		{
			this.path = path;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Check for hidden items
	// -------------------------------------------------------------------------------------------------------------------
	public boolean hasHiddenPieces()
	{
		// As of the last walk; updateHasHiddenPieces refreshes it.
		return hasHiddenPieces;
	}

	/**
	 * Also rebuilds usedHelpIds, since both come from the same walk.
	 */
	void updateHasHiddenPieces()
	{
		walkPiecesForInformation();
	}

	/**
	 * Read-only marking of properties is not tracked here; always false.
	 */
	@Override
	public boolean hasReadOnlyProperty(Path propertyPath)
	{
		// no intent to implement this
		return false;
	}

	/**
	 * Calls are ignored.
	 */
	@Override
	public void setReadOnlyProperty(Path propertyPath, boolean isReadOnly)
	{
		// no intent to implement this
	}

	/**
	 * Finds the tree piece that is, by identity, the displayed field's own piece.
	 */
	public EditorDefinitionPiece getEditorDefinitionPiece(DisplayedField displayedField)
	{
		return getEditorDefinitionPiece(rootEditorDefinitionPieces, displayedField);
	}

	/**
	 * Preorder search that returns the first identity match.
	 */
	private EditorDefinitionPiece getEditorDefinitionPiece(List<EditorDefinitionPiece> editorDefinitionPieces, DisplayedField displayedField)
	{
		for (Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator(); iterator.hasNext();)
		{
			EditorDefinitionPiece childEditorDefinitionPiece = iterator.next();
			// Identity, not equals, ties the field to its exact piece.
			if (displayedField.getDisplayedFieldPiece() == childEditorDefinitionPiece)
			{
				return childEditorDefinitionPiece;
			}
			EditorDefinitionPiece matchingPiece = getEditorDefinitionPiece(childEditorDefinitionPiece.getChildPieces(), displayedField);
			if (matchingPiece != null)
			{
				return matchingPiece;
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// marking read only enabling
	// -------------------------------------------------------------------------------------------------------------------
	public void enableMarkingReadOnlySupport(DisplayedField displayedField, boolean enable)
	{
		// get the piece
		EditorDefinitionPiece piece = getEditorDefinitionPiece(displayedField);
		// A field whose piece is not in this tree is ignored.
		if (piece == null)
		{
			// no op
			return;
		}
		// Only property field pieces support read-only marking.
		if (piece instanceof PropertyDisplayedFieldPieceInterface)
		{
			PropertyDisplayedFieldPieceInterface propertyDisplayedFieldPiece = (PropertyDisplayedFieldPieceInterface) piece;
			propertyDisplayedFieldPiece.TOOLS_ONLY_setReadOnlyMarkable(enable);
			// Marked modified, but no change notification is sent.
			microblockDefinitionEditor.setIsModified();
		}
		else
		{
			// no op
			return;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Validations
	// -------------------------------------------------------------------------------------------------------------------
	@Override
	public DisplayedFieldError validateGlobalReferenceName()
	{
		// no-op
		return null;
	}

	/**
	 * Global property checks do not apply to definitions; null means no error.
	 */
	@Override
	public DisplayedFieldError validateGlobalProperty(Path propertyPath)
	{
		// no-op
		return null;
	}

	/**
	 * Ignored.
	 */
	@Override
	public void setSerializing(boolean serializing)
	{
		// no-op
	}

	/**
	 * Ignored.
	 */
	@Override
	public void validate(PropertyDisplayedField propertyDisplayedField)
	{
		// no-op
	}
}
