package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the control programs that are open and tells its observers when one is opened or saved.
 */
public class ControlProgramLord {
    /**
     * Told when a program is opened or saved.
     */
    public interface Observer {
        void controlProgramOpened(ControlProgram controlProgram);

        void controlProgramSaved(ControlProgram controlProgram);
    }

    private final List<ControlProgram> controlPrograms = new ArrayList<ControlProgram>();
    private final Librarian rootLibrarian;
    private final List<Observer> observers = new ArrayList<Observer>();

    /** A lord of programs without a library. */
    public ControlProgramLord() {
        this(null);
    }

    /**
     * @param rootLibrarian the library the programs' definitions come from
     */
    public ControlProgramLord(Librarian rootLibrarian) {
        this.rootLibrarian = rootLibrarian;
    }

    /** @return the library the programs' definitions come from, or null for none. */
    public Librarian getRootLibrarian() {
        return rootLibrarian;
    }

    /** Adds an open program; a program already kept is not added twice. */
    public void addControlProgram(ControlProgram controlProgram) {
        if (!controlPrograms.contains(controlProgram))
            controlPrograms.add(controlProgram);
    }

    /** The open programs, in the order they were added, as a read-only view. */
    public List<ControlProgram> getControlPrograms() {
        return Collections.unmodifiableList(controlPrograms);
    }

    /** The open programs, in the order they were added, as a copy (programs may close meanwhile). */
    public List<ControlProgram> getCopyOfControlPrograms() {
        return new ArrayList<ControlProgram>(controlPrograms);
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void notifyControlProgramOpened(ControlProgram controlProgram) {
        for (Observer observer : new ArrayList<Observer>(observers))
            observer.controlProgramOpened(controlProgram);
    }

    public void notifyControlProgamSaved(ControlProgram controlProgram) {
        for (Observer observer : new ArrayList<Observer>(observers))
            observer.controlProgramSaved(controlProgram);
    }
}
