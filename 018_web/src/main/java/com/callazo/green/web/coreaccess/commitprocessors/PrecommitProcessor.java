package com.callazo.green.web.coreaccess.commitprocessors;

import com.callazo.green.core.data.CoreDataSession;

/**
 * Work done on a page's data session before its changes are committed.
 */
public interface PrecommitProcessor {

    void process(CoreDataSession session);
}
