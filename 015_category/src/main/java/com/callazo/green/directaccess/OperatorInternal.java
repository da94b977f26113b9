package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Operator;

/**
 * An add-on operator that stands for an operator of the core.
 */
public interface OperatorInternal extends Operator {
    com.callazo.green.core.data.Operator getCoreOperator();
}
