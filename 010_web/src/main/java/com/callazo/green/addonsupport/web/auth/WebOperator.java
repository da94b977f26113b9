package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.Operator;

/**
 * The operator of a web session, as a web operator provider validated it.
 */
public interface WebOperator extends Operator {
}
