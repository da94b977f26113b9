package com.callazo.logicbuilder.foundation;

/**
 * The items selected on one logic page, kept as a logic list of their own: selecting adds items,
 * deleting or deselecting removes them.
 */
public class SelectionLord extends LogicListInstance {
}
