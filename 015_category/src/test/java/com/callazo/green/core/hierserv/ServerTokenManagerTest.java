/*
 * A login token from the shared ServerTokenManager instance gives back the operator it was issued
 * for on its first use only. A second use of the same token, and a string that getToken never
 * issued, both throw CJException; the reuse carries error number 1017.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A peer server's login token logs an operator in once. */
class ServerTokenManagerTest {
    @Test
    void tokenIsGoodForOneLoginOnly() throws Exception {
        ServerTokenManager manager = ServerTokenManager.getInstance();
        String token = manager.getToken(Operator.getRootOperator());
        assertEquals(Operator.getRootOperator(), manager.getOperator(token));
        CJException reuse = assertThrows(CJException.class, () -> manager.getOperator(token));
        assertEquals(1017, reuse.getErrorNumber());
        assertThrows(CJException.class, () -> manager.getOperator("made-up"));
    }
}
