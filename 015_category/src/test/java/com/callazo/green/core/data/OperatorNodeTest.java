/*
 * Each test starts a fresh core database in a temporary base and opens one session. Operators are
 * made either with the node steps of first-time setup or with Operator.addOperator.
 * Operator.getOperator then logs them in, to show that writes to an operator's node reach the
 * operator store. The tests cover the password, a reset to empty, the key, preferences, device ids
 * and a password policy exemption.
 */
package com.callazo.green.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Operators seen as nodes of a new store: how the web UI's first-time setup, password change and reset reach the operator store. */
class OperatorNodeTest {
    private CoreDataSession session;

    @BeforeEach
    void startCore(@TempDir File base) throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.getPath());
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        session = CoreDataSession.open(1);
    }

    @AfterEach
    void stopCore() {
        session.close();
        CoreDatabaseServer.stop();
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    /** The steps of the first-time setup: a clone of the operator template, its key, password and installer role. */
    private CoreNode createFirstOperator(String login, String password) throws Exception {
        // The list's DEFINITION attribute is a node whose first child is the operator template.
        // The clone gets a reference name that is unique in the list.
        CoreNode list = session.getExpectedNode(Operator.OPERATOR_LIST);
        List<CoreNode> templates = list.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getChildren();
        CoreNode operator = templates.get(0).clone(list, list.makeUniqueRefName(templates.get(0).getReferenceName()));
        operator.setDisplayName("Installer");
        // KEY holds the login name that getOperator finds the operator by, as the addOperator test
        // also checks.
        operator.setAttribute(CoreNodeConstants.KEY, login);
        // The password written here is what the later logins check against; the node's own value
        // then reads back empty, as the first test asserts.
        operator.getExpectedChild("password").setValueString(password);
        CoreNode roles = operator.getExpectedChild("roles");
        CoreNode roleTemplate = roles.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getChildren().get(0);
        CoreNode role = roleTemplate.clone(roles, list.makeUniqueRefName(roleTemplate.getReferenceName()));
        // Pointing the role's TARGET at /trees/config/roles/installer is what makes the login an
        // administrator in the tests below.
        role.setCoreNodeAttribute(CoreNodeConstants.TARGET, role.evalToNode("/trees/config/roles/installer"));
        return operator;
    }

    @Test
    void firstTimeSetupMakesAnInstallerThatCanLogIn() throws Exception {
        CoreNode node = createFirstOperator("ann", "first-pass");

        // Logs in with the password set through the node. The same login with a wrong password
        // throws CJException.
        Operator ann = Operator.getOperator("ann", "first-pass", false, null);
        assertTrue(ann.isAdministrator());
        assertEquals("Installer", ann.getDisplayName());
        assertEquals("", node.getExpectedChild("password").getValueString());
        // getNode finds the very node that the setup steps created.
        assertEquals(node, ann.getNode(session));
        assertThrows(CJException.class, () -> Operator.getOperator("ann", "wrong", false, null));
    }

    @Test
    void passwordWrittenToTheOperatorNodeReplacesTheOldOne() throws Exception {
        createFirstOperator("ann", "first-pass");
        CoreNode node = Operator.getOperator("ann").getNode(session);

        // A new password written to the node works at once, and the old one is refused from then
        // on.
        node.getExpectedChild("password").setValueString("second-pass");
        Operator.getOperator("ann", "second-pass", false, null);
        assertThrows(CJException.class, () -> Operator.getOperator("ann", "first-pass", false, null));

        // a reset clears it: the operator logs in with an empty password, and keeps its privileges
        node.getExpectedChild("password").setValueString("");
        assertTrue(Operator.getOperator("ann", "", false, null).isAdministrator());
    }

    @Test
    void anOperatorWithoutANodeGetsOneWithItsLoginAsKey() throws Exception {
        // The operator is made in the store without a node. The first getNode creates one with the
        // login as KEY, and the second call returns that same node.
        Operator.addOperator("bob", "Bob", "bob-pass".toCharArray(), "*");

        CoreNode node = Operator.getOperator("bob").getNode(session);

        assertEquals("bob", node.getAttribute(CoreNodeConstants.KEY));
        assertEquals(node, Operator.getOperator("bob").getNode(session));
        // a change of its preferences leaves the privileges it has in the operator store
        node.evalToNode("preferences").createNewChild("startlocation").setValueString("/trees/network");
        // Changing a preference below the node keeps the operator an administrator, and
        // getPreferences reads the new start location back.
        assertTrue(Operator.getOperator("bob", "bob-pass", false, null).isAdministrator());
        assertEquals("/trees/network", Operator.getOperator("bob").getPreferences(session).getStringValue("startlocation"));
    }

    @Test
    void anOperatorWithoutANodeKeepsItsPhonesDeviceId() throws Exception {
        Operator.addOperator("bob", "Bob", "bob-pass".toCharArray(), "*");

        // a phone login keeps the device id below the node's "deviceids" (SmallTextUserSession.addDeviceIdToOperator)
        CoreNode deviceIds = Operator.getOperator("bob").getNode(session).getChild("deviceids");
        // The device id is the value of a child made below deviceids; makeUniqueRefName keeps
        // several such children apart.
        deviceIds.createChild((short) 407, deviceIds.makeUniqueRefName("deviceid")).setValueString("phone-1");

        // Looking up by the device id leads back to bob's login.
        assertEquals("bob", Operator.getOperatorFromDeviceId("phone-1").getLoginName());
    }

    @Test
    void policyExemptOperatorMayKeepAShortPassword() throws Exception {
        // Switches the policy on by writing its enabled node before the operator is made.
        CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/enabled", "true");
        CoreNode node = createFirstOperator("ann", "first-pass");
        PasswordPolicyManager policy = PasswordPolicyManager.getInstance();

        // With the policy on, short is refused with DOES_NOT_MEET_POLICY. Once operator_exempt is
        // true, the same password passes without throwing.
        PasswordPolicyException refused = assertThrows(PasswordPolicyException.class, () -> policy.validatePassword(node, "ann", "short", false));
        assertEquals(PasswordPolicyException.DOES_NOT_MEET_POLICY, refused.getErrorNumber());

        node.getExpectedChild("operator_exempt").setValueString("true");
        policy.validatePassword(node, "ann", "short", false);
    }
}
