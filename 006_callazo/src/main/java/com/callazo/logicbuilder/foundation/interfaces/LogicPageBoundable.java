package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something that counts toward the size of the logic page.
 */
public interface LogicPageBoundable {
}
