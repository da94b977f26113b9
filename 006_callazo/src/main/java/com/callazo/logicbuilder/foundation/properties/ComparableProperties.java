package com.callazo.logicbuilder.foundation.properties;

import java.util.HashMap;
import java.util.List;

/**
 * The properties of a microblock definition that are compared between microblocks, by key (for
 * example "snvt_identifier"): each key names the property paths that hold its value. A key the
 * definition does not declare gives null.
 */
public class ComparableProperties extends HashMap<String, List<PathWithDisplayName>> {
}
