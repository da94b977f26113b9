package com.callazo.logicbuilder.foundation.microblock.compiler;

/**
 * The extra data ("x-data") a definition's microblocks hand the controller with their compiled
 * properties. The library format of this build gives definitions none, so it carries nothing yet.
 */
public class XData {
}
