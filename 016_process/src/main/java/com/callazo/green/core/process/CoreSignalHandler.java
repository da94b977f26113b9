package com.callazo.green.core.process;

/**
 * Handles one signal number for a process (see CoreProcess.setHandler).
 */
public interface CoreSignalHandler {
    int handle(CoreSignal signal);
}
