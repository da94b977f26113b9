package com.callazo.green.core.pagebuilders;

import java.util.EventObject;

/**
 * The available views changed: a view file was added, removed or changed.
 */
public class ViewStructureChangeEvent extends EventObject {
    public ViewStructureChangeEvent(Object source) {
        super(source);
    }
}
