package com.callazo.green.web.coreaccess.commitprocessors;

import com.callazo.green.core.data.CoreDataSession;

/**
 * Work done on a page's data session after its changes are committed.
 */
public interface PostcommitProcessor {

    void process(CoreDataSession session);
}
