package com.callazo.logicbuilder.foundation.microblock;

/**
 * A property of a definition tied to a field of the point mapping table editor. The library format of this build gives definitions none, so it carries nothing yet.
 */
public class PropertyAssociation {
}
