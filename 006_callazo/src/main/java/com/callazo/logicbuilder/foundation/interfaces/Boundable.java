package com.callazo.logicbuilder.foundation.interfaces;

import java.awt.Rectangle;

/**
 * Something that takes up a rectangle on the logic page.
 */
public interface Boundable {

    Rectangle getBounds();
}
