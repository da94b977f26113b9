package com.callazo.green.web.cjx;

import com.callazo.green.common.CJException;

/**
 * A row of a hierarchical dataset has no cell of the id asked for.
 */
public class CellNotFoundException extends CJException {

    public CellNotFoundException(String cellId) {
        super("Cell not found: " + cellId);
    }
}
