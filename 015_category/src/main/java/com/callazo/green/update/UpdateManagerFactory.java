package com.callazo.green.update;

/**
 * Hands out the system's one UpdateManager.
 */
public class UpdateManagerFactory {
    private static final UpdateManager instance = new UpdateManager();

    private UpdateManagerFactory() {
    }

    public static UpdateManager getSingletonInstance() {
        return instance;
    }
}
