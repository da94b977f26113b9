package com.callazo.green.core.pagebuilders;

/**
 * Is told when the available views change (see ViewInfoCache).
 */
public interface ViewStructureChangeListener {
    void viewStructureChanged(ViewStructureChangeEvent e);
}
