package com.callazo.green.core.ccn;

/**
 * The columns of a row of a CCN table (CcnRow.get).
 */
public enum CcnColumn {
    NAME, VALUE, UNITS, DESCRIPTION, URL
}
