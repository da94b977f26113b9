package com.callazo.logicbuilder.foundation.microblock;

/**
 * A property of a definition whose value is converted between metric and English units. The library format of this build gives definitions none, so it carries nothing yet.
 */
public class MetricProperty {
}
