package com.callazo.green.webserver;

/**
 * A web extension that is part of the installed product (served below "/_" + name).
 */
public interface BuiltIn extends WebExtension {
}
