package com.callazo.green.core.ui;

/**
 * Marks an object that lives as long as its user session: it is closed with the session, not by
 * the page that made it.
 */
public interface UserSessionScoped {
}
