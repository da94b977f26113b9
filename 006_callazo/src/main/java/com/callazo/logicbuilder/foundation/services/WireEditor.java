package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.ResizeEdge;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.HorizontalSegmentWireShapeEditor;
import com.callazo.logicbuilder.foundation.links.editor.VerticalSegmentWireShapeEditor;
import com.callazo.logicbuilder.foundation.links.editor.WireShapeEditor;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/*
* For a wire editor, the model is not necessarily equal to the logic list that is being edited.
*/
public class WireEditor implements DefinitionableEditor {

    private EditorInteraction interaction;
    private LogicList workingLogicList;
    private UndoList undoList;
    private Wire wire;
    private Modifiable modifiable;

    private Point selectedJoint;
    private WireShapeEditor wireEditor;
    private Point startingPoint;
    private Wire.WireJointsToken originalWireJoints;

    private RectangularDirtyRegion reusableDirtyRegion = new RectangularDirtyRegion();
    private Rectangle lastDirtyRegion = new Rectangle();

    /**
     * Until the wire is reconnected, we use the working logic list to handle removal
     * of items that may have become disconnected along with the editing of the wire.
     * @param logicList the source logic list, copied into the working logic list
     * @param interaction the interaction associated with the drill down to this wire editor
     * @param undoList the undo list to use when editing the wire
     * @param wire the actual wire object that's being edited
     * @param modifiable the modified object for the editor
     */
    public WireEditor(LogicList logicList, EditorInteraction interaction, UndoList undoList, Wire wire, Modifiable modifiable) {
        // The working list is a copy of the source list with the edited wire removed. Painting and
        // reconnection then treat that wire separately from the other items.
        workingLogicList = new LogicListInstance();
        this.undoList = undoList;
        this.interaction = interaction;
        this.wire = wire;
        this.modifiable = modifiable;
        // Snapshot taken before any edit; endEdit uses it to detect changes and build the undo
        // entry.
        this.originalWireJoints = wire.getWireJointsToken();
        logicList.copyTo(workingLogicList);
        workingLogicList.removeWire(wire);

    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        workingLogicList.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
        // During a segment drag the shape editor draws the wire. Otherwise the wire is drawn with
        // green editable handles.
        if (wireEditor != null)
            wireEditor.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
        else {
            wire.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
            wire.paintEditableHandles(graphics, zoomFactor, Color.green, valueSetIdentifier.getLanguageInfo());
        }
    }

    public boolean startSegmentMove(Point point) {
        // 4.0 is the hit tolerance used for every wire test in this class.
        if (!wire.isOnWire(point, 4.0))
            return false;
        selectedJoint = wire.getJoint(point, 4.0);
        // A press on a joint does not start a segment move. selectedJoint keeps the joint found.
        if (selectedJoint != null)
            return false;
        Wire.SegmentInfo segmentInfo = wire.getSegmentIndex(point, 4.0);
        // If no segment is found, this still returns true but no shape editor exists, so moveTo
        // and endMove do nothing.
        if (segmentInfo != null) {
            if (segmentInfo.isVertical)
                wireEditor = new VerticalSegmentWireShapeEditor(segmentInfo.index, wire);
            else
                wireEditor = new HorizontalSegmentWireShapeEditor(segmentInfo.index, wire);
            startingPoint = point;
        }
        fireRepaint();
        return true;
    }

        private void fireRepaint() {
        Rectangle currentBounds = null;
        if (wireEditor != null)
            currentBounds = wireEditor.getBounds();
        if (currentBounds == null)
            currentBounds = new Rectangle(wire.getBounds());

        // Expand the bounds so the editable handles are repainted too.
        expand(currentBounds, 30);

        reusableDirtyRegion.setBounds(currentBounds);
        // Adds the previous bounds so the area the shape just left is repainted as well as its new
        // area.
        reusableDirtyRegion.add(lastDirtyRegion);
        lastDirtyRegion.setBounds(currentBounds);
        interaction.needsRepainting(reusableDirtyRegion);
    }

    private void expand(Rectangle bounds, int amount) {
        // Translating and then growing gives an uneven margin. With amount 30, (100,100,50,20)
        // becomes (10,10,170,140): 90 extra on the left and top, 30 on the right and bottom.
        bounds.translate(-amount, -amount);
        int twice = 2 * amount;
        bounds.grow(twice, twice);
    }

    public void moveTo(Point point) {
        if (startingPoint == null)
            return;
        // Offset is measured from the press point, not the last move, so each call gives the total
        // displacement.
        Point offset = new Point(point.x - startingPoint.x, point.y - startingPoint.y);
        if (wireEditor != null) {
            wireEditor.move(offset);
            fireRepaint();
        }
    }

    public void endMove(Point point) {
        if (wireEditor == null)
            return;
        // Applies the final position before save commits the shape. Clearing wireEditor afterwards
        // returns painting to the plain wire with handles.
        moveTo(point);

        wireEditor.save();
        wireEditor = null;
        fireRepaint();
    }

    public void endEdit() {
        if (wireEditor != null)
            wireEditor.save();
        // Checked after any pending segment save, so the check sees the final joints.
        if (wire.getJointCount() < 2)
            throw new RuntimeException("Wires must have at least 2 points! Otherwise, it's a dot or nothing.");
        // Undo recording and reconnection happen only when the joints differ from the snapshot.
        // Clearing the snapshot stops a second endEdit from adding another entry.
        if (originalWireJoints != null && originalWireJoints.hasChanged()) {
            EditWireMemento memento = new EditWireMemento(originalWireJoints, wire, workingLogicList);
            undoList.add(memento);
            // Only the edited wire is reconnected, against the working list, which does not
            // contain it.
            LogicList affectedItems = new LogicListInstance(wire);
            int changeType = 4;
            if (ConnectionAssistant.breakAndRemakeConnections(affectedItems, workingLogicList))
                changeType = 2;
            modifiable.setModified(true, changeType);

            wireEditor = null;
            startingPoint = null;
            originalWireJoints = null;
            fireRepaint();
        }
        // Runs whether or not anything changed.
        interaction.editingStopped(null);
    }

    /**
     * @param location the location to examine
     * @return true if the point is on one of the wire joints.
     */
    public boolean isOnJoint(Point location) {
        return wire.getJoint(location, 4.0) != null;
    }

    /**
     * True if the joint at the point can be removed from the wire.
     *
     * @param joint the point on the joint where we're in cursor
     * @return true if the joint is removable.
     */
    public boolean isRemovable(Point joint) {
        return wire.canRemoveJoint(joint, 4.0);
    }


    public static class EditWireMemento implements Memento {
        private Wire.WireJointsToken originalWireJoints;
        private Wire wire;
        private LogicList logicList;

        public EditWireMemento(Wire.WireJointsToken originalWireJoints, Wire wire, LogicList logicList) {
            this.originalWireJoints = originalWireJoints;
            this.wire = wire;
            this.logicList = logicList;
        }

        public String getDescription(LanguageInfo languageInfo) {
             return languageInfo.getText("Edited_Wire");
        }

        public void restore(UndoList undoLord, Modifiable modifiable) {
            // The current joints are captured before restoring, so the redo entry can put them
            // back. That entry goes on the undo list passed to restore.
            Wire.WireJointsToken newWireTokens = originalWireJoints.getWire().getWireJointsToken();
            originalWireJoints.restore();
            LogicList affectedItems = new LogicListInstance(wire);
            int changeType = 4;
            if (ConnectionAssistant.breakAndRemakeConnections(affectedItems, logicList))
                changeType = 2;
            EditWireMemento redoMoveMemento = new EditWireMemento(newWireTokens, wire, logicList);
            undoLord.add(redoMoveMemento);
            modifiable.setModified(true, changeType);
        }
    }


    public void addJoint(Point point) {
        wire.addJoint(point, 4.0);
        fireRepaint();
    }

    public void removeJoint(Point point) {
        wire.removeJoint(point, 4.0);
        fireRepaint();
    }

    /**
     * @param point the point to check, which is assumed to be on a joint.
     * @return is the joint on one of the end points.
     */
    public boolean isOnEndPoint(Point point) {
        // A point counts as an end point when it is within 4.0 of the first or last joint.
        if (wire.getFirstJoint().distance(point) <= 4.0)
            return true;
        return wire.getLastJoint().distance(point) <= 4.0;
    }

    public void cancelEditing() {
        // Stops editing without saving a pending segment drag or adding an undo entry. Joint
        // changes already applied to the wire stay.
        interaction.editingStopped(null);
    }

    public ResizeEdge getResizeDirection(Point point) {
        return wire.getReshapeDirection(point, 4.0);
    }

    public void setInteraction(EditorInteraction interaction) {
        this.interaction = interaction;
    }
}
