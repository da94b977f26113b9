package com.callazo.green.addonsupport.web.menus;

/**
 * What a menu entry does when chosen: a JavaScript statement the page runs.
 */
public interface Action {
    String getJavaScript();
}
