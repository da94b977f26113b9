package com.callazo.logicbuilder.userinterface.graphical.plugin;

import javax.swing.JMenu;

/**
 * The plugins of the logic builder: their menu joins the window's menus.
 */
public interface LogicBuilderPluginLord {
    JMenu getMenu();
}
