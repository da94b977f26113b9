package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;

/**
 * Hands changes made on this server to the other servers of its hierarchy (what is handed is
 * chosen by DO_ flags). A server that is in no hierarchy (no hierarchical server password set,
 * see HSUtil) has nobody to hand them to.
 */
public class HSSyncClient {
    /** The operators and their passwords. */
    public static final int DO_OPERATORS = 1;

    /**
     * @throws CJException when the server is in a hierarchy: handing changes to peer servers is not
     *                     available in this build
     */
    public void synchronize(CoreDataSession session, int what) throws CJException {
        if (HSUtil.getPassword(session) == null)
            return;
        throw new CJException("Changes cannot be handed to the hierarchy's other servers from this server");
    }
}
