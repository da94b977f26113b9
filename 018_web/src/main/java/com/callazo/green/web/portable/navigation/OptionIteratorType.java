/*
 * Kinds of option list; only nav and menu get links.
 */
package com.callazo.green.web.portable.navigation;

public enum OptionIteratorType {
    nav,menu,detailmenu,alarmmenu;
}
