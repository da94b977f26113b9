package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class implements the Move command and also allows non-commands to move things (such as
 * when drawing wires that begin on existing wires).
 * 
 */
public abstract class MoveEditor implements Paintable,DefinitionableEditor
{
	protected MoveService moveService;

	// /////////////////// These are set at creation
	protected LogicList destinationList;
	protected UndoList undoList;
	protected LogicList moveList;
	protected EditorInteraction interaction;
	protected Modifiable modifiable;
	/**
	 * The previous way point. Each move is the delta from here, not from the start of the drag.
	 */
	protected Point lastPoint;

	/** The last point at which the moved items could legally be dropped */
	protected Point lastValidPoint;

	/**
	 * Cleared in endEdit so the next drag rebuilds the reference item and wire mementos.
	 */
	protected boolean hasInitialized = false;

	protected boolean mustSnapToGrid = false;

	/**
	 * For delta calculations, the user needs to know from which point he started dragging the items.
	 * With flipping that shouldn't be with the smallest x and y; therefore the first Boundable will
	 * be used to calculate a delta.
	 */
	protected Boundable referenceBoundable;
	protected Point originalLocationOfReferenceBoundable;

	protected CollisionDetection.CollisionResults collisionResults = null;

	private RectangularDirtyRegion rectangularDirtyRegion = new RectangularDirtyRegion();


	protected Rectangle totalDirtyBounds = new Rectangle();
	private Rectangle lastTotalDirtyBounds = new Rectangle();
	private Rectangle reusableRectangle = new Rectangle();

	protected List<WireMoveMemento> wireMoveMementos = new ArrayList<WireMoveMemento>();

	public MoveEditor(MoveService moveService, LogicList destinationList, UndoList undoList,
			LogicList moveList, EditorInteraction interaction, Modifiable modifiable)
	{
		this.moveService = moveService;
		this.destinationList = destinationList;
		this.undoList = undoList;
		this.moveList = moveList;
		this.interaction = interaction;
		this.modifiable = modifiable;
	}

	public void setStartingLocation(Point startingPoint)
	{
		// Must run first so mustSnapToGrid is known before snapping.
		initialize();

		if (mustSnapToGrid) Utility.snapPointToGrid(startingPoint);

		lastPoint = startingPoint;
		lastValidPoint = startingPoint;
	}

	private void initialize()
	{
		if (hasInitialized) return;
		hasInitialized = true;
		initializeInternal();
		mustSnapToGrid = initializeSnapToGrid();
		// Starting baseline, so the first repaint also clears the items' original position.
		lastTotalDirtyBounds.setBounds(moveList.calculateSmallestRectangle(false));
	}
	
	protected void initializeInternal() {
		referenceBoundable = getReferenceItem(moveList);
		createWireMementos(moveList);
		// A copy, so later moves of the reference item do not change the recorded origin.
		if (referenceBoundable != null) originalLocationOfReferenceBoundable = new Point(referenceBoundable.getBounds().getLocation());
		else originalLocationOfReferenceBoundable = new Point();
	}

	protected void createWireMementos(LogicList moveList) {
		wireMoveMementos.clear();
		List wiresToMove = moveList.getWires();
		Iterator iterator = wiresToMove.iterator();
		while (iterator.hasNext()) {
			Wire wire = (Wire) iterator.next();
			// Joint copies are taken before any move so the wire shape can be restored on undo.
			wireMoveMementos.add(new WireMoveMemento(wire,wire.getCopyOfJoints()));
		}
	}

	/**
	 * Construct a version of the WireMoveMemento.
	 * @param originalWire
	 * @param wayPoints
	 */
	WireMoveMemento createWireMoveMemento(Wire originalWire,List wayPoints) {
		return new WireMoveMemento(originalWire,wayPoints);
	}

	protected abstract boolean initializeSnapToGrid();

	/**
	 * Since our geometric calculations are always going to be done with a particular Boundable, search
	 * for one.
	 */
	protected Boundable getReferenceItem(LogicList logicList)
	{
		// Preference order is microblocks, labels, wires, figures. Returns null for an empty list.
		if (logicList.getMicroblocks().size() != 0) return (Boundable) logicList.getMicroblocks().get(
				0);
		if (logicList.getLabels().size() != 0) return (Boundable) logicList.getLabels().get(0);
		if (logicList.getWires().size() != 0) return (Boundable) logicList.getWires().get(0);
		if (logicList.getFigures().size() != 0) return (Boundable) logicList.getFigures().get(0);

		return null;
	}

	/*
	 * Moves the items by the distance from the last point to the given way point, snapping to the
	 * grid when required, and records whether the new position is a legal drop point.
	 */
	public void setWayPoint(Point wayPoint,boolean snapToGrid)
	{
		Point offset;

		// The point is snapped so lastPoint stays on the grid. The delta is snapped too, because
		// lastPoint may be off-grid if the start was not snapped.
		if (mustSnapToGrid || snapToGrid)
		{
			Utility.snapPointToGrid(wayPoint);
			offset = calculateLocationDelta(wayPoint);
			Utility.snapPointToGrid(offset);
		}
		else
		{
			offset = calculateLocationDelta(wayPoint);
		}

		// Updated even when the spot is illegal, so the next delta is measured from where the
		// items now are.
		this.lastPoint = wayPoint;

		performActualMove(offset);

		// Uses the collision found at the previous step, so its red highlight gets repainted away.
		addCollisionResultBoundsToDirtyRegion(totalDirtyBounds);

		boolean isValid = testForLegalDropPoint();
		if (isValid) lastValidPoint = lastPoint;

		rectangularDirtyRegion.setBounds(totalDirtyBounds);
		// Adding the previous bounds repaints the area the items just left.
		rectangularDirtyRegion.add(lastTotalDirtyBounds);
		interaction.needsRepainting(rectangularDirtyRegion);

		lastTotalDirtyBounds.setBounds(totalDirtyBounds);
	}

	protected void performActualMove(Point offset)
	{
		moveService.moveLogicList(offset, moveList);
		totalDirtyBounds.setBounds(moveList.calculateSmallestRectangle(false));
	}

	private void addCollisionResultBoundsToDirtyRegion(Rectangle bounds)
	{
		if (collisionResults == null) return;
		reusableRectangle.setBounds(collisionResults.sourceCollidable.getBounds());
		// translate(-30,-30) then grow(60,60) widens the box by 90 on the left and top and 30 on
		// the right and bottom. For example, (100,100,10,10) becomes (10,10,130,130).
		reusableRectangle.translate(-30, -30);
		reusableRectangle.grow(60, 60);
		bounds.add(reusableRectangle);

		reusableRectangle.setBounds(collisionResults.destinationCollidable.getBounds());
		reusableRectangle.translate(-30, -30);
		reusableRectangle.grow(60, 60);
		bounds.add(reusableRectangle);
	}

	protected boolean testForLegalDropPoint()
	{
		collisionResults = CollisionDetection.isColliding(moveList, destinationList);
		return collisionResults == null;
	}

	public boolean isAtLegalDropPoint()
	{
		// Reports the last test only; no new collision check is run.
		return collisionResults == null;
	}

	protected Point calculateLocationDelta(Point newPoint)
	{
		int deltaX = newPoint.x - lastPoint.x;
		int deltaY = newPoint.y - lastPoint.y;
		return new Point(deltaX, deltaY);
	}

	public void unMove(Point offset, List<WireMoveMemento> wireMoveMementos, List<Label.LabelToken> labelTokens)
	{
		// unMove may be called without a prior drag, so references and mementos are set up here.
		initialize();
		
		moveService.moveMovables(offset, moveList.getMicroblocks());
		moveService.unMoveWires(offset, moveList.getWires(),wireMoveMementos);
		moveService.unMoveLabels(offset,moveList.getLabels(),labelTokens);
		moveService.moveMovables(offset, moveList.getFigures());
	}

	public List getWireMoveMementos()
	{
		return wireMoveMementos;
	}

	/**
	 * This method performs a final move if necessary and then calls endEdit.
	 * 
	 * @param finalLocation
	 */
	public void setFinalLocation(Point finalLocation,boolean snapToGrid)
	{
		setWayPoint(finalLocation,snapToGrid);

		boolean isValid = testForLegalDropPoint();
		// A final spot that collides moves the items back to the last legal spot before the edit
		// ends.
		if (!isValid) setWayPoint(lastValidPoint,snapToGrid);

		endEdit();
	}

	protected void endEdit()
	{
		// We need to re-make connections. To do that, find the wires and break them.
		// Then re-make them by reinserting them.
		int changeType = 4;
		try
		{
			// Reset first so the next drag reinitializes even if the steps below throw.
			hasInitialized = false;
			if (ConnectionAssistant.breakAndRemakeConnections(moveList,destinationList)) changeType = 2;

			Point offset = getTotalOffset();
			
			moveService.createMoveMemento(undoList,destinationList,moveList,interaction,offset,modifiable,wireMoveMementos,Collections.EMPTY_LIST,
					new ArrayList(),new ArrayList());
		}
		catch (Throwable t) { t.printStackTrace(); }

		// Runs even if remaking connections or recording the undo step failed above.
		interaction.editingStopped(rectangularDirtyRegion);
		modifiable.setModified(true,changeType);
	}

	protected Point getTotalOffset()
	{
		Point finalLocation = referenceBoundable.getBounds().getLocation();
		// Start minus end, i.e. the move back. Moving from (100,50) to (130,40) gives (-30,10).
		return new Point(originalLocationOfReferenceBoundable.x-finalLocation.x, originalLocationOfReferenceBoundable.y-finalLocation.y);
	}

	/**
	 * Since the original lists are "erased" from the parent LogicList (which will be painted) it is
	 * a simple matter to paint both sets of lists.
	 */
	@Override
	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
	{
		// Destination first, so moved items and then collision highlights are drawn on top.
		destinationList.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
		moveList.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
		if (collisionResults != null)
		{
			((Highlightable) collisionResults.sourceCollidable).highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
			((Highlightable) collisionResults.destinationCollidable).highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
		}
	}

	@Override
	public void setInteraction(EditorInteraction interaction)
	{
		this.interaction = interaction;
	}
}
