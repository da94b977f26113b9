package com.callazo.green.common.auth;

/**
 * An operator as the web layer sees it: a login name (its identity) and a name to show.
 */
public interface IOperator {
    String getLoginName();

    String getDisplayName();
}
