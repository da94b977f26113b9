package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.auth.IOperator;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * An operator of the core: login name, display name, password (kept as a salted PBKDF2 hash) and
 * privileges. Operators are kept in operators.properties in the core's data directory:
 * <pre>
 * operator.&lt;login&gt;.name=Display name
 * operator.&lt;login&gt;.password=pbkdf2$&lt;iterations&gt;$&lt;salt&gt;$&lt;hash&gt;
 * operator.&lt;login&gt;.privileges=217,103@/trees/geographic/site,*
 * </pre>
 * A privilege without "@" is held everywhere (functional); with "@path" it is held at that node
 * and below; "*" holds every privilege everywhere.
 */
public class Operator implements IOperator {
    private static final String OPERATORS_FILE_NAME = "operators.properties";
    private static final String ROOT_LOGIN = "root";
    private static final int ITERATIONS = 20000;

    private static final Operator ROOT = new Operator(ROOT_LOGIN, "Root", Collections.singletonList("*"));

    private final String loginName;
    private final String displayName;
    private final List<String> grants;

    private Operator(String loginName, String displayName, List<String> grants) {
        this.loginName = loginName;
        this.displayName = displayName;
        this.grants = grants;
    }

    /** The system's own operator, used for the hierarchical server's logins. */
    public static Operator getRootOperator() {
        return ROOT;
    }

    /**
     * Looks up an operator and checks the password.
     * @param audit whether a failed attempt is written to the audit log
     * @param address the address the login comes from (for the audit log), may be null
     * @throws CJException 1017 when there is no such operator or the password is wrong, 1015 when
     *                     the operator store cannot be read
     */
    public static Operator getOperator(String loginName, String password, boolean audit, String address) throws CJException {
        Properties store;
        try {
            store = load();
        } catch (IOException | CJRuntimeException e) {
            throw new CJException(1015, "Operator store not available: " + e.getMessage());
        }
        String prefix = "operator." + loginName + ".";
        String hash = loginName == null ? null : store.getProperty(prefix + "password");
        if (hash == null || password == null || !matches(password.toCharArray(), hash)) {
            if (audit)
                AuditLog.logComment(null, null, "Login failed for \"" + loginName + "\" from addr=" + address, "");
            throw new CJException(1017, "Invalid password or username");
        }
        return fromStore(store, loginName);
    }

    /**
     * Adds an operator, or replaces one of the same login name, and saves the store.
     * @param grants privileges as described in the class comment
     */
    public static synchronized Operator addOperator(String loginName, String displayName, char[] password, String... grants) throws IOException {
        if (loginName == null || loginName.isEmpty() || loginName.contains("=") || loginName.contains(":") || loginName.equals(ROOT_LOGIN))
            throw new IllegalArgumentException("Invalid login name: " + loginName);
        Properties store = load();
        String prefix = "operator." + loginName + ".";
        store.setProperty(prefix + "name", displayName);
        store.setProperty(prefix + "password", hash(password));
        store.setProperty(prefix + "privileges", String.join(",", grants));
        save(store);
        return fromStore(store, loginName);
    }

    /** Whether any operator exists yet. */
    public static boolean hasOperators() throws IOException {
        for (String key : load().stringPropertyNames()) {
            if (key.startsWith("operator.") && key.endsWith(".password"))
                return true;
        }
        return false;
    }

    /** Failed logins in a row per login name, and the lockout they led to (kept in memory). */
    private static final Map<String, FailedLogins> failedLogins = new ConcurrentHashMap<String, FailedLogins>();

    private static final class FailedLogins {
        int count;
        long lockoutStart;
    }

    /**
     * Looks up an operator by login name, without a password check.
     * @throws CoreNotFoundException when there is no such operator
     * @throws CJException 1015 when the operator store cannot be read
     */
    public static Operator getOperator(String loginName) throws CJException {
        Properties store;
        try {
            store = load();
        } catch (IOException | CJRuntimeException e) {
            throw new CJException(1015, "Operator store not available: " + e.getMessage());
        }
        if (loginName == null || store.getProperty("operator." + loginName + ".password") == null)
            throw new CoreNotFoundException("No operator \"" + loginName + "\"");
        return fromStore(store, loginName);
    }

    /**
     * Refuses a login name that is locked out: under the password policy, too many failed logins
     * in a row lock it out for the policy's lockout time.
     * @throws PasswordPolicyException.LockedOut while the lockout lasts
     */
    public static void assertNotLockedOut(String loginName) throws PasswordPolicyException.LockedOut {
        if (loginName == null)
            return;
        PasswordPolicyManager policy = PasswordPolicyManager.getInstance();
        FailedLogins failed = failedLogins.get(loginName);
        if (failed == null)
            return;
        synchronized (failed) {
            if (failed.lockoutStart == 0)
                return;
            long duration = policy.getLockoutDuration();
            if (policy.getLockoutAttemptLimit() > 0 && System.currentTimeMillis() < failed.lockoutStart + duration)
                throw new PasswordPolicyException.LockedOut(policy.getLockoutAttemptLimit(), failed.lockoutStart, duration);
            failedLogins.remove(loginName, failed);
        }
    }

    /**
     * Checks the operator's password. A wrong one is written to the audit log and counted; when
     * the count reaches the policy's limit the operator is locked out (see assertNotLockedOut).
     * The right one clears the count.
     * @param remoteAddress where the login comes from (for the audit log), may be null
     * @throws CJException 1017 when the password is wrong, 1015 when the store cannot be read
     */
    public void validatePassword(char[] password, String remoteAddress) throws CJException {
        String hash;
        try {
            hash = load().getProperty("operator." + loginName + ".password");
        } catch (IOException | CJRuntimeException e) {
            throw new CJException(1015, "Operator store not available: " + e.getMessage());
        }
        if (hash != null && password != null && matches(password, hash)) {
            failedLogins.remove(loginName);
            return;
        }
        AuditLog.logComment(null, null, "Login failed for \"" + loginName + "\" from addr=" + remoteAddress, "");
        int limit = PasswordPolicyManager.getInstance().getLockoutAttemptLimit();
        FailedLogins failed = failedLogins.computeIfAbsent(loginName, name -> new FailedLogins());
        synchronized (failed) {
            failed.count++;
            if (limit > 0 && failed.count >= limit && failed.lockoutStart == 0) {
                failed.lockoutStart = System.currentTimeMillis();
                AuditLog.logComment(null, null, "Operator \"" + loginName + "\" locked out after " + failed.count + " failed logins", "");
            }
        }
        throw new CJException(1017, "Invalid password or username");
    }

    /**
     * Checks the operator's (already validated) password against the password policy, so an
     * operator whose password no longer meets it can be sent to change it.
     * @throws PasswordPolicyException when the policy is enabled and the password breaks it
     */
    public void validatePasswordAgainstPolicy(char[] password) throws PasswordPolicyException {
        PasswordPolicyManager.getInstance().checkPassword(loginName, password);
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The language the operator's texts are shown in; operators have no own setting, so the server's. */
    public java.util.Locale getUserLocale() {
        return java.util.Locale.getDefault();
    }

    /** The privilege of administrators. */
    public static final int ADMINISTRATOR_PRIVILEGE = 5;

    /** Whether the operator is an administrator: holds the administrator privilege everywhere. */
    public boolean isAdministrator() {
        return hasFunctionalPrivilege(ADMINISTRATOR_PRIVILEGE);
    }

    /** Whether the operator holds the privilege everywhere. */
    public boolean hasFunctionalPrivilege(int privilege) {
        for (String grant : grants) {
            if (grant.equals("*") || grant.equals(String.valueOf(privilege)))
                return true;
        }
        return false;
    }

    /** Whether the operator holds the privilege at the location: everywhere, or at it or above it. */
    public boolean hasLocationPriv(CoreNode location, int privilege) {
        if (hasFunctionalPrivilege(privilege))
            return true;
        String prefix = privilege + "@";
        for (String grant : grants) {
            if (grant.startsWith(prefix) && location != null && location.isSameOrBelow(grant.substring(prefix.length())))
                return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Operator && ((Operator) o).loginName.equals(loginName);
    }

    @Override
    public int hashCode() {
        return loginName.hashCode();
    }

    @Override
    public String toString() {
        return displayName;
    }

    private static Operator fromStore(Properties store, String loginName) {
        String prefix = "operator." + loginName + ".";
        List<String> grants = new ArrayList<String>();
        for (String grant : store.getProperty(prefix + "privileges", "").split(",")) {
            if (!grant.trim().isEmpty())
                grants.add(grant.trim());
        }
        return new Operator(loginName, store.getProperty(prefix + "name", loginName), Collections.unmodifiableList(grants));
    }

    // ---- operators as nodes ----

    /**
     * Where operators are seen as nodes: one child per operator, its KEY the login name, with the
     * children "password" (never holding the password: writing it sets the operator's password),
     * "password_is_temporary", "operator_exempt", "preferences", "deviceids" (its phones' device ids,
     * see getOperatorFromDeviceId) and "roles" (each role's TARGET a
     * privilege set, node type 18, whose "privilegelist" children that are "true" grant their KEY;
     * KEY "*" grants every privilege).
     */
    public static final String OPERATOR_LIST = "/trees/config/operators/operatorlist";
    /** Where operator groups are: each with "members" (KEY a login name) and "roles" like an operator's. */
    static final String GROUP_LIST = "/trees/config/operators/groups";

    /**
     * The operator's node below OPERATOR_LIST; made (without roles) when the operator has none.
     * @throws CoreNotFoundException when the operator list node is missing from the store
     */
    public CoreNode getNode(CoreDataSession session) throws CoreNotFoundException {
        CoreNode list = session.getRoot().nodeAt(OPERATOR_LIST);
        if (list == null)
            throw new CoreNotFoundException("No operator list " + OPERATOR_LIST);
        CoreNode node = findNode(list, loginName);
        if (node != null)
            return node;
        Map<String, String> nodes = new LinkedHashMap<String, String>();
        String path = OPERATOR_LIST + "/" + list.makeUniqueRefName("operator");
        nodes.put(path, "");
        nodes.put(path + "/~" + CoreNodeConstants.KEY.getKey(), loginName);
        nodes.put(path + "/~" + CoreNodeConstants.DISPLAY_NAME.getKey(), displayName);
        nodes.put(path + "/password", "");
        nodes.put(path + "/password_is_temporary", "false");
        nodes.put(path + "/operator_exempt", "false");
        nodes.put(path + "/preferences", "");
        nodes.put(path + "/roles", "");
        nodes.put(path + "/deviceids", "");
        CoreDatabaseServer.putNodes(nodes);
        return list.nodeAt(path);
    }

    private static CoreNode findNode(CoreNode list, String loginName) {
        for (CoreNode child : list.getChildren()) {
            if (loginName.equals(child.getAttribute(CoreNodeConstants.KEY, null)))
                return child;
        }
        return null;
    }

    /**
     * The database id of the operator's node (see getNode).
     * @throws CoreIntegrityException when the store has no operator list
     */
    public long getDbid() {
        return expectedNode(CoreDataSession.getRootSession()).getDbid();
    }

    private CoreNode expectedNode(CoreDataSession session) {
        try {
            return getNode(session);
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException(e.getMessage(), e);
        }
    }

    /**
     * The operator's password as the store keeps it (a salted hash), to be handed back as proof
     * of a login (a fail-over or peer login compares it as it is).
     * @throws CJRuntimeException when the operator store cannot be read
     */
    public String getEncryptedPassword() {
        try {
            return load().getProperty("operator." + loginName + ".password", "");
        } catch (IOException e) {
            throw new CJRuntimeException("Operator store not available", e);
        }
    }

    /**
     * Where the operator starts after a login: the node its preference "startlocation" names, the
     * geographic tree's root when it names none.
     */
    public CoreNode getStartLocation(CoreDataSession session) {
        String start = getPreferences(session).getStringValue("startlocation");
        CoreNode node = start == null || !start.trim().startsWith("/") ? null : session.getRoot().nodeAt(start.trim());
        return node != null ? node : session.getRoot().nodeAt("/trees/geographic");
    }

    /**
     * The operator's preferences (the "preferences" child of its node).
     * @throws CoreIntegrityException when the store has no operator list
     */
    public OperatorPreferences getPreferences(CoreDataSession session) {
        return new OperatorPreferences(expectedNode(session));
    }

    /** Whether security domains are on: the node /trees/config/system/uisettings/enablesecuritydomains is true. */
    public static boolean securityDomainsEnabled() {
        String value = CoreDatabaseServer.isDatabaseAvailable() ? CoreDatabaseServer.getNodeValue("/trees/config/system/uisettings/enablesecuritydomains") : null;
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    /**
     * Every operator of the store, by login name.
     * @throws CJRuntimeException when the operator store cannot be read
     */
    public static List<Operator> getAllOperators(CoreDataSession session) {
        Properties store;
        try {
            store = load();
        } catch (IOException e) {
            throw new CJRuntimeException("Operator store not available", e);
        }
        List<Operator> operators = new ArrayList<Operator>();
        for (String key : new java.util.TreeSet<String>(store.stringPropertyNames())) {
            if (key.startsWith("operator.") && key.endsWith(".password"))
                operators.add(fromStore(store, key.substring("operator.".length(), key.length() - ".password".length())));
        }
        return operators;
    }

    /**
     * The operator a device (a phone or browser known by its id) belongs to: the one whose node
     * lists the id among its "deviceids" children; null when no operator has the device.
     */
    public static Operator getOperatorFromDeviceId(String deviceId) throws CJException {
        CoreNode list = CoreDataSession.getRootSession().getRoot().nodeAt(OPERATOR_LIST);
        if (list != null && deviceId != null) {
            for (CoreNode operatorNode : list.getChildren()) {
                if (!operatorNode.hasChild("deviceids"))
                    continue;
                for (CoreNode device : operatorNode.getExpectedChild("deviceids").getChildren()) {
                    if (deviceId.equals(device.getValueString()))
                        return getOperator(operatorNode.getAttribute(CoreNodeConstants.KEY, ""));
                }
            }
        }
        return null;
    }

    /** The groups (below GROUP_LIST) whose members name the operator of the node (by its KEY). */
    public static java.util.Set<CoreNode> findGroups(CoreNode operatorNode) {
        java.util.Set<CoreNode> groups = new java.util.LinkedHashSet<CoreNode>();
        String login = operatorNode.getAttribute(CoreNodeConstants.KEY, "");
        CoreNode list = operatorNode.nodeAt(GROUP_LIST);
        if (list == null || login.isEmpty())
            return groups;
        for (CoreNode group : list.getChildren()) {
            if (!group.hasChild("members"))
                continue;
            for (CoreNode member : group.getExpectedChild("members").getChildren()) {
                if (login.equals(member.getAttribute(CoreNodeConstants.KEY)))
                    groups.add(group);
            }
        }
        return groups;
    }

    /** The operator node a node lies in (or is); null when it lies in none. */
    static CoreNode operatorNodeOf(CoreNode node) {
        String path = node.getPath();
        if (!path.startsWith(OPERATOR_LIST + "/"))
            return null;
        int end = path.indexOf('/', OPERATOR_LIST.length() + 1);
        return node.nodeAt(end < 0 ? path : path.substring(0, end));
    }

    /** Whether the node is the "password" child of an operator node. */
    static boolean isPasswordNode(CoreNode node) {
        CoreNode operatorNode = operatorNodeOf(node);
        return operatorNode != null && node.getPath().equals(operatorNode.getPath() + "/password");
    }

    /**
     * A password written to an operator node's "password" child: the operator of the node's KEY
     * gets it (and is made when it has none yet, with the node's display name and roles).
     * @throws CJRuntimeException when the node has no KEY or the operator store cannot be written
     */
    static void setPasswordFromNode(CoreNode passwordNode, String password) {
        CoreNode operatorNode = operatorNodeOf(passwordNode);
        String login = operatorNode.getAttribute(CoreNodeConstants.KEY, "").trim();
        if (login.isEmpty())
            throw new CJRuntimeException("Operator node " + operatorNode.getPath() + " has no login name (KEY)");
        update(login, operatorNode, password == null ? new char[0] : password.toCharArray(), true, false);
    }

    /**
     * A node of an operator node was changed: an operator that exists takes the node's display
     * name when the operator node itself changed, its roles' privileges when a role changed.
     */
    static void nodeChanged(CoreNode node) {
        CoreNode operatorNode = operatorNodeOf(node);
        if (operatorNode == null)
            return;
        String login = operatorNode.getAttribute(CoreNodeConstants.KEY, "").trim();
        boolean roles = node.getPath().startsWith(operatorNode.getPath() + "/roles/");
        if (!login.isEmpty() && (roles || node.getPath().equals(operatorNode.getPath())))
            update(login, operatorNode, null, false, roles);
    }

    private static synchronized void update(String login, CoreNode operatorNode, char[] password, boolean create, boolean roles) {
        try {
            Properties store = load();
            String prefix = "operator." + login + ".";
            boolean exists = store.getProperty(prefix + "password") != null;
            if (!exists && !create)
                return;
            if (login.contains("=") || login.contains(":") || login.equals(ROOT_LOGIN))
                throw new CJRuntimeException("Invalid login name: " + login);
            store.setProperty(prefix + "name", operatorNode.getDisplayName());
            if (roles || !exists)
                store.setProperty(prefix + "privileges", String.join(",", grantsOf(operatorNode)));
            if (password != null)
                store.setProperty(prefix + "password", hash(password));
            save(store);
        } catch (IOException e) {
            throw new CJRuntimeException("Cannot write the operator store", e);
        }
    }

    /** The privileges the node's roles grant (see OPERATOR_LIST). */
    private static List<String> grantsOf(CoreNode operatorNode) {
        List<String> grants = new ArrayList<String>();
        if (!operatorNode.hasChild("roles"))
            return grants;
        for (CoreNode role : operatorNode.getExpectedChild("roles").getChildren()) {
            CoreNode privilegeSet;
            try {
                privilegeSet = role.getCoreNodeAttribute(CoreNodeConstants.TARGET);
            } catch (CoreNotFoundException e) {
                continue;
            }
            if (!privilegeSet.hasChild("privilegelist"))
                continue;
            for (CoreNode privilege : privilegeSet.getExpectedChild("privilegelist").getChildren()) {
                String key = privilege.getAttribute(CoreNodeConstants.KEY, "").trim();
                if ("true".equals(privilege.getValueString()) && !key.isEmpty() && !grants.contains(key))
                    grants.add(key);
            }
        }
        return grants;
    }

    private static File getStoreFile() {
        File dataDir = CoreDatabaseServer.getDataDir();
        if (dataDir == null)
            throw new CJRuntimeException("The core database is not started");
        return new File(dataDir, OPERATORS_FILE_NAME);
    }

    private static synchronized Properties load() throws IOException {
        Properties store = new Properties();
        File file = getStoreFile();
        if (file.exists()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                store.load(in);
            }
        }
        return store;
    }

    private static void save(Properties store) throws IOException {
        File file = getStoreFile();
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
            store.store(out, "operators");
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String hash(char[] password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return "pbkdf2$" + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, ITERATIONS));
    }

    private static boolean matches(char[] password, String stored) {
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !parts[0].equals("pbkdf2"))
            return false;
        try {
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            byte[] actual = pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new CJRuntimeException("Password hashing not available", e);
        }
    }
}
