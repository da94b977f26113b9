package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * A value binder without a core node that gives the limits and resolution of its numbers.
 */
public interface NoCoreNodeNumberRestriction {

    ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc);
}
