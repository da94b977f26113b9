package com.callazo.logicbuilder.foundation.services.undo;

import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The undo and redo stacks of one control program. A change recorded while a change is being
 * undone is what redoes it, and goes to the redo stack; a change recorded while redoing goes back
 * to the undo stack; any other new change clears the redo stack.
 */
public class UndoLord implements UndoList {
    private enum Recording { Change, Undo, Redo }

    private final Deque<Memento> undos = new ArrayDeque<Memento>();
    private final Deque<Memento> redos = new ArrayDeque<Memento>();
    private Recording recording = Recording.Change;

    public void add(Memento memento) {
        switch (recording) {
            case Undo:
                redos.push(memento);
                break;
            case Redo:
                undos.push(memento);
                break;
            default:
                undos.push(memento);
                redos.clear();
                break;
        }
    }

    public boolean hasUndos() {
        return !undos.isEmpty();
    }

    public boolean hasRedos() {
        return !redos.isEmpty();
    }

    /**
     * Pops the newest change of one stack and restores it.
     *
     * @return false when that stack was empty
     */
    boolean restore(boolean undo, Modifiable modifiable) {
        Deque<Memento> stack = undo ? undos : redos;
        if (stack.isEmpty())
            return false;
        Memento memento = stack.pop();
        recording = undo ? Recording.Undo : Recording.Redo;
        try {
            memento.restore(this, modifiable);
        } finally {
            recording = Recording.Change;
        }
        return true;
    }
}
