package com.callazo.green.core.ui.css.standards;

/**
 * Receives the progress messages of a standards-mode update (see StandardsModeConverter).
 */
public interface UpdateReporter {
    void updateMessage(String message);
}
