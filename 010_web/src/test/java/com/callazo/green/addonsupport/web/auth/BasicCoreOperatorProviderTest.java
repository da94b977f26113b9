/*
 * Tests BasicCoreOperatorProvider.validate against operators stored in a core database, which each
 * test starts in its own temporary directory and stops afterwards. The cases are a right password,
 * a wrong password, an unknown name, lockout after repeated failures and its expiry, and the
 * password policy refusing a right password. Policy values are written as nodes under
 * PasswordPolicyManager.POLICY_PATH before the calls they affect.
 */
package com.callazo.green.addonsupport.web.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.directaccess.OperatorInternal;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Credential checks of the default provider against the core's operators. */
class BasicCoreOperatorProviderTest {
    private final BasicCoreOperatorProvider provider = new BasicCoreOperatorProvider();

    @BeforeEach
    void startCore(@TempDir File dataDir) throws IOException {
        CoreDatabaseServer.start(dataDir);
    }

    @AfterEach
    void stopCore() {
        CoreDatabaseServer.stop();
    }

    /**
     * Writes one policy setting, such as enabled or lockout_attempts, as a node named after the
     * setting under the policy path.
     */
    private static void policy(String name, String value) {
        CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/" + name, value);
    }

    @Test
    void rightPasswordGivesTheOperatorsWebOperator() throws Exception {
        Operator.addOperator("alice", "Alice", "correct horse".toCharArray(), "*");

        WebOperator webOperator = provider.validate("alice", "correct horse".toCharArray(), "127.0.0.1");
        assertEquals("alice", webOperator.getLoginName());
        assertEquals("Alice", webOperator.getDisplayName());
        // The web operator is an OperatorInternal that wraps the same core operator getOperator
        // returns.
        assertEquals(Operator.getOperator("alice"), assertInstanceOf(OperatorInternal.class, webOperator).getCoreOperator());
    }

    @Test
    void wrongPasswordAndUnknownNameAreInvalidCredentials() throws Exception {
        Operator.addOperator("bob", "Bob", "correct horse".toCharArray());

        assertThrows(InvalidCredentialsException.class, () -> provider.validate("bob", "wrong".toCharArray(), "127.0.0.1"));
        // An unknown login fails the same way as a wrong password, and a null remote address is
        // accepted.
        assertThrows(InvalidCredentialsException.class, () -> provider.validate("nobody", "correct horse".toCharArray(), null));
    }

    @Test
    void tooManyFailedLoginsLockTheOperatorOutEvenWithTheRightPassword() throws Exception {
        Operator.addOperator("carol", "Carol", "correct horse".toCharArray());
        // The policy is switched on with a limit of three failed attempts.
        policy("enabled", "true");
        policy("lockout_attempts", "3");

        for (int i = 0; i < 3; i++)
            assertThrows(InvalidCredentialsException.class, () -> provider.validate("carol", "wrong".toCharArray(), "127.0.0.1"));
        // The fourth attempt is refused even with the right password, because the limit has been
        // reached.
        ExcessiveAttemptsException e = assertThrows(ExcessiveAttemptsException.class,
                () -> provider.validate("carol", "correct horse".toCharArray(), "127.0.0.1"));
        assertEquals(3, e.getAttemptLimit());
        // With no lockout_minutes node, the lockout lasts 15 minutes, reported in milliseconds: 15
        // × 60,000 = 900,000.
        assertEquals(15 * 60_000L, e.getLockoutDuration());
    }

    @Test
    void lockoutEndsAfterItsTimeAndARightPasswordClearsTheCount() throws Exception {
        Operator.addOperator("dave", "Dave", "correct horse".toCharArray());
        policy("enabled", "true");
        policy("lockout_attempts", "2");
        // A lockout of zero minutes ends at once.
        policy("lockout_minutes", "0");

        assertThrows(InvalidCredentialsException.class, () -> provider.validate("dave", "wrong".toCharArray(), null));
        assertThrows(InvalidCredentialsException.class, () -> provider.validate("dave", "wrong".toCharArray(), null));
        // Two failures reach the limit of two, but the zero-minute lockout has already expired, so
        // the right password is accepted and the count is cleared.
        assertEquals("dave", provider.validate("dave", "correct horse".toCharArray(), null).getLoginName());
        // the count starts again: one more failure does not lock out
        assertThrows(InvalidCredentialsException.class, () -> provider.validate("dave", "wrong".toCharArray(), null));
        // Even with a 15-minute lockout, the single failure since the last success is below the
        // limit of two, so the right password still passes.
        policy("lockout_minutes", "15");
        assertEquals("dave", provider.validate("dave", "correct horse".toCharArray(), null).getLoginName());
    }

    @Test
    void aRightPasswordAgainstThePolicyIsRefusedWithThePolicyError() throws Exception {
        // One password is shorter than the minimum of 8 set below, and the other equals its login
        // name.
        Operator.addOperator("erin", "Erin", "short".toCharArray());
        Operator.addOperator("frank", "Frank", "frank".toCharArray());
        // without the policy both log in
        assertEquals("erin", provider.validate("erin", "short".toCharArray(), null).getLoginName());
        policy("enabled", "true");
        policy("min_length", "8");

        // The refusal is a plain ValidationException whose cause carries the policy error number.
        ValidationException e = assertThrows(ValidationException.class, () -> provider.validate("erin", "short".toCharArray(), null));
        assertEquals(PasswordPolicyException.DOES_NOT_MEET_POLICY, assertInstanceOf(PasswordPolicyException.class, e.getCause()).getErrorNumber());
        // This password is also under 8 characters, yet the error reported is MATCHES_LOGIN, so
        // that check wins over the length check.
        e = assertThrows(ValidationException.class, () -> provider.validate("frank", "frank".toCharArray(), null));
        assertEquals(PasswordPolicyException.MATCHES_LOGIN, assertInstanceOf(PasswordPolicyException.class, e.getCause()).getErrorNumber());
    }
}
