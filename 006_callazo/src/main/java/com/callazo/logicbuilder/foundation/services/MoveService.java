package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Movable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves microblocks, labels, figures and wires on the logic page, and records a move as one
 * undoable change.
 */
public class MoveService {
    private final SizeService sizeService;

    public MoveService(SizeService sizeService) {
        this.sizeService = sizeService;
    }

    /**
     * @return the editor that moves the selection on the page, rerouting the wires joined to it,
     *         as one change of the undo list
     */
    public ReroutingMoveEditor move(LogicList destinationList, UndoList undoList, SelectionLord moveList, EditorInteraction interaction,
                                    Modifiable modifiable) {
        return new ReroutingMoveEditor(this, destinationList, undoList, moveList, interaction, modifiable);
    }

    /** @return the location moved by the offset. */
    public static Point getOffset(Point location, Point offset) {
        return new Point(location.x + offset.x, location.y + offset.y);
    }

    /** Moves every item of the list by the offset; a wire moves all its joints. */
    public void moveLogicList(Point offset, LogicList moveList) {
        moveMovables(offset, moveList.getMicroblocks());
        moveMovables(offset, moveList.getLabels());
        moveMovables(offset, moveList.getFigures());
        moveWires(offset, moveList.getWires());
    }

    /** Moves the items of the list that can be moved by the offset. */
    public void moveMovables(Point offset, List movables) {
        for (Object item : movables) {
            if (item instanceof Movable) {
                Movable movable = (Movable) item;
                movable.setLocation(getOffset(movable.getLocation(), offset));
            }
        }
    }

    private void moveWires(Point offset, List<Wire> wires) {
        for (Wire wire : wires) {
            // new points: a joint may be shared with the receptacle it was drawn from
            List<Point> joints = wire.getJoints();
            for (int i = 0; i < joints.size(); i++)
                joints.set(i, getOffset(joints.get(i), offset));
        }
    }

    /**
     * Moves the wires back: a wire whose shape was recorded before the move gets that shape again,
     * any other is moved by the offset.
     */
    public void unMoveWires(Point offset, List<Wire> wires, List<WireMoveMemento> wireMoveMementos) {
        List<Wire> unrecorded = new ArrayList<Wire>(wires);
        for (WireMoveMemento wireMoveMemento : wireMoveMementos) {
            if (unrecorded.remove(wireMoveMemento.getWire()))
                wireMoveMemento.restore();
        }
        moveWires(offset, unrecorded);
    }

    /**
     * Moves the labels back: a label whose place was recorded goes back there, any other is moved
     * by the offset.
     */
    public void unMoveLabels(Point offset, List<Label> labels, List<Label.LabelToken> labelTokens) {
        List<Label> unrecorded = new ArrayList<Label>(labels);
        for (Label.LabelToken labelToken : labelTokens) {
            if (unrecorded.remove(labelToken.getLabel()))
                labelToken.restore();
        }
        moveMovables(offset, unrecorded);
    }

    /** Tells the size observers that the page's items may now take up another area. */
    public void updateLogicListSize(LogicList destinationList) {
        sizeService.notifyLogicListSizeChange(destinationList);
    }

    /**
     * Records a finished move as one change of the undo list.
     * @param offset the move back: from where the items are now to where they were
     * @param wireMoveMementos the shapes of the moved (or rerouted) wires before the move
     * @param labelTokens the places of the moved labels before the move
     * @param wiresDeleted wires the move took off the page, which the undo puts back
     * @param wiresAdded wires the move put on the page, which the undo takes off
     */
    public void createMoveMemento(UndoList undoList, LogicList destinationList, LogicList movedList, EditorInteraction interaction,
                                  Point offset, Modifiable modifiable, List<WireMoveMemento> wireMoveMementos,
                                  List<Label.LabelToken> labelTokens, List<Wire> wiresDeleted, List<Wire> wiresAdded) {
        undoList.add(new MoveMemento(destinationList, movedList, interaction, offset, wireMoveMementos, labelTokens, wiresDeleted, wiresAdded));
    }

    private class MoveMemento implements Memento {
        private final LogicList destinationList;
        private final LogicList movedList = new LogicListInstance();
        private final EditorInteraction interaction;
        private final Point offset;
        private final List<WireMoveMemento> wireMoveMementos;
        private final List<Label.LabelToken> labelTokens;
        private final List<Wire> wiresDeleted;
        private final List<Wire> wiresAdded;

        MoveMemento(LogicList destinationList, LogicList movedList, EditorInteraction interaction, Point offset,
                    List<WireMoveMemento> wireMoveMementos, List<Label.LabelToken> labelTokens, List<Wire> wiresDeleted, List<Wire> wiresAdded) {
            this.destinationList = destinationList;
            // its own list: the caller's selection changes after the move
            this.movedList.addAll(movedList);
            this.interaction = interaction;
            this.offset = new Point(offset);
            this.wireMoveMementos = new ArrayList<WireMoveMemento>(wireMoveMementos);
            this.labelTokens = new ArrayList<Label.LabelToken>(labelTokens);
            this.wiresDeleted = new ArrayList<Wire>(wiresDeleted);
            this.wiresAdded = new ArrayList<Wire>(wiresAdded);
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            // the shapes and places of now, for the change that redoes this one
            List<WireMoveMemento> currentWires = new ArrayList<WireMoveMemento>();
            for (Wire wire : movedList.getWires())
                currentWires.add(new WireMoveMemento(wire, wire.getJoints()));
            List<Label.LabelToken> currentLabels = new ArrayList<Label.LabelToken>();
            for (Label label : movedList.getLabels())
                currentLabels.add(label.getLabelToken());

            moveMovables(offset, movedList.getMicroblocks());
            moveMovables(offset, movedList.getFigures());
            unMoveLabels(offset, movedList.getLabels(), labelTokens);
            unMoveWires(offset, movedList.getWires(), wireMoveMementos);
            LogicList deleted = new LogicListInstance();
            deleted.addWires(wiresDeleted);
            LogicList added = new LogicListInstance();
            added.addWires(wiresAdded);
            ConnectionAssistant.removeConnections(added);
            destinationList.removeWires(wiresAdded);
            destinationList.addWires(wiresDeleted);
            movedList.removeAll(added);
            movedList.addAll(deleted);
            ConnectionAssistant.breakAndRemakeConnections(movedList, destinationList);
            updateLogicListSize(destinationList);

            undoList.add(new MoveMemento(destinationList, movedList, interaction, new Point(-offset.x, -offset.y), currentWires, currentLabels,
                    wiresAdded, wiresDeleted));
            if (interaction != null)
                interaction.editingStopped(null);
            modifiable.setModified(true, 2);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return "Move";
        }
    }
}
