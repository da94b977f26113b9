package com.callazo.green.common.ui.synchronize;

/**
 * An on/off option that several controls show (a check box menu item, a tool bar toggle): each of
 * them starts from, and shows, the option's state.
 */
public interface SynchronizationGroup {
    boolean isSelected();
}
