package com.callazo.logicbuilder.foundation;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors found in a control program, in the order they were found.
 */
public class ErrorList extends ArrayList<ErrorHolder> {

    /** The errors as a plain list (a copy). */
    public List<ErrorHolder> asList() {
        return new ArrayList<ErrorHolder>(this);
    }

    public ErrorList() {
    }

    public ErrorList(ErrorHolder errorHolder) {
        add(errorHolder);
    }

    public boolean hasFatalErrors() {
        return getHighestErrorLevel() == ErrorLevel.FATAL;
    }

    /**
     * @return the most severe level among the errors, NONE when there are none.
     */
    public ErrorLevel getHighestErrorLevel() {
        ErrorLevel highest = ErrorLevel.NONE;
        for (ErrorHolder errorHolder : this) {
            highest = ErrorLevel.getMostSevereErrorLevel(highest, errorHolder.getErrorLevel());
        }
        return highest;
    }
}
