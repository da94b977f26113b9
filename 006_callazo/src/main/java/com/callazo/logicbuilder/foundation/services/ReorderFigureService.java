/*
 * Reorders the figures of a logic list and makes each reorder undoable. Each move snapshots the
 * list, lets the ReorderableList move the figures, and then, only if the order really changed,
 * pushes a memento of the snapshot, marks the program modified, tells every registered observer
 * and stops editing. Undoing a memento puts the snapshot back whole and pushes the order it
 * replaced as a new memento.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves figures of a logic list in front of or behind the others. The list's figures are painted in
 * order, so its end is the front. Each move is one change that can be undone.
 */
public class ReorderFigureService {
    /**
     * Told when the order of figures changed.
     */
    public interface ReorderObserver {
        void reorderOccurred();
    }

    /**
     * Static, so the observers are shared by every instance of the service and told of reorders in
     * any list.
     */
    private static final ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * @param inEventQueue true to tell the observer on the AWT event thread
     */
    public static void addReorderObserver(ReorderObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void moveToFront(UndoList undoList, LogicList logicList, List<Figure> figures, Modifiable modifiable, EditorInteraction interaction) {
        ReorderableList<Figure> order = getOrder(logicList);
        // A copy, since the list itself is changed next; changed compares it with the result and
        // the memento keeps it.
        List<Figure> before = new ArrayList<Figure>(order);
        // The figures go to the end, the front, in their present order: with the list A, B, C, D
        // and the figures C, A, they move as A then C.
        order.moveTo(inOrder(order, figures), order.size());
        changed(undoList, logicList, before, modifiable, interaction);
    }

    public void moveForward(UndoList undoList, LogicList logicList, List<Figure> figures, Modifiable modifiable, EditorInteraction interaction) {
        ReorderableList<Figure> order = getOrder(logicList);
        List<Figure> before = new ArrayList<Figure>(order);
        // Forward is asked of the list as moveDown and backward as moveUp, with the figures as
        // given and not sorted as the end moves sort them.
        order.moveDown(figures);
        changed(undoList, logicList, before, modifiable, interaction);
    }

    public void moveBackward(UndoList undoList, LogicList logicList, List<Figure> figures, Modifiable modifiable, EditorInteraction interaction) {
        ReorderableList<Figure> order = getOrder(logicList);
        List<Figure> before = new ArrayList<Figure>(order);
        order.moveUp(figures);
        changed(undoList, logicList, before, modifiable, interaction);
    }

    public void moveToBack(UndoList undoList, LogicList logicList, List<Figure> figures, Modifiable modifiable, EditorInteraction interaction) {
        ReorderableList<Figure> order = getOrder(logicList);
        List<Figure> before = new ArrayList<Figure>(order);
        // The same as moveToFront, but to index 0, the back.
        order.moveTo(inOrder(order, figures), 0);
        changed(undoList, logicList, before, modifiable, interaction);
    }

    /** The list's figures are kept in a ReorderableList. */
    private static ReorderableList<Figure> getOrder(LogicList logicList) {
        // A list whose figures are not a ReorderableList makes this cast throw ClassCastException.
        return (ReorderableList<Figure>) logicList.getFigures();
    }

    /** The given figures in the order they stand in the list, so that a move keeps their order. */
    private static List<Figure> inOrder(List<Figure> order, List<Figure> figures) {
        List<Figure> sorted = new ArrayList<Figure>();
        for (Figure figure : order) {
            // A linear search per figure of the list, so the work grows as the list's size times
            // the count of figures given.
            if (figures.contains(figure))
                sorted.add(figure);
        }
        return sorted;
    }

    private void changed(UndoList undoList, LogicList logicList, List<Figure> before, Modifiable modifiable, EditorInteraction interaction) {
        // A move that leaves the order as it was, such as moving to the front figures already
        // there, records no undo step, marks nothing modified and tells nobody.
        if (before.equals(logicList.getFigures()))
            return;
        undoList.add(new ReorderMemento(logicList, before));
        modifiable.setModified(true, 4);
        notifyReorderOccurred();
        interaction.editingStopped(null);
    }

    private static void notifyReorderOccurred() {
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((ReorderObserver) observer).reorderOccurred();
            }
        });
    }

    /**
     * Puts the figures back in the order they had.
     */
    private static class ReorderMemento implements Memento {
        private final LogicList logicList;
        private final List<Figure> order;

        ReorderMemento(LogicList logicList, List<Figure> order) {
            this.logicList = logicList;
            this.order = order;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            ReorderableList<Figure> figures = getOrder(logicList);
            // The current order is pushed as a memento before the old one is put back, so this
            // restore can be reversed the same way.
            undoList.add(new ReorderMemento(logicList, new ArrayList<Figure>(figures)));
            // The whole order is replaced, not moved piece by piece; unlike a move, a restore does
            // not stop editing.
            figures.clear();
            figures.addAll(order);
            modifiable.setModified(true, 4);
            notifyReorderOccurred();
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("reorder-description");
        }
    }
}
