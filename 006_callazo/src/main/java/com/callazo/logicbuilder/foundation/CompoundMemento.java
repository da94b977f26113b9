package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.util.ArrayList;
import java.util.List;

/**
 * Several changes undone and redone as one. It is an undo list itself: editors record their
 * changes into it, and the first change recorded puts it on the undo list it was made for.
 */
public class CompoundMemento implements Memento, UndoList {

    /**
     * What the whole change was, worked out only when asked, in the language asked for.
     */
    public interface Description {
        String getDescription(LanguageInfo languageInfo);
    }

    private final UndoList undoList;
    private final List<Memento> mementos = new ArrayList<Memento>();
    private Description description;

    public CompoundMemento(UndoList undoList) {
        this.undoList = undoList;
    }

    public CompoundMemento(UndoList undoList, Description description) {
        this(undoList);
        this.description = description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void add(Memento memento) {
        if (mementos.isEmpty())
            undoList.add(this);
        mementos.add(memento);
    }

    /** Restores the changes newest first; what redoes them is recorded as one change again. */
    public void restore(UndoList undoList, Modifiable modifiable) {
        CompoundMemento reverse = new CompoundMemento(undoList);
        reverse.setDescription(description);
        for (int i = mementos.size() - 1; i >= 0; i--)
            mementos.get(i).restore(reverse, modifiable);
    }

    public String getDescription(LanguageInfo languageInfo) {
        if (description != null)
            return description.getDescription(languageInfo);
        return mementos.isEmpty() ? "" : mementos.get(0).getDescription(languageInfo);
    }
}
