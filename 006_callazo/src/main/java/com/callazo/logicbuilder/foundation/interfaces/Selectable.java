package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something the user can select on the logic page.
 */
public interface Selectable {
}
