package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.addonsupport.access.Operator;

/**
 * An extension's additions to the system menu (extension point "system-menu-provider"): called
 * for each operator's menu, after the leading standard entries are in it.
 */
public interface SystemMenuProvider {
    void updateMenu(Operator operator, MenuInternal menu);
}
