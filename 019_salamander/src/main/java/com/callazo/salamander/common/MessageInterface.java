package com.callazo.salamander.common;

/**
 * Something that shows output to the user; the Swing variant is SwingOutputInterface.
 */
public interface MessageInterface {
}
