package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something that can be highlighted on the logic page.
 */
public interface Highlightable extends Boundable {
}
