package com.callazo.green.addonsupport.access;

import java.util.Locale;

/**
 * An operator as add-ons see it.
 */
public interface Operator {
    /** The name the operator logs in with; it identifies the operator. Never null. */
    String getLoginName();

    String getDisplayName();

    /** The locale the operator's pages are shown in. */
    Locale getLocale();
}
