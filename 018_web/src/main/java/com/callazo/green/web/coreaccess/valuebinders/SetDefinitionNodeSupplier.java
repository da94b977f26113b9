package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * A value binder that knows the node holding the set definition (choices) of its values.
 */
public interface SetDefinitionNodeSupplier {

    CoreNode getSetDefinitionNode(SingleValuedAssociation assoc, CoreNode location) throws CJPrimitiveRegistrationException;
}
