package com.callazo.green.toolscommon.meta;

/**
 * The context a meta microblock belongs to. A meta microblock of the LON element context carries
 * the network variable type (its "snvt_identifier" property) of the microblock it is linked to.
 */
public enum MetaContextID {
    LON_ELEMENT
}
