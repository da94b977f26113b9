package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something the user can move on the logic page.
 */
public interface Movable {
}
