package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.web.coreaccess.Association;

/**
 * A value binder that keeps set values until the page's changes are committed.
 */
public interface Committer {

    void commit(Association assoc);
}
