package com.callazo.green.report.engine;

/**
 * A report run failed inside the engine (not because of the query); the cause tells why.
 */
public class InternalEngineException extends RuntimeException {
    public InternalEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
