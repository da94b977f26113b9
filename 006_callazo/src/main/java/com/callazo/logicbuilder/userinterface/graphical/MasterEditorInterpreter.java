/*
 * Routes canvas mouse, key and paint events to one delegate interpreter held in realInterpreter,
 * and switches that delegate between selection, move, edit and no-op modes. Selection mode is the
 * default: a left double-click on the selected item swaps in an edit interpreter, and a drag past
 * a small threshold after a selecting press swaps in a move interpreter. editingStopped returns
 * control to selection mode. Observer callbacks keep the active control program, its lock state
 * and the current value set up to date, so editors are always built from current state. initialize
 * must run before any event, because it fetches the services and installs the first delegate.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.ValueSetObserver;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.MoveService;
import com.callazo.logicbuilder.foundation.services.ReroutingMoveEditor;
import com.callazo.logicbuilder.foundation.services.SelectionEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetObservable;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.DeleteAction;
import com.callazo.logicbuilder.userinterface.graphical.editor.DragHandler;
import com.callazo.logicbuilder.userinterface.graphical.editor.SelectionUIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;

/**
 * Master of all Editors
 *
 */
public class MasterEditorInterpreter implements UIEditorInterpreter, EditorInteraction, ActiveControlProgramObserver, EditorInterpretorLord, LockedControlProgramService.LockedStateObserver, ValueSetObserver {
	
	/**
	 * Distance the pointer must move from the press point before a drag counts, in event-point
	 * units; a press at (10,10) and drag to (12,11) is about 2.24 away, so it is ignored.
	 */
	private static final double MINIMUM_DISTANCE_TO_BEGIN_DRAG = 3.0;
	
	/**
	 * Receives nearly every forwarded event; initialize sets it before anything else, and
	 * internalSetInterpreter calls finished() on it before any replacement.
	 */
	private UIEditorInterpreter realInterpreter;
	private DefinitionableAdderAndEditor adderAndEditor;
	private SelectionService selectionService;
	private MoveService moveService;
	private DeleteAction deleteAction;
	private Librarian rootLibrarian;
	private LogicBuilderBackgroundValidationEditor backgroundValidationEditor;
	private InternationalizationLord internationalizationLord;
	private UIEditorLord editorLord;
	private KeyStateManager keyStateManager;
	private ControlProgramUI controlProgramUI;
	private Cursor crossHairCursor;
	/**
	 * True only while realInterpreter is a SelectionUIEditorInterpreter; several handlers cast
	 * realInterpreter under this flag, so it must be recomputed after every interpreter change.
	 */
	private boolean isInSelectionMode = false;
	private LogicBlockCanvas logicBlockCanvas;
	private PropertyEditorLord propertiesEditorLord;
	/**
	 * Origin for the drag threshold, and replayed into the move interpreter so movement is
	 * measured from the original press.
	 */
	private Point lastMousePressedPoint = new Point();
	/**
	 * Last known pointer position, used to refresh the cursor after key events, which carry no
	 * point.
	 */
	private Point lastMouseMovePoint = new Point();
	private FirstDragHandler firstDragHandler = new FirstDragHandler();
	private NormalDragHandler normalDragHandler = new NormalDragHandler();
	
	/**
	 * Reset to firstDragHandler on every press; the first drag past the threshold swaps in
	 * normalDragHandler for the rest of the gesture.
	 */
	private DragHandler currentDragHandler = firstDragHandler;
	private ControlProgram currentControlProgram;
	private LogicBlock currentLogicBlock;
	/**
	 * When this or the multiblock lock is set, only interpreter changes made with
	 * overrideUserLocked true take effect.
	 */
	private boolean isLockedFromUser = false;
	/**
	 * Last move editor created, kept so deleteSelection can end nudging before deleting.
	 */
	private ReroutingMoveEditor moveEditor;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	/**
	 * Passed to edit editors created later; kept current by activation and value-set callbacks.
	 */
	private ValueSetIdentifier valueSetIdentifier;

	public void initialize(ActionLord actionLord, ServiceDirector serviceDirector,
			ControlProgramViewInfoLord controlProgramViewInfoLord, UIEditorLord uiEditorLord,
			LogicBlockCanvas logicBlockCanvas, PropertyEditorLord propertiesEditorLord,
			ValueSetObservable valueSetObservable,
			InternationalizationLord internationalizationLord,
			KeyStateManager keyStateManager,
			ControlProgramUI controlProgramUI,
			DefinitionableAdderAndEditor adderAndEditor, 
			Librarian rootLibrarian,
			LogicBuilderBackgroundValidationEditor backgroundValidationEditor) {
		
		this.internationalizationLord = internationalizationLord;
		this.editorLord = uiEditorLord;
		this.logicBlockCanvas = logicBlockCanvas;
		this.propertiesEditorLord = propertiesEditorLord;
		this.keyStateManager = keyStateManager;
		this.controlProgramUI = controlProgramUI;
		this.adderAndEditor = adderAndEditor;
		this.rootLibrarian = rootLibrarian;
		this.backgroundValidationEditor = backgroundValidationEditor;
		
		// Shown when the pointer is over a spot where a wire connection can start.
		this.crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		
		
		selectionService = serviceDirector.getService(SelectionService.class);
		moveService = serviceDirector.getService(MoveService.class);
		deleteAction = actionLord.getAction(DeleteAction.class);
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		
		//initialize realInterpreter to an UIEditorInterpreter that does nothing
		realInterpreter = editorLord.getNoopUIEditorInterpreter();
		
		LockedControlProgramService lockedControlProgramService = 
			serviceDirector.getService(LockedControlProgramService.class);
		lockedControlProgramService.addLockedStateObserver(this, true);
		ValueSetService valueSetService = serviceDirector.getService(ValueSetService.class);
		valueSetService.addValueSetObserver(this, false);
		
		// Comes last because setSelectionEditor uses selectionService and calls finished() on
		// realInterpreter, both of which are set above; with no current program the no-op
		// interpreter stays installed.
		controlProgramActivated(controlProgramViewInfoLord.getCurrentControlProgramViewInfo());
	}
	
	@Override
	public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
		// A null view clears all state, which makes setSelectionEditor install the no-op
		// interpreter.
		if (controlProgramViewInfo == null) {
			currentLogicBlock = null;
			currentControlProgram = null;
			valueSetIdentifier = null;
			isLockedFromUser = false;
		}else {
			currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();
			currentControlProgram = controlProgramViewInfo.getControlProgram();
			isLockedFromUser = currentControlProgram.isLockedFromUser();
			valueSetIdentifier = controlProgramViewInfo.getValueSetIdentifier();
		}
		setSelectionEditor();
	}
	
	@Override
	public void lockedStateChanged(ControlProgram controlProgram) {
		// Reads the lock from the current program rather than from the argument.
		this.isLockedFromUser = currentControlProgram.isLockedFromUser();
	}
	
	@Override
	public void availableControlProgramsChanged() {
		//no-op
	}
	
	@Override
	public void editingStopped(DirtyRegion dirtyRegion) {
		// Return to selection mode first, then repaint the area the finished editor reported.
		setSelectionEditor();
		logicBlockCanvas.paint(dirtyRegion);
	}
	
	@Override
	public void needsRepainting(DirtyRegion dirtyRegion){
		controlProgramUI.needsRepainting(dirtyRegion);
	}

	/**
	 * Set the selection editor, and the correct EditorInterpreter
	 */
	public void setSelectionEditor(){
			// Cleared first so it stays false when no selection interpreter is installed.
			this.isInSelectionMode = false;
			resetCursor();
			if (currentControlProgram != null && currentLogicBlock != null) {
				// The selection editor works on the current block's logic list and selection lord,
				// and gets this object as its EditorInteraction.
				SelectionEditor selectionEditor = selectionService.createSelectionEditor(this,
						currentLogicBlock.getLogicList(), currentLogicBlock.getSelectionLord());
				// Override is true so the selection interpreter is installed even in a locked
				// program.
				this.internalSetInterpreter(editorLord.getEditorInterpretor(selectionEditor), true);
				// Derived from the actual type returned by editorLord rather than assumed.
				this.isInSelectionMode = (this.realInterpreter instanceof SelectionUIEditorInterpreter);
			} else {
				this.internalSetInterpreter(editorLord.getNoopUIEditorInterpreter(), true);
			}
		
	}
	
	private void internalSetInterpreter(UIEditorInterpreter editorInterpreter, boolean overrideUserLocked){
		// finished() is called on the current delegate in every case, including when the new
		// interpreter is then not installed.
		realInterpreter.finished();
		controlProgramUI.requestFocusToCanvas();
		// When locked and override is false, the existing delegate stays in place.
		if (isLockedFromUser || isLockedMultiblock()){
			if (overrideUserLocked){
				this.realInterpreter = editorInterpreter;
			}else{
				//don't set the new interpreter
			}
		}else{
			this.realInterpreter = editorInterpreter;
		}
	}
	
	@Override
	public void finished() {
		//Nothing to do in here yet.
	}

	@Override
	public void setEditor(Object editor) {
		realInterpreter.setEditor(editor);
	}

	@Override
	public void paint(Graphics2D graphics2D, float zoom, DirtyRegion dirtyRegion,  ValueSetIdentifier valueSetIdentifier) {
		realInterpreter.paint(graphics2D, zoom, dirtyRegion, valueSetIdentifier);
	}
	
	@Override
	public void paintDecorator(Graphics2D graphics2D, LogicBlock logicBlock,
			float zoom, DirtyRegion dirtyRegion,
			LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier) {
		realInterpreter.paintDecorator(graphics2D, logicBlock, zoom, dirtyRegion, languageInfo, valueSetIdentifier);
	}

	@Override
	public void mouseClicked(Point point, boolean isRightButton, int modifiers, int clickCount) {
		if (this.isInSelectionMode){
			// Only a left double-click on the current selection (tolerance 4) attempts editing; if
			// setEditInterpreter declines, the click still goes to the delegate.
			if (clickCount == 2 && !isRightButton){
				//if we've double clicked and not right-clicked: check if clicked on our current selection, and edit if so
				if (((SelectionUIEditorInterpreter) realInterpreter).isOnSelectedItem(point, 4) &&
						    setEditInterpreter()){
					return;
				}
			}
		}
		
		realInterpreter.mouseClicked(point, isRightButton, modifiers, clickCount);
	}

	@Override
	public void mouseEntered(Point point) {
		lastMouseMovePoint.setLocation(point);
		realInterpreter.mouseEntered(point);
	}

	@Override
	public void mouseExited(Point point) {
		lastMouseMovePoint.setLocation(point);
		realInterpreter.mouseExited(point);
	}

	@Override
	public void mousePressed(Point point, boolean isRightButton) {
		// Resetting the handler here makes the drag threshold apply to each new press.
		this.currentDragHandler = firstDragHandler;
		if (this.isInSelectionMode){
			if (!isRightButton){
				//if not right clicking, check if we will add a wire
				this.possiblySetAddWireInterpreter(point);
			}
		}
		// Forwarded after the wire check, to whichever interpreter is current at that point.
		realInterpreter.mousePressed(point, isRightButton);
		// Recorded after forwarding; FirstDragHandler later measures from this point and replays
		// it.
		lastMousePressedPoint.setLocation(point);
	}

	@Override
	public void mouseReleased(Point point, boolean isRightButton) {
		if (this.isInSelectionMode){
			// The properties editor sees releases only in selection mode, and before the delegate
			// does.
			this.propertiesEditorLord.mouseReleased(point, isRightButton);
		}
		realInterpreter.mouseReleased(point, isRightButton);

	}

	@Override
	public void mouseDragged(Point point, boolean isRightButton) {
		lastMouseMovePoint.setLocation(point);
		// The first drag after a press is gated by the threshold; later drags go straight through.
		this.currentDragHandler.mouseDragged(point, isRightButton);
		
	}
	
	/**
	 * False when no multiblock is current.
	 */
	public boolean isLockedMultiblock(){
		boolean lockedMultiblock = false;
		Multiblock multiblock = this.controlProgramViewInfoLord.getCurrentMultiblock();
		if (multiblock != null){
			lockedMultiblock = multiblock.isLockedFromUser();
		}
		return lockedMultiblock;
	}
	
	/**
	 * A drag handler that delegates to move if there's a selection, otherwise to this class.
	 */
	private class FirstDragHandler implements DragHandler{

		@Override
		public void mouseDragged(Point point, boolean isRightButton) {
			//if we haven't moved at least the minimum distance, do nothing.
			if(lastMousePressedPoint.distance(point) < MINIMUM_DISTANCE_TO_BEGIN_DRAG){
				return;
			}
			
			// Only a press that made a selection turns into a move: the selection gesture is
			// released, the move interpreter is installed, the original press is replayed, and
			// then the current drag is applied.
			if (isInSelectionMode &&
				((SelectionUIEditorInterpreter) realInterpreter).wasSelectionMadeOnLastMousePress()){
				//set to move mode
				//finish the current selection operation
				realInterpreter.mouseReleased(point, isRightButton);
				
				//get the move editor and press
				setMoveInterpreter();
				realInterpreter.mousePressed(lastMousePressedPoint, isRightButton);
				realInterpreter.mouseDragged(point, isRightButton); 
				
			}
			// Set once the threshold is passed, whether or not a move began, so later drags go
			// straight to the delegate.
			currentDragHandler = normalDragHandler;
		}
		
	}
	/**
	 * A drag handler that delegates to whatever mode the current interpreter is in.
	 */
	private class NormalDragHandler implements DragHandler{

		@Override
		public void mouseDragged(Point point, boolean isRightButton) {
			realInterpreter.mouseDragged(point, isRightButton);
		}
		
	}
	
	@Override
	public void mouseMoved(Point point, boolean isRightButton) {
		// Stored so key handlers can refresh the cursor at the last known position.
		lastMouseMovePoint.setLocation(point);
		if (this.isInSelectionMode){
			this.setCursorAppropriately(point);
		}
		realInterpreter.mouseMoved(point, isRightButton);
	}

	@Override
	public void keyPressed(int kc, int modifiers) {
		
		if (kc == KeyEvent.VK_ESCAPE) {
			// Escape also continues through the handling below.
			this.backgroundValidationEditor.cancelCurrentValidation(); //cancel any background validation editing in process
		}
		
		// Alt+N and Alt+P move to the next or previous control program, then reactivate it, which
		// rebuilds the selection interpreter.
		if (keyStateManager.isAltKeyPressed()){
			switch (kc){
			case KeyEvent.VK_N:
				this.controlProgramViewInfoLord.nextControlProgram();
				this.controlProgramActivated(this.controlProgramViewInfoLord.getCurrentControlProgramViewInfo());
				break;
			case KeyEvent.VK_P:
				this.controlProgramViewInfoLord.previousControlProgram();
				this.controlProgramActivated(this.controlProgramViewInfoLord.getCurrentControlProgramViewInfo());
				break;
			}
		}
		if (isInSelectionMode){
			// Ctrl+W in selection mode starts adding a "wire" definition from the root librarian;
			// other keys go through handleSelectionModeKeyType.
			if (kc == KeyEvent.VK_W && (modifiers & InputEvent.CTRL_MASK) != 0){
				adderAndEditor.addFromDefinition(this.rootLibrarian.getDefinition("wire"));
			}else{
				handleSelectionModeKeyType(kc, modifiers);
			}
			// Modifier keys change the cursor rule, so the cursor is refreshed at the last pointer
			// position.
			this.setCursorAppropriately(this.lastMouseMovePoint);
		}else{
			// Outside selection mode, keys go straight to the delegate.
			realInterpreter.keyPressed(kc, modifiers);
		}
	}

	@Override
	public void keyReleased(int kc, int modifiers) {
		if (isInSelectionMode){
			// In selection mode, Delete acts on release, not on press.
			if (kc == KeyEvent.VK_DELETE){
				this.deleteSelection();
			}
			this.setCursorAppropriately(lastMouseMovePoint);
		}else{
			realInterpreter.keyReleased(kc, modifiers);
		}
	}

	@Override
	public void keyTyped(int kc, int modifiers) {
		realInterpreter.keyTyped(kc, modifiers);
	}
	
	@Override
	public void setEditorInterpreter(UIEditorInterpreter editorInterpreter){
		// Null means return to selection mode; otherwise override is false, so a locked program
		// keeps its current delegate.
		if (editorInterpreter == null){
			setSelectionEditor();
		}else{
			this.internalSetInterpreter(editorInterpreter, false);
			this.isInSelectionMode = (this.realInterpreter instanceof SelectionUIEditorInterpreter);
		}
	}
	
	private void deleteSelection(){
		if (moveEditor != null){
			// A nudging move editor is ended before the delete runs.
			moveEditor.endNudging();
		}
		deleteAction.actionPerformed(null);
		
	}
	/**
	 * Sets the interpreter to move, if we are in a control program with a logic block.
	 */
	private void setMoveInterpreter(){
		if (currentControlProgram == null || currentLogicBlock == null){
			return;
		}

		// The move editor records through the program's undo lord and reports back through this
		// object, whose editingStopped restores selection mode.
		moveEditor = moveService.move(currentLogicBlock.getLogicList(), currentControlProgram.getUndoLord(),
				                                        currentLogicBlock.getSelectionLord(), this, currentControlProgram);
		// Goes through setEditorInterpreter, so the move interpreter is not installed when the
		// program or multiblock is locked.
		this.setEditorInterpreter(editorLord.getEditorInterpretor(moveEditor));	
		
	}
	
	/**
	 * Try to create an edit interpreter, and set it if can.
	 * @return TRUE if we were able to.
	 */
	private boolean setEditInterpreter(){
		if (currentControlProgram == null || currentLogicBlock == null){
			return false;
		}
		// Editing targets the selection's focused object; with nothing focused, the double-click
		// falls through to the delegate.
		Selectable selectableObj = currentLogicBlock.getSelectionLord().getFocusedObject();
		if (selectableObj == null){
			return false;
		}
		
		// When dialog editing is in use, in-canvas editing is declined and the click goes to the
		// delegate.
		if (this.propertiesEditorLord.isUsingDialogEditing()){
			return false;
		}

		// Assumes the focused object implements Definitionable; any other type throws
		// ClassCastException here.
		Definitionable definitionable = (Definitionable)selectableObj;
		// The object's definition builds its own editor, using the current value set.
		DefinitionableEditor edit = definitionable.getDefinition().createEditor(
						currentLogicBlock.getLogicList(), definitionable, 
						currentControlProgram.getUndoLord(), this, currentControlProgram,
						this.valueSetIdentifier);
		
		UIEditorInterpreter editInterpreter = editorLord.getEditorInterpretor(edit);
		this.setEditorInterpreter(editInterpreter);
		return true;
	}
	
	@Override
	public void languageInfoChanged(LanguageInfo languageInfo) {
	}

	private boolean possiblySetAddWireInterpreter(Point point){
		// With Ctrl held, no wire is started.
		if (keyStateManager.isControlKeyPressed()){
			return false;
		}
		@SuppressWarnings("unchecked")
		ConnectionAssistant.Information info = ConnectionAssistant.getInformationForConnection(point, 
				 currentLogicBlock.getLogicList(), true, null, true, true, 6.0, Collections.EMPTY_LIST, true);
		if (info == null){
			return false;
		}
		
		adderAndEditor.addFromDefinition(this.rootLibrarian.getDefinition("wire"));
		return true;
	}
	/**
	 * Handles situations where modifiers such as arrow keys, ctrl down etc change.
	 */
	private void handleSelectionModeKeyType(int keyCode, int keyModifiers){
		//check if ctrl key pressed down during selection operation.
		if (keyStateManager.isControlKeyPressed() &&
			isInSelectionMode && 
			currentLogicBlock != null &&
			!currentLogicBlock.getSelectionLord().isEmpty()){
			// With Ctrl held and a non-empty selection, an arrow key first installs the move
			// interpreter, so that interpreter receives the key for nudging.
			switch (keyCode){
			case KeyEvent.VK_UP: // fall through
			case KeyEvent.VK_DOWN:  // fall through
			case KeyEvent.VK_LEFT: // fall through
			case KeyEvent.VK_RIGHT:
				//nudging
				setMoveInterpreter();
			}
		}
		// Forwarded to whichever delegate is current after the possible switch.
		realInterpreter.keyPressed(keyCode, keyModifiers);
	}
	
	/**
	 * If the mouse is over a connection point, or a wire set the cursor to crosshair. If not set it to normal
	 * If either the control key is pressed or the program is locked from the user, set the cursor to normal.
	 * @param mousePoint the point at which the mouse currently is at
	 */
	private void setCursorAppropriately(Point mousePoint){
		
		
		// In a locked program, or with Ctrl held, the default cursor is always shown.
		if (isLockedFromUser || keyStateManager.isControlKeyPressed()){
			resetCursor();
			return;
		}
		@SuppressWarnings("unchecked")
		ConnectionAssistant.Information info = ConnectionAssistant.getInformationForConnection(mousePoint, 
				 currentLogicBlock.getLogicList(), true, null, true, true, 6.0, Collections.EMPTY_LIST, true);
		// A non-null result means a connection can start at this point.
		if (info != null){
			this.controlProgramUI.getCanvasComponent().setCursor(this.crossHairCursor);
		}else{
			resetCursor();
		}
	}
	
	private void resetCursor(){
		this.controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public void currentValueSetChanged(ValueSetIdentifierLord valueSetIdentifierLord,
			ValueSetIdentifier currentValueSetIdentifier, Object changedBy) {
		// Stored for edit editors created later; existing editors are not updated.
		this.valueSetIdentifier = currentValueSetIdentifier;
	}

	@Override
	public void availableValueSetsChanged(ValueSetIdentifierLord valueSetIdentifierLord) {
		//no-op
	}
	
}
