/*
 * Builds one new wire from clicks and cursor moves over a logic block, then hands the finished
 * wire to the AddService. Clicks arrive through addJoint, which either snaps the joint onto a
 * nearby junction found by ConnectionAssistant or, when nothing collides, appends orthogonal
 * segments to savedJoints. Cursor moves arrive through setCurrentJointLocation, which builds a
 * preview in workingJoints the same way without committing anything. Both paths share
 * collisionResults, the cursor square and the dirty-region rectangles, and each ends by asking the
 * interaction to repaint the union of the old and new areas. saveWire adds the wire once and
 * returns that same Wire on later calls until removeLastJoint clears it and replays the remaining
 * clicks.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ObjectType;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AddWireEditor implements DefinitionableEditor {


    /**
     * The limit is only checked in addJoint when not serializing in; during serialization saveWire
     * sets requiresPostSerializationOptimization instead of cutting the wire short.
     */
    private static final int PRACTICAL_WIRE_JOINT_LIMIT = 32; //Once a wire being drawn reaches this number of joints, it is saved

    private static final int DIRECTION_CHANGE_TOLERANCE = 4;  //Movement within this many pixels across the line of travel does not set the wire's direction bias

    private WireDefinition definition;
    private EditorInteraction interaction;
    private UndoList undoLord;
    private LogicBlock target;
    private Modifiable modifiable;
    private GraphicPropertyService.GraphicInfo graphicInfo;
    private Rectangle savedJointsBounds=new Rectangle();
    private Rectangle lastDirtyRegionBounds=new Rectangle();
    private RectangularDirtyRegion dirtyRegion=new RectangularDirtyRegion();
    /**
     * Once true, initializeType is ignored and auto-attach stops adopting a junction's type;
     * specifyType, a non-null initializeType or a committed auto-attach set it, and
     * removeLastJoint clears it.
     */
    private boolean haveAssignedType=false;
    private Type type=Type.ANALOG;
    /**
     * Non-null once a wire has been added; saveWire then returns it without adding again.
     */
    private Wire savedWire=null;
    public static boolean debug=false;
    /**
     * Once HORIZONTAL or VERTICAL it stays fixed for the rest of the wire, since no code here sets
     * it back to NONE.
     */
    private Bias wireBias=Bias.NONE;

    /**
     * Preview path: the saved joints plus the leg out to the current cursor position; empty until
     * the first cursor move.
     */
    private List<Point> workingJoints;
    /**
     * Committed path that saveWire turns into the Wire.
     */
    private List<Point> savedJoints;
    /**
     * Raw click points in order, kept so removeLastJoint can rebuild the wire by replaying all but
     * the last.
     */
    private List<Point> userPlacedPoints;
    private Point cursorJointLocation=new Point();
    /**
     * setCursorLocation centres it on the joint by offsetting 2 pixels: a joint at (50,50) gives
     * the square (48,48) to (52,52).
     */
    private Rectangle cursorLocationRectangle=new Rectangle(0, 0, 5, 5); //5 pixel square drawn at the cursor

    private AddWireCollidable collidable=new AddWireCollidable();

    /**
     * Null means the last check found no collision; non-null makes paint draw both collidables in
     * red and makes resetDirtyRegion widen the repaint area around them.
     */
    private CollisionDetection.CollisionResults collisionResults=null;

    private boolean isSerializingIn=false;

    private boolean requiresPostSerializationOptimization=false;

    /**
     * Passed to ConnectionAssistant so later lookups skip these containers; it only grows, and
     * only on committed clicks.
     */
    private List<JunctionContainer> autoConnectIgnoredJunctionContainers= new ArrayList<JunctionContainer>();
    private String referenceName="wire001";
    private Rectangle reuseableRectangle=new Rectangle();
    private ServiceDirector serviceDirector;
    private boolean selectAfterAdding;
    private ResourceDirector resourceDirector;

    public AddWireEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, WireDefinition definition, EditorInteraction interaction, UndoList undoLord, LogicBlock target, Modifiable modifiable, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo) {
        this.resourceDirector=resourceDirector;
        this.serviceDirector=serviceDirector;
        this.selectAfterAdding=selectAfterAdding;
        this.definition= definition;
        this.interaction=interaction;
        this.undoLord=undoLord;
        this.target=target;
        this.modifiable=modifiable;
        this.graphicInfo=graphicInfo;
        workingJoints=new ArrayList<Point>();
        savedJoints=new ArrayList<Point>();
        userPlacedPoints =new ArrayList<Point>();
    }

    /**
     * First non-null call wins: initializeType(DIGITAL) then initializeType(ANALOG) leaves
     * DIGITAL. A null call sets type to null but leaves the flag false, so a later call can still
     * assign.
     */
    public void initializeType(Type type) {
        if (haveAssignedType) return;
        this.type=type;
        if (type!=null) haveAssignedType=true;
    }

    public Wire addJoint(Point newJoint, boolean autoAttach) {

        collidable.setPotentialEndingPoint(newJoint);

        // Recorded before any check, so even a click later rejected for colliding is replayed by
        // removeLastJoint.
        userPlacedPoints.add(newJoint);

        //Step one, check to see if we are auto attaching. If not, fall through to checking to see if the wire is colliding with something.

        boolean wasAttached=false;
        if (autoAttach) {
            // false means commit: the path goes into savedJoints, ignored containers are recorded
            // and the junction's type is fixed.
            wasAttached=autoAttachJoint(newJoint, false);      //If joint was joined then we may need to save wire
            if (wasAttached) {
                 // A first click onto a junction yields a one-point list and is kept; a later
                 // click onto a junction gives two or more points and finishes the wire.
                 if (savedJoints.size() > 1) {
                    return saveWire(); //Now have two joints which would make a wire worth saving, so save it
                }
            }

        }

        // Also reached when auto-attach found no junction or collided there, so the raw click
        // point is checked next and overwrites collisionResults.
        if (!wasAttached) {
            //Step two, check to see that we would not collide with anything
            collidable.setPotentialEndingPoint(newJoint);
            collisionResults = CollisionDetection.isColliding(collidable, target.getLogicList());

            // A colliding click is rejected: savedJoints stays unchanged, and the repaint covers
            // the enlarged areas round both collidables so the red highlight appears.
            if (collisionResults != null) {
                resetDirtyRegion(newJoint);
                interaction.needsRepainting(dirtyRegion);
                lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());
                return null;
            }
            //If we get to here, then we had no joins and we had no collisions so we can simply append the new joint

            savedJoints = generateOrthogonalLine(savedJoints, newJoint);

            setCursorLocation(newJoint);

            // During serialization joints are appended without the limit so the stored wire is
            // rebuilt whole.
            if (!isSerializingIn) {
                //Step three, see if we have hit the limit of joints
                if (savedJoints.size() >= PRACTICAL_WIRE_JOINT_LIMIT) {
                    return saveWire();
                }
            }
        }

        // Bounds are recomputed before the dirty region is built from them, so the repaint covers
        // the newly added segments.
        calculateSavedBounds();
        resetDirtyRegion(newJoint);
        dirtyRegion.add(cursorLocationRectangle);
        interaction.needsRepainting(dirtyRegion);
        // Remembered so the next update also repaints this area and erases the old preview and
        // cursor square.
        lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());
        return null;
    }

    private void calculateSavedBounds() {
        SmallestRectangle smallestRecangle=new SmallestRectangle();
        Point point;
        for (Iterator iterator = savedJoints.iterator(); iterator.hasNext();) {
            point = (Point) iterator.next();
            smallestRecangle.sizeToAccomodate(point);
        }
        savedJointsBounds.setBounds(smallestRecangle.getRectangle());

    }

    /**
     * Unions the saved-joint bounds, the previous dirty area, the cursor square and a 6x6 box
     * round the joint. Each collision rectangle is moved by -30 then grown by 60 on each side:
     * (100,100,10,10) becomes (70,70,10,10) and then (10,10,130,130).
     */
    private void resetDirtyRegion(Point currentWorkingJoint) {
        dirtyRegion.setBounds(savedJointsBounds);
        dirtyRegion.add(lastDirtyRegionBounds);
        dirtyRegion.add(cursorLocationRectangle);
        dirtyRegion.add(new Rectangle(currentWorkingJoint.x-3, currentWorkingJoint.y-3, 6, 6));
        if (collisionResults!=null) {
             reuseableRectangle.setBounds(savedJointsBounds);
             Rectangle rectangle;
             for (Iterator iterator = collisionResults.sourceCollidable.getCollisionRectangles().iterator(); iterator.hasNext();) {
                rectangle = (Rectangle) iterator.next();
                reuseableRectangle.setBounds(rectangle);
                reuseableRectangle.translate(-30, -30);
                reuseableRectangle.grow(60, 60);
                dirtyRegion.add(reuseableRectangle);
            }
            for (Iterator iterator = collisionResults.destinationCollidable.getCollisionRectangles().iterator(); iterator.hasNext();) {
                rectangle = (Rectangle) iterator.next();
                reuseableRectangle.setBounds(rectangle);
                reuseableRectangle.translate(-30, -30);
                reuseableRectangle.grow(60, 60);
                dirtyRegion.add(reuseableRectangle);
            }
        }
    }

    /**
     * Preview only: savedJoints, the ignored containers and haveAssignedType are left alone, so
     * the next click or move starts from the same committed path.
     */
    public void setCurrentJointLocation(Point newJoint, boolean autoAttach) {
        dirtyRegion.setBounds(savedJointsBounds);

        boolean wasAttached=false;
        if (autoAttach) {
            // With isWorking true the result goes to workingJoints, but an unassigned type still
            // follows the hovered junction so the preview is drawn in that type.
            wasAttached = autoAttachJoint(newJoint, true);
            //If attached, the working joints already end at the junction point and collision detection has been done there
        }
        if (!wasAttached) {
            workingJoints = generateOrthogonalLine(savedJoints, newJoint);
            setCursorLocation(newJoint);
            collidable.setPotentialEndingPoint(newJoint);
            // Checked at the raw point; the result stays in collisionResults until the next
            // update, and paint uses it for red highlighting.
            collisionResults = CollisionDetection.isColliding(collidable, target.getLogicList());
        }
        resetDirtyRegion(newJoint);        
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());
    }

    /**
     * Looks for a junction within the 6.0 distance passed to ConnectionAssistant. Returns false
     * when none is found or when ending at the junction point collides, leaving collisionResults
     * set in that case; otherwise routes the path through the cursor point to the junction.
     */
    private boolean autoAttachJoint(Point newJoint, boolean isWorking) {
        ConnectionAssistant.Information information=ConnectionAssistant.getInformationForConnection(newJoint, target.getLogicList(), !haveAssignedType, type, true, true, 6.0, autoConnectIgnoredJunctionContainers, false);
        if (information==null) return false;
        if (!isWorking) {
            // On a committed click, later lookups skip this junction container and, for a
            // receptacle, its microblock's same-side receptacles and everything joined to them.
            determineIgnoredAutoConnections(information.junctionContainer);
        }

        collidable.setPotentialEndingPoint(information.junctionPoint);

        collisionResults = CollisionDetection.isColliding(collidable, target.getLogicList());

        if (collisionResults!=null) {
            return false;
        }
        // An unassigned wire takes the junction's type; only a committed click makes that
        // permanent.
        if (!haveAssignedType) {
            if (information.junctionType!=null) {
                type=information.junctionType;
                if (!isWorking) {
                    haveAssignedType=true;
                }

            }
        }

        List<Point> list = generateOrthogonalLineThroughAPoint(savedJoints, newJoint, information.junctionPoint);
        if (isWorking) {
            workingJoints=list;
        } else {
            savedJoints=list;
        }
        // The cursor square snaps to the junction point rather than following the mouse.
        setCursorLocation(information.junctionPoint);
        return true;
    }

    /**
     * For an input receptacle, every input receptacle of its microblock and each container joined
     * to those inputs is ignored; outputs are handled the same way with the output receptacles.
     */
    private void determineIgnoredAutoConnections(JunctionContainer junctionContainer) {
        autoConnectIgnoredJunctionContainers.add(junctionContainer);
        if (junctionContainer instanceof Receptacle) {
            Receptacle receptacle=(Receptacle) junctionContainer;
            if (receptacle.isInput()) {
                //Attached to an input, so ignore the microblock's other inputs and what they are joined to
                List<Receptacle> inputReceptacles = receptacle.getMicroblock().getInputReceptacles();                
                ignoreReceptaclesAndTheirJunctionContainers(inputReceptacles);
            } else {
                List<Receptacle> outputReceptacles = receptacle.getMicroblock().getOutputReceptacles();
                ignoreReceptaclesAndTheirJunctionContainers(outputReceptacles);
            }
        }
    }

    /**
     * Receptacles are added as found, while containers reached through their junctions are added
     * only if not already in the list.
     */
    private void ignoreReceptaclesAndTheirJunctionContainers(List<Receptacle> receptacles) {
         for (Iterator<Receptacle> iterator = receptacles.iterator(); iterator.hasNext();) {
             Receptacle receptacle = iterator.next();
             autoConnectIgnoredJunctionContainers.add(receptacle);
             if (receptacle.getJunction()!=null) {
                 Iterator iterator2= receptacle.getJunction().getJunctionContainers().iterator();
                 while (iterator2.hasNext()) {
                     JunctionContainer junctionContainer=(JunctionContainer) iterator2.next();
                     if (!autoConnectIgnoredJunctionContainers.contains(junctionContainer)) {
                         autoConnectIgnoredJunctionContainers.add(junctionContainer);
                     }                     
                 }
             }
        }
    }

    /**
     * May return null when fewer than two distinct joints were saved; see saveWire.
     */
    public Wire requestToStopEditing() {
        return saveWire();
    }

    /**
     * Draws the target first so the wire in progress appears over it. workingJoints is preferred
     * because it includes the leg to the cursor; before any cursor move it is empty and the saved
     * path is drawn instead.
     */
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        target.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);

        if (!workingJoints.isEmpty()) {
            definition.getWireSkin().paint(graphics, workingJoints, type, valueSetIdentifier.getLanguageInfo());
        } else {
            definition.getWireSkin().paint(graphics, savedJoints, type, valueSetIdentifier.getLanguageInfo());
        }
        graphics.setColor(Color.GREEN);
        graphics.fillRect(cursorLocationRectangle.x, cursorLocationRectangle.y, cursorLocationRectangle.width, cursorLocationRectangle.height);

        // Both collidables are cast to Highlightable, so each one that collision detection reports
        // must implement it.
        if (collisionResults!=null) {
            ((Highlightable) collisionResults.sourceCollidable).highlight(graphics, zoomFactor, Color.RED, valueSetIdentifier);
            ((Highlightable) collisionResults.destinationCollidable).highlight(graphics, zoomFactor, Color.RED, valueSetIdentifier);
        }
    }

    /**
     * returns the saved wire, or null if the saved joints do not make a valid wire
     */
    private Wire saveWire() {
        // Later calls return the same wire, so addJoint and requestToStopEditing can both reach
        // this without adding twice.
        if (savedWire!=null) return savedWire;
        // Editing is ended before the validity check, so an invalid path still stops editing and
        // yields null.
        interaction.editingStopped(dirtyRegion);

        if (!isValidWire(savedJoints)) return null;
        savedWire=new Wire(definition, savedJoints, type);
        savedWire.setReferenceName(referenceName);

        // A wire that reached the limit while serializing in is flagged for optimizing afterwards
        // rather than split.
        if (isSerializingIn) {
            if (savedWire.getJointCount()>=PRACTICAL_WIRE_JOINT_LIMIT) {
                requiresPostSerializationOptimization=true;
            }
        }

        // The add goes through AddService with the undo list, then the wire is optionally selected
        // with this editor passed along.
        AddService addService=serviceDirector.getService(AddService.class);
        addService.addWire(undoLord, target.getLogicList(), savedWire, modifiable, target, resourceDirector, graphicInfo);

        if (selectAfterAdding) {
            SelectionService selectService=serviceDirector.getService(SelectionService.class);
             selectService.selectObject(savedWire, target.getLogicList(), target.getSelectionLord(), interaction, this);            
        }

        interaction.editingStopped(dirtyRegion);
        interaction.needsRepainting(null);
        return savedWire;
    }

    /**
     * Needs two or more points, with at least one that differs from the first: [(10,10),(10,10)]
     * is invalid, while [(10,10),(10,10),(20,10)] is valid. Points are compared only with the
     * first.
     */
    private boolean isValidWire(List<Point> savedJoints) {
        if (savedJoints.size()<2) return false;
        boolean foundUniquePoints=false;
        Iterator<Point> it=savedJoints.iterator();
        Point firstPoint=it.next();
        Point point;
        while (it.hasNext() && !foundUniquePoints) {
            point= it.next();
            foundUniquePoints= !point.equals(firstPoint);
        }
        return foundUniquePoints;
    }


    private void setCursorLocation(Point point) {
        cursorJointLocation.setLocation(point);
        cursorLocationRectangle.setLocation(point.x-2, point.y-2);
    }

    /**
     * Unlike initializeType, this overrides any earlier type and fixes it.
     */
    public void specifyType(Type type) {
        this.type=type;
        haveAssignedType=true;

    }

    /**
     * Returns a new list and leaves the input unchanged. With no joints it holds only the snapped
     * destination. Otherwise, from last (0,0) to a destination snapped to (40,30), a horizontal or
     * undecided bias adds the pivot (40,0) and then (40,30). The unsnapped copy is used for the
     * bias so the tolerance sees the raw movement.
     */
    private List<Point> generateOrthogonalLine(List<Point> joints, Point destinationPoint) {
        Point nonGridSnappedDestinationPoint=new Point(destinationPoint);
        Utility.snapPointToGrid(destinationPoint);
        List<Point> results=new LinkedList<Point>(joints);
        if (joints.size()==0) {
            results.add(destinationPoint);
            return results;
        }
        Point lastPoint= joints.get(joints.size()-1);
        if (lastPoint.x!=destinationPoint.x && lastPoint.y!=destinationPoint.y) {
            //We add two points, one that is orthogonal with the previous joint in the line and one that is the actual joint
            Point pivotPoint=getPivotPoint(lastPoint, nonGridSnappedDestinationPoint);
            results.add(pivotPoint);
            results.add(destinationPoint);

        } else {
            //The added line is already othogonal
            results.add(destinationPoint);
        }
        return results;
    }

    //The bias is fixed once the movement clearly goes one way, so the pivot doesn't flip with small jitter
    private Point getPivotPoint(Point previousPoint, Point nextPoint) {
        // With tolerance 4, a move from (100,100) to (120,103) has dx 20 and dy 3, so the bias
        // becomes HORIZONTAL; a diagonal move with both beyond 4 leaves it NONE, which also routes
        // horizontally first.
        if (wireBias==Bias.NONE) {
            if (Math.abs(previousPoint.x - nextPoint.x) > DIRECTION_CHANGE_TOLERANCE && Math.abs(previousPoint.y - nextPoint.y) <= DIRECTION_CHANGE_TOLERANCE) {
                //Remember that Y increases as it goes DOWN
                wireBias=Bias.HORIZONTAL;
            } else if (Math.abs(previousPoint.y - nextPoint.y) > DIRECTION_CHANGE_TOLERANCE && Math.abs(previousPoint.x - nextPoint.x) <= DIRECTION_CHANGE_TOLERANCE) {
                wireBias=Bias.VERTICAL;
            }
        }
        Utility.snapPointToGrid(nextPoint);
        // VERTICAL pivots at (previous.x, next.y), going down or up first; otherwise the pivot is
        // (next.x, previous.y), going sideways first.
        return wireBias==Bias.VERTICAL?new Point(previousPoint.x, nextPoint.y):new Point(nextPoint.x, previousPoint.y);
    }

     enum Bias {
        NONE,
        VERTICAL,
        HORIZONTAL

    };
    /**
     * Routes last joint, first pivot, (waypoint.x, destination.y), destination, dropping pivots
     * equal to the destination or to each other. From (0,0) through a waypoint snapped to (40,30)
     * to a junction at (60,30) with horizontal bias: (40,0), (40,30), (60,30). With no joints, or
     * when the last joint already shares x or y with the destination, the waypoint is ignored.
     */
    private List<Point> generateOrthogonalLineThroughAPoint(List<Point> joints, Point wayPoint, Point destinationPoint) {
        Point nonGridSnappedWaypoint=new Point(wayPoint);
        Utility.snapPointToGrid(wayPoint);
        List<Point> results=new LinkedList<Point>(joints);

        if (joints.size()==0) {
            results.add(destinationPoint);
            return results;
        }

        Point lastPoint= joints.get(joints.size()-1);
        if (lastPoint.x!=destinationPoint.x && lastPoint.y!=destinationPoint.y) {
            Point pivotPoint1=getPivotPoint(lastPoint, nonGridSnappedWaypoint);
            Point pivotPoint2=new Point(wayPoint.x, destinationPoint.y);

            if (!pivotPoint1.equals(destinationPoint)) {
                results.add(pivotPoint1);
            }
            if (!pivotPoint2.equals(destinationPoint) && !pivotPoint2.equals(pivotPoint1)) {
                results.add(pivotPoint2);
            }


            results.add(destinationPoint);

        } else {
            //The added line is already othogonal
            results.add(destinationPoint);
        }
        return results;
    }

    //Debug only
    public Type debugGetType() {
        return type;
    }
     //Debug only
    public boolean debugHaseAssignedType() {
        return haveAssignedType;
    }
    //Debug only
    public CollisionDetection.CollisionResults debugCollisionResults() {
        return collisionResults;
    }
    

    /**
     * Represents the wire in progress to CollisionDetection through two areas: one round the
     * proposed end point and one round the first working joint.
     */
    private class AddWireCollidable implements Collidable, Highlightable {
        private List<Rectangle> collisionRectangles=new ArrayList<Rectangle>(2);
        private Rectangle beginningCollisionRectangle=new Rectangle();
        private Rectangle potentialEndingPointCollisionBounds =new Rectangle();

        public ObjectType getObjectType() {
            return ADD_WIRE_COLLIDABLE_TYPE;
        }

        public void setPotentialEndingPoint(Point newJoint) {
            Utility.setCollisionRectangle(newJoint, potentialEndingPointCollisionBounds);            
        }

        public int getCollidableType() {
            return 2;
        }

        public List<Rectangle> getCollisionRectangles() {
            // The same list object is cleared and refilled on each call, so callers see only the
            // latest rectangles.
            collisionRectangles.clear();
            collisionRectangles.add(potentialEndingPointCollisionBounds);
            // Before any cursor move workingJoints is empty, so only the end point is tested.
            if (workingJoints.size()>0) {
                Point firstPoint = workingJoints.get(0);
                Utility.setCollisionRectangle(firstPoint, beginningCollisionRectangle);
                collisionRectangles.add(beginningCollisionRectangle);
            }
            return collisionRectangles;
        }

        public Rectangle getBounds() {
            SmallestRectangle rectangle=new SmallestRectangle();
            rectangle.sizeToAccomodate(workingJoints);
            rectangle.sizeToAccomodate(potentialEndingPointCollisionBounds);
            return rectangle.getRectangle();
        }

        public void highlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
            definition.getWireSkin().highlight(graphics, workingJoints, type, color);
        }

        /**
         * Draws exactly as highlight does.
         */
        public void strongerHighlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
            definition.getWireSkin().highlight(graphics, workingJoints, type, color);
        }
    }

    /**
     * Memberless marker instance returned by getObjectType to identify the wire-in-progress
     * collidable.
     */
    private static ObjectType ADD_WIRE_COLLIDABLE_TYPE=new ObjectType() {
    };

    /**
     * Only notifies the interaction; no wire is added.
     */
    public void cancelEditing() {
        interaction.editingStopped(dirtyRegion);        
    }

    public void setInteraction(EditorInteraction interaction) {
        this.interaction=interaction;
    }
    /**
     * @see #addJoint(java.awt.Point, boolean)
     */
    public void removeLastJoint() {
        if (userPlacedPoints.isEmpty()) return;
        dirtyRegion.setBounds(savedJointsBounds);
        dirtyRegion.add(lastDirtyRegionBounds);
        dirtyRegion.add(cursorLocationRectangle);
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());

        List<Point> copyOfUserPlacedPoints = new ArrayList<Point>(userPlacedPoints);
        // Safe because the early return guarantees at least one point.
        copyOfUserPlacedPoints.remove(copyOfUserPlacedPoints.size()-1);        
        Point lastCursorLocation=new Point(cursorJointLocation);
        // Reset before replay so addJoint rebuilds the path, bounds and type state from an empty
        // wire.
        haveAssignedType=false;
        savedWire=null;
        workingJoints.clear();
        savedJoints.clear();
        userPlacedPoints.clear();
        for (Iterator<Point> iterator = copyOfUserPlacedPoints.iterator(); iterator.hasNext();) {
            Point point = iterator.next();
            addJoint(point, false);
        }
        setCurrentJointLocation(lastCursorLocation, false);
        dirtyRegion.setBounds(savedJointsBounds);
        dirtyRegion.add(cursorLocationRectangle);
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());
    }

    /**
     * Must be set before joints are added for the joint limit to be skipped in addJoint and the
     * flag to be set in saveWire.
     */
    public void setSerializingIn(boolean serializingIn) {
        isSerializingIn=serializingIn;
    }

    /**
     * Whether a wire serialized in had too many joints and needs optimizing afterwards.
     */
    public boolean requiresPostSerializationOptimization() {
        return requiresPostSerializationOptimization;
    }

    /**
     * Only takes effect if called before saveWire, which applies the name when it creates the
     * wire.
     */
    public void setReferenceName(String referenceName) {
        this.referenceName=referenceName;
    }
}
