package com.callazo.logicbuilder.foundation.microblockfixer;

import com.callazo.logicbuilder.foundation.ControlProgram;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the fixers that bring programs made with older microblocks up to date, each once per
 * program: the ids of those applied are kept in the program (and in its file).
 */
public class FixRunner {

    /** One fix of older microblocks. */
    interface Fixer {
        /** The id the program keeps once the fix is applied. */
        String getId();

        void fix(ControlProgram controlProgram);
    }

    private final List<Fixer> fixers;

    private FixRunner(List<Fixer> fixers) {
        this.fixers = fixers;
    }

    /**
     * A runner of the fixers of the libraries in use. The libraries in this tree bring none, so it
     * runs none.
     */
    public static FixRunner create() {
        return new FixRunner(new ArrayList<Fixer>());
    }

    /** Applies each fixer the program has not had yet and notes it as applied. */
    public void fix(ControlProgram controlProgram) {
        for (Fixer fixer : fixers) {
            if (!controlProgram.getFixersApplied().contains(fixer.getId())) {
                fixer.fix(controlProgram);
                controlProgram.getFixersApplied().add(fixer.getId());
            }
        }
    }
}
