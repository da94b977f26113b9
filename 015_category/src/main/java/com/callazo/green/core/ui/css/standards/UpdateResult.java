package com.callazo.green.core.ui.css.standards;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a standards-mode update: the files that could not be updated.
 */
public class UpdateResult {
    private final List<UpdateException> errors = new ArrayList<UpdateException>();

    /** Whether every file was updated (or needed no change). */
    public boolean isValid() {
        return errors.isEmpty();
    }

    public List<UpdateException> getErrors() {
        return errors;
    }

    void addError(UpdateException error) {
        errors.add(error);
    }
}
