/*
 * Moves a selection of microblocks, labels, figures and wires, and reroutes the wires that connect
 * moving items to items that stay put. The caller sets a starting point, which decides whether
 * rerouting is on. Initialization then widens the selection to physically connected items and
 * builds one WireRerouteEditor per hinted wire. It also records which items are affected and which
 * must be painted directly. Each move step shifts the plain items and lets every reroute editor
 * reshape its wire while growing a shared dirty rectangle. endEdit or cancelEditing then commits
 * the result into the undo list or rolls it back.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorCancelable;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.DockHorizontallyRerouter;
import com.callazo.logicbuilder.foundation.links.editor.LabelTagAlongRerouter;
import com.callazo.logicbuilder.foundation.links.editor.MoveSelectionLord;
import com.callazo.logicbuilder.foundation.links.editor.ReroutingWire;
import com.callazo.logicbuilder.foundation.links.editor.SelectionHint;
import com.callazo.logicbuilder.foundation.links.editor.SimpleRerouter;
import com.callazo.logicbuilder.foundation.links.editor.WireOptimizer;
import com.callazo.logicbuilder.foundation.links.editor.WireRerouteEditor;
import com.callazo.logicbuilder.foundation.links.editor.WireRerouter;
import com.callazo.logicbuilder.foundation.links.editor.WireTagAlongRerouter;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** A MoveEditor that can reroute Wires as Microblocks and Labels move.
 *  It also coordinates all its subordinate WireRerouteEditors, to perform collision detection, calculate
 *  dirty regions, and paint affected wires
 */
public class ReroutingMoveEditor extends MoveEditor {
    /**
     * Filled during initialization from the working selection, plus whatever each reroute editor
     * adds; collision testing, wire mementos and end-of-edit connection repair all use this list.
     */
    private LogicList affectedItems;    // all the Microblocks, Labels and Wires that may be affected (ie, moved or re-routed)
    private LogicList thingsToPaintManually; // things from destinationList that are painted directly while moving:
                                                // everything except the affected Wires that have their own WireRerouteEditors

    private LogicList destinationSansMoveList; // destinationList without all of the affected items
    /**
     * The selection exactly as the caller passed it; after wire cleanup its hints are revalidated,
     * even if the working list was replaced by a wider selection.
     */
    private SelectionLord originalMoveList; // original list of selected items to move/reroute
    /**
     * Starts as the same object as originalMoveList, and is replaced by the physically connected
     * selection when rerouting is on.
     */
    private SelectionLord workingMoveList; // working list of selected items to move/reroute
    /**
     * A wire with no entry here is moved rigidly by its location; a wire with an entry is reshaped
     * by its editor and painted by it.
     */
    private HashMap<Wire, WireRerouteEditor> wireRerouteEditors = new HashMap<Wire, WireRerouteEditor>();    // List of one WireRerouteEditor per physical wire that needs re-routing
    private List<Wire> wiresToDelete = new ArrayList<Wire>();   // Wires that are optimized away after the move and get deleted
    private boolean rerouteConnections = false;
    /**
     * Translated by each move delta so it tracks the moving items without recomputing; reroute
     * editors then add their own areas on top of it.
     */
    private Rectangle boundsOfAffectedNonReroutedItems = new Rectangle(); // Bounds of the affected items, excluding
                                                                          // the wires that have a WireRerouteEditor

    // used for Nudging
    protected boolean nudging = false;
    /**
     * BIG_NUDGE is used for a big nudge; LITTLE_NUDGE for a small nudge only when snapping to the
     * grid, otherwise a small nudge is one pixel.
     */
    protected final static int BIG_NUDGE = 24;
    protected final static int LITTLE_NUDGE = 8;

    public ReroutingMoveEditor(MoveService moveService, LogicList destinationList, UndoList undoList, SelectionLord moveList, EditorInteraction interaction, Modifiable modifiable) {
        super(moveService, destinationList, undoList, moveList, interaction, modifiable);
        this.moveService = moveService;
        this.destinationList = destinationList;
        this.undoList = undoList;
        // Both selection fields begin pointing at the same SelectionLord; only workingMoveList is
        // ever reassigned.
        this.originalMoveList = moveList;
        this.workingMoveList = moveList;
        this.interaction = interaction;
        this.modifiable = modifiable;
        // Created empty here and refilled on each initialization, so it never holds stale contents
        // from an earlier move.
        this.destinationSansMoveList = new LogicListInstance();
    }

    /**
     * Rerouting is on by default when the move starts from a plain starting location.
     */
    public void setStartingLocation(Point startingPoint) {
        setStartingPoint(startingPoint, true);
    }

    public void setStartingPoint(Point startingPoint, boolean rerouteConnections) {
        this.rerouteConnections = rerouteConnections;
        // The grabbed wire's hint is dropped before the base class records the starting point, so
        // the wire under the cursor is not treated as a wire to reroute.
        correctWireSelectionBasedOnStartingPoint(startingPoint);
        super.setStartingLocation(startingPoint);
    }

    // remove the wire hint of the Wire under the starting point, if there is one in the selection
    private void correctWireSelectionBasedOnStartingPoint(Point startingPoint) {
        // Only the first selected wire within 4 units of the point is found, because the visitor
        // stops after a match.
        IsOnWireVisitor iowv = new IsOnWireVisitor(startingPoint, 4);
        workingMoveList.visitElementsCancelable(4, iowv);
        // If no selected wire lies under the point, the selection is left unchanged.
        if ( iowv.wire==null ) return;
        workingMoveList.removeWireHint(iowv.wire);  // removes wire hint associated with wire at startingPoint.
    }

    /**
     * A cancelable visitor that remembers the first wire passing isOnWire for its point and
     * margin, then stops the walk; all other element kinds are ignored.
     */
    private class IsOnWireVisitor implements LogicListVisitorCancelable {

        private boolean keepVisiting = true;
        private Point point;
        private double marginOfError;
        private Wire wire;

        public IsOnWireVisitor(Point point, double marginOfError) {
            this.point = point;
            this.marginOfError =marginOfError;
        }

        public void visitingMicroblock(Microblock mb) { }

        public void visitingWire(Wire wire) {
            if ( wire.isOnWire(point, marginOfError)) {
                this.wire = wire;
                keepVisiting = false;
            }
        }

        public void visitingLabel(Label label) { }

        public void visitingFigure(Figure f) { }

        public boolean keepVisiting() {
            return keepVisiting;
        }
    }


    /**
     * The order matters: reroute editors must exist before the affected list is built, because
     * each editor adds its own items to it. The affected list must then exist before mementos,
     * bounds, the collision list and the paint list are derived from it.
     */
    protected void initializeInternal() {
        super.initializeInternal();
        if ( rerouteConnections) {
            workingMoveList = MoveSelectionLord.selectPhysicallyConnectedThings(workingMoveList);
            initializeWireRelatedInfo();
        }
        buildListOfAffectedItems(rerouteConnections);
        super.createWireMementos(affectedItems);    //set base class wireMementos
        determineBoundsOfNonReroutedItems(rerouteConnections);
        // The collision target list is the destination minus every affected item, so moving items
        // are never tested against themselves.
        destinationSansMoveList.clear();
        destinationList.copyTo(destinationSansMoveList);
        destinationSansMoveList.removeAll(affectedItems);
        thingsToPaintManually = buildListOfThingsToPaint();
        referenceBoundable = getReferenceItem(affectedItems);
        // With nothing to use as a reference, the origin is used, so later offset calculations
        // still have a point.
        if ( referenceBoundable != null ) {
            originalLocationOfReferenceBoundable = referenceBoundable.getBounds().getLocation();
        }
        else {
            originalLocationOfReferenceBoundable = new Point();
        }
    }

    protected boolean initializeSnapToGrid() {
         // Snapping to the grid is turned on only when the affected items contain at least one
         // logic item.
         return !affectedItems.containsNoLogicItems();
    }

    private void buildListOfAffectedItems(boolean rerouteConnections) {
        affectedItems = new LogicListInstance();
        workingMoveList.copyTo(affectedItems);
        // Without rerouting, the affected items are exactly the working selection.
        if ( ! rerouteConnections) {
            return;
        }
        Iterator<WireRerouteEditor> it = wireRerouteEditors.values().iterator();
        while (it.hasNext()) {
            WireRerouteEditor wre = it.next();
            wre.buildAffectedItems(affectedItems);
        }
    }

    // determine bounds of all the affected items, EXCLUDING any wires with a WireRerouteEditor
    private void determineBoundsOfNonReroutedItems(boolean rerouteConnections) {
        // Without rerouting there are no reroute editors, so the bounds of every affected item can
        // be taken at once.
        if ( ! rerouteConnections) {
            boundsOfAffectedNonReroutedItems.setBounds(affectedItems.calculateSmallestRectangle(false));
            return;
        }

        final SmallestRectangle smallestRectangle = new SmallestRectangle();
        affectedItems.visitElements(15, new LogicListVisitor() {
            public void visitingMicroblock(Microblock mb) { 
                smallestRectangle.sizeToAccomodate(mb.getBounds());
            }

            public void visitingWire(Wire wire) {
                // Wires with a reroute editor are left out here because their changing shape is
                // added to the dirty rectangle by the editor during each move.
                WireRerouteEditor wre = wireRerouteEditors.get(wire);
                if ( wre == null) {
                    smallestRectangle.sizeToAccomodate(wire.getBounds());           
                }
            }

            public void visitingLabel(Label label) {
                smallestRectangle.sizeToAccomodate(label.getBounds());
            }

            public void visitingFigure(Figure f) {
                smallestRectangle.sizeToAccomodate(f.getBounds());
            }
        });
        boundsOfAffectedNonReroutedItems.setBounds(smallestRectangle.getRectangle());
    }

    // All the items that are painted directly; ie,
    // - ALL microblocks, labels and figures
    // - wires that do not have an associated WireRerouteEditor
    private LogicList buildListOfThingsToPaint() {
        final LogicListInstance lli = new LogicListInstance();
        // Moved and unmoved microblocks, labels and figures are all painted from this list; only
        // wires handled by a reroute editor are left out, since those editors paint them.
        destinationList.visitElements(15, new LogicListVisitor() {
            public void visitingMicroblock(Microblock mb) { lli.addMicroblock(mb); }

            public void visitingWire(Wire wire) {
                if ( ! affectedItems.contains(wire)) {
                    lli.addWire(wire);
                }
                else {
                    WireRerouteEditor wre = wireRerouteEditors.get(wire);
                    if ( wre == null) {
                        lli.addWire(wire);
                    }
                }
            }

            public void visitingLabel(Label label) {  lli.addLabel(label); }

            public void visitingFigure(Figure f) { lli.addFigure(f); }
        });
        return lli;
    }

    /**
     * Only selected wires that carry a selection hint get a reroute editor; wires without a hint
     * are moved rigidly later.
     */
    private void initializeWireRelatedInfo() {
        List wires = workingMoveList.getWires();
        for (int i = 0; i < wires.size(); i++) {
            Wire wire = (Wire) wires.get(i);
            SelectionHint hint = workingMoveList.getWireHint(wire);
            if ( hint == null) {
                continue;
            }
            List<LabelTagAlongRerouter> labelTagAlongRerouters = new LinkedList<LabelTagAlongRerouter>();
            List<WireTagAlongRerouter> wireTagAlongRerouters = new LinkedList<WireTagAlongRerouter>();
            WireRerouter wr = instantiateWireRerouteEditor(wire, hint);
            determineTagAlongRerouters(wire, wr.getEditableWire(), labelTagAlongRerouters, wireTagAlongRerouters );
            WireRerouteEditor wre = new WireRerouteEditor(wr, labelTagAlongRerouters, wireTagAlongRerouters);
            wireRerouteEditors.put(wire, wre);
        }
    }

    // add the Tagalong editors to the Tagalong lists:
    // Any Labels or Wires that are connected the physical wire in the place
    // where the rerouting stops that DON'T move must also be re-routed tag-along style
    private void determineTagAlongRerouters(Wire physicalParent, ReroutingWire rerouter, List<LabelTagAlongRerouter> labelTagAlongRerouters, List<WireTagAlongRerouter> wireTagAlongRerouters) {
        // Collects the junctions lying on the wire between the joint before the rerouted section
        // and the joint after it; items hanging off these junctions do not move with the
        // selection.
        Iterator it = WireOptimizer.
                getJunctionsBetweenPoints(rerouter.getJointBeforeReroute().getPoint(),
                                          rerouter.getJointAfterReroute().getPoint(),
                                          physicalParent.getJunctions()).iterator();
        Junction junction;
        while (it.hasNext()) {
            junction = (Junction) it.next();
            // The junction at the joint after the reroute is skipped, since that point is not
            // moved by the rerouting.
            if ( rerouter.getJointAfterReroute().getPoint().equals(junction.getJunctionLocation()) ) {
                continue;
            }
            determineTagAlongReroutersForJunction(physicalParent, rerouter, junction, labelTagAlongRerouters, wireTagAlongRerouters);
        }
    }

    private void determineTagAlongReroutersForJunction(Wire wire, ReroutingWire rerouter, Junction junction, List<LabelTagAlongRerouter> labelTagAlongRerouters, List<WireTagAlongRerouter> wireTagAlongRerouters) {
        Iterator containerIt = junction.getJunctionContainers().iterator();
        while ( containerIt.hasNext() ) {
            JunctionContainer jc = (JunctionContainer) containerIt.next();
            // The wire being rerouted is itself a container of its junctions, so it is excluded
            // here; it also fails the Label test below.
            if ( jc != wire && jc instanceof Wire) {
                Wire connectedWire = (Wire) jc;
                // Connected wires already in the selection move with it and need no tag-along
                // rerouter.
                if ( !workingMoveList.contains(connectedWire)) {    // isn't in list of wires to move?  if not we have to add it
                    wireTagAlongRerouters.add(
                            new WireTagAlongRerouter(rerouter,
                                                     connectedWire,
                                                     junction.getJunctionLocation()));
                }
            }
            else
            if ( jc instanceof Label) {
                Label connectedLabel = (Label) jc;
                // Selected labels move with the selection; only unselected labels are dragged
                // along by the rerouted wire.
                if ( !workingMoveList.contains(connectedLabel)) {  // isn't in list of labels to move?  if not we have to add it
                    labelTagAlongRerouters.add(
                            new LabelTagAlongRerouter(rerouter,
                                                      connectedLabel,
                                                      junction.getJunctionLocation()));
                }
            }
        }
    }

    private WireRerouter instantiateWireRerouteEditor(Wire wire, SelectionHint hint) {
        ReroutingWire rw = new ReroutingWire(wire, hint, true);
        // What the wire connects to at its joint before the reroute decides the rerouter: a
        // receptacle or label gives docking information, anything else gives null.
        ReroutingInfoForReceptacleOrLabel riroc = getReroutingInfo(wire, rw.getJointBeforeReroute().getPoint());
        if ( riroc == null ) {  // if no microblock or label is being connected to, then we just use a SimpleRerouter
            return new SimpleRerouter(rw);
        }
        // Indices are shifted to start at one: for example, the first of three input receptacles
        // (indices 0 to 2) gives position 1 of 3, and a label gives 1 of 1.
        return new DockHorizontallyRerouter(rw, riroc.isInput, riroc.index + 1, riroc.highestIndex+ 1);
    }

    /**
     * Returns null when the wire has no junction at the point or when no receptacle or label is
     * attached there. Otherwise it uses the first receptacle or label found in the junction's
     * container order.
     */
    public ReroutingInfoForReceptacleOrLabel getReroutingInfo(Wire wire, Point p) {
        Junction junction = wire.getJunctionAt(p);
        if ( junction == null ) return null;
        Iterator it = junction.getJunctionContainers().iterator();
        ReroutingInfoForReceptacleOrLabel riroc = null;
        while ( it.hasNext() && riroc == null) {
            JunctionContainer jc = (JunctionContainer) it.next();
            if ( jc instanceof Receptacle) {
                // The highest index is taken only over the receptacles on the same side, input or
                // output, as the connected receptacle.
                int highestIndex = 0;
                Receptacle r = (Receptacle) jc;
                if ( r.isInput()) {
                     highestIndex = getHighestReceptacleIndex(r.getMicroblock().getInputReceptacles());
                }
                else {
                     highestIndex = getHighestReceptacleIndex(r.getMicroblock().getOutputReceptacles());
                }
                riroc = new ReroutingInfoForReceptacleOrLabel(r.getIndex(), highestIndex, r.isInput());
                // riroc is now set, so the loop condition ends the search after this container.
                continue;
            }
            if ( jc instanceof Label) {
                // Labels have no receptacle position, so index and highest index are both zero.
                riroc = new ReroutingInfoForReceptacleOrLabel(0, 0, jc.isInput());
            }
        }
        return riroc;
    }

    private class ReroutingInfoForReceptacleOrLabel {
        int index;
        int highestIndex;
        boolean isInput;

        public ReroutingInfoForReceptacleOrLabel(int index, int highestIndex, boolean isInput) {
            this.index = index;
            this.highestIndex = highestIndex;
            this.isInput = isInput;
        }

    }

    /**
     * Returns -1 for an empty list; otherwise it returns the largest receptacle index, whatever
     * order the list is in.
     */
    private int getHighestReceptacleIndex(List receptacles) {
        Iterator it = receptacles.iterator();
        Receptacle r;
        int highestReceptacleIndex = -1;
        while (it.hasNext()) {
            r = (Receptacle) it.next();
            if ( highestReceptacleIndex < r.getIndex()) {
                highestReceptacleIndex = r.getIndex();
            }
        }
        return highestReceptacleIndex;
    }

    protected boolean testForLegalDropPoint() {
        // The collision result is kept in a field so that paint can outline the two colliding
        // items in red.
        collisionResults = CollisionDetection.isColliding(affectedItems, destinationSansMoveList);
        return collisionResults == null;
    }

    public void nudgeHorizontally(boolean left, boolean bigNudge, boolean resetBasePointForMoveCalcs) {
        try {
            // When no move has begun yet, the nudge starts from the origin, with the flag argument
            // also deciding whether connections are rerouted.
            if (lastPoint == null) {
                setStartingPoint(new Point(0, 0), resetBasePointForMoveCalcs);
            }
            nudging = true;
            // For example, a small left nudge with snap to grid on gives -8, so the waypoint moves
            // 8 units left of the last point.
            int nudgeX = getNudgeSize(bigNudge, left);
            setWayPoint(new Point(lastPoint.x + nudgeX, lastPoint.y), false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void nudgeVertically(boolean up, boolean bigNudge, boolean resetBasePointForMoveCalcs) {
        try {
            if (lastPoint == null) {
                setStartingPoint(new Point(0, 0), resetBasePointForMoveCalcs);
            }
            nudging = true;
            int nudgeY = getNudgeSize(bigNudge, up);
            setWayPoint(new Point(lastPoint.x, lastPoint.y + nudgeY), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Big nudges use 24 whether or not snapping is on; small ones use 8 when snapping and 1
     * otherwise. The sign is flipped when reverse is true.
     */
    protected int getNudgeSize(boolean big, boolean reverse) {
        int nudge = 1;
        if (big) {
            nudge = BIG_NUDGE;
        } else {
            if (mustSnapToGrid) {
                nudge = LITTLE_NUDGE;
            }
        }
        if (reverse) {
            nudge = -nudge;
        }
        return nudge;
    }

    public void endNudging() {
        // The move is committed at the last valid point only if a nudge is in progress; calling
        // this when not nudging only clears the flag.
        if (nudging) {
            setFinalLocation(lastValidPoint, false);
        }
        nudging = false;
    }

    /////////////////// paint and part of set final location
        protected void performActualMove(Point moveDelta) {
        // The cached bounds are shifted rather than recomputed; the dirty rectangle starts from
        // them before the wire editors enlarge it.
        boundsOfAffectedNonReroutedItems.translate(moveDelta.x, moveDelta.y);
        totalDirtyBounds.setBounds(boundsOfAffectedNonReroutedItems);
        // Wires go first because reroute editors add their reshaped areas to totalDirtyBounds,
        // which is then padded below.
        moveWires(moveDelta, totalDirtyBounds);
        moveService.moveMovables(moveDelta, workingMoveList.getMicroblocks());
        moveService.moveMovables(moveDelta, workingMoveList.getLabels());
        moveService.moveMovables(moveDelta, workingMoveList.getFigures());
        // Padding example: a 10 by 10 rectangle at (20,20) becomes 18 by 18 at (14,14) after these
        // two steps.
        totalDirtyBounds.translate(-2,-2);
        totalDirtyBounds.grow(4,4);
    }

    protected void moveWires(Point moveDelta, Rectangle totalDirtyBounds) {
        Iterator<Wire> it = workingMoveList.getWires().iterator();
        while (it.hasNext()) {
            Wire wire = it.next();
            // The wire's new location is its current location offset by the move delta.
            Point newLocation = MoveService.getOffset(wire.getLocation(), moveDelta);
            WireRerouteEditor wre = wireRerouteEditors.get(wire);
            if ( wre == null)  {    // ie, this is just a regular wire that doesn't need any rerouting
                wire.setLocation(newLocation);
            }
            else {  // ie, this wire is affected by rerouting
                // The reroute editor moves the wire and adds the changed area to the shared dirty
                // rectangle.
                wre.move(wire, newLocation, totalDirtyBounds);
            }
        }
    }

    // this is just like our base class method, but turns off rerouting of connections first
    public void unMove(final Point moveListStartingLocation, List<WireMoveMemento> wireMementos,
                                                     List<Label.LabelToken>   labelMementos) {
        // The rerouting flag is cleared before the base undo logic runs, so anything in this class
        // that checks the flag afterwards takes the non-rerouting path.
        rerouteConnections = false;
        super.unMove(moveListStartingLocation, wireMementos, labelMementos);
    }

    //////////////////////// end edit
    protected void endEdit() {
        // Change type starts at 4 and becomes 2 when connections are remade or wires are deleted;
        // it is reported to the modifiable at the end.
        int changeType = 4;
        try {
            // Cleared first so that paint falls back to painting the whole destination list once
            // the edit ends.
            hasInitialized = false;
            List<Wire.WireJointsToken> previousValueWireJointTokens = new LinkedList<Wire.WireJointsToken>();
            List<Label.LabelToken> previousValueLabelTokens = new LinkedList<Label.LabelToken>();
            // The reroute editors save their previous state before any connections are broken and
            // remade, so the saved tokens reflect the state right after the move.
            saveAndGetTokens(previousValueWireJointTokens, previousValueLabelTokens);
            if ( ConnectionAssistant.breakAndRemakeConnections(affectedItems, destinationList)) {
                changeType = 2;
            }
            // If cleanup deleted wires, their connections are removed and the remaining affected
            // items are reconnected again, because the deleted wires may have been part of the
            // first reconnection.
            if ( cleanupWires()) {
                LogicListInstance ll = new LogicListInstance();
                ll.addWires(wiresToDelete);
                ConnectionAssistant.removeConnections(ll);
                ConnectionAssistant.breakAndRemakeConnections(affectedItems, destinationList);
                changeType = 2;
            }

            Point offset = getTotalOffset();
            moveService.updateLogicListSize(destinationList);
            // The deleted wires and saved label tokens go into the undo memento so the whole move,
            // including deletions, can be undone as one step.
            moveService.createMoveMemento(undoList, destinationList, affectedItems, interaction, offset,
                                          modifiable, wireMoveMementos, previousValueLabelTokens,
                                          wiresToDelete, new ArrayList<Wire>());
        }
        catch (Throwable t) {
            // Any failure is only printed, and the edit is still reported as stopped and modified
            // below.
            t.printStackTrace();
        }
        interaction.editingStopped(null);
        modifiable.setModified(true, changeType);
    }


    private void saveAndGetTokens(List<Wire.WireJointsToken> previousValueWireJointTokens, List<Label.LabelToken> previousValueLabelTokens) {
        Iterator<WireRerouteEditor> it = wireRerouteEditors.values().iterator();
        WireRerouteEditor wre;
        while (it.hasNext()) {
            wre = it.next();
            wre.save(previousValueWireJointTokens, previousValueLabelTokens);
        }
    }

    // called at cancel, since we need to rollback the rerouting
    private void cancelReroutingEditors() {
        Iterator<WireRerouteEditor> it = wireRerouteEditors.values().iterator();
        WireRerouteEditor wre;
        while(it.hasNext()) {
            wre = it.next();
            wre.cancel();
        }
    }


        /**
         * A wire whose joints the optimizer reports as not worth keeping is removed from the
         * destination list, dropped through the iterator over the affected wires, and queued in
         * wiresToDelete.
         */
        protected boolean cleanupWires() {
        Wire wire;
        boolean wiresRemoved = false;
        Iterator it = affectedItems.getWires().iterator();
        while ( it.hasNext() ) {
            wire = (Wire) it.next();
            if ( !WireOptimizer.optimizeJoints(wire)) {
                wiresToDelete.add(wire);
                destinationList.getWires().remove(wire);
                it.remove();
                wiresRemoved = true;
            }
        }
        // Hints in the caller's selection are revalidated after wires may have been deleted.
        originalMoveList.validateHints();
        return wiresRemoved;
    }



    public void paint(Graphics2D g2d, float z, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        // Before initialization, the cached paint lists do not exist yet, so the full destination
        // list is painted.
        if ( ! hasInitialized) {
            destinationList.paint(g2d, z, dirtyRegion, valueSetIdentifier);      // just go ahead and paint everything
        }
        else {  // if we have already started moving, then we use these variables to manually paint the area, in order to save time
            thingsToPaintManually.paint(g2d, z, dirtyRegion, valueSetIdentifier);

            // Rerouted wires are painted by their editors, since they are left out of
            // thingsToPaintManually.
            for ( WireRerouteEditor wre : wireRerouteEditors.values() ) {
                wre.paint(g2d, z, dirtyRegion, valueSetIdentifier);
            }
        }
        // The pair from the last failed drop test is outlined in red over everything else.
        if ( collisionResults != null ) {
                    ((Highlightable)collisionResults.sourceCollidable).highlight(g2d, z, Color.red, valueSetIdentifier);
                    ((Highlightable)collisionResults.destinationCollidable).highlight(g2d, z, Color.red, valueSetIdentifier);
        }
    }

    /**
     * Gives a fixed message for a wire with no reroute editor; otherwise the editor's own
     * comparison against the given points is returned.
     */
    public String compareReroutedWireShape(Wire wire, Point[] pts) {
        WireRerouteEditor wre = wireRerouteEditors.get(wire);
        if ( wre == null)  return "Wire is NOT being rerouted.";
            return wre.compare(pts);
    }

    public void cancelEditing() {
        // The total offset is read before the reroute editors are cancelled, then used to move
        // microblocks, wires, labels and figures of the working selection back.
        Point offset = getTotalOffset();
        cancelReroutingEditors();
        moveService.moveMovables(offset, workingMoveList.getMicroblocks());
        moveService.unMoveWires(offset, workingMoveList.getWires(), wireMoveMementos);
        moveService.unMoveLabels(offset, workingMoveList.getLabels(), new ArrayList());
        moveService.moveMovables(offset, workingMoveList.getFigures());
        // Connections are remade after everything is back in place, and the edit is marked
        // modified with change type 0.
        ConnectionAssistant.breakAndRemakeConnections(workingMoveList, destinationList);
        modifiable.setModified(true, 0);
        interaction.editingStopped(null);
    }
}
