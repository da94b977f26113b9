package com.callazo.logicbuilder.foundation.microblock;

/**
 * A property of a definition shown on its microblocks' shape. The library format of this build gives definitions none, so it carries nothing yet.
 */
public class VisibleProperty {
}
