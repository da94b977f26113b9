package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of the core's tree, known by its absolute path.
 */
public class CoreNode extends BaseNode implements CoreNodeConstants {
    private final CoreDataSession session;
    /** Changes when the node is renamed or moved (setReferenceName, CoreEquipmentNode.setParent). */
    private String path;

    CoreNode(CoreDataSession session, String path) {
        this.session = session;
        this.path = path;
    }

    /** The data session the node was reached through. */
    public CoreDataSession getSession() {
        return session;
    }

    public String getPath() {
        return path;
    }

    /** The node's name: the last element of its path ("/" for the root). */
    public String getReferenceName() {
        return path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Hidden child holding a node's display name. */
    static final String DISPLAY_NAME_CHILD = "~displayname";

    /** The node's display name, kept in its hidden child "~displayname"; its reference name when it has none. */
    public String getDisplayName() {
        String value = path.equals("/") ? null : CoreDatabaseServer.getNodeValue(path + "/" + DISPLAY_NAME_CHILD);
        return value == null || value.isEmpty() ? getReferenceName() : value;
    }

    /** The node's absolute path. */
    public String getFullPath() {
        return path;
    }

    /**
     * The node's children as objects of their kind, in the store's order. Hidden children (whose
     * names start with '~', such as the node type) are left out.
     */
    public List<CoreNode> getChildren() {
        List<CoreNode> children = new ArrayList<CoreNode>();
        for (String childPath : CoreDatabaseServer.getChildPaths(path)) {
            if (childPath.charAt(childPath.lastIndexOf('/') + 1) == '~')
                continue;
            CoreNode child = nodeAt(childPath);
            if (child != null)
                children.add(child);
        }
        return children;
    }

    public String getValueString() {
        if (session != null && session.hasTrendDataSession() && session.getTrendDataSession().covers(this))
            return session.getTrendDataSession().valueOf(this);
        String value = CoreDatabaseServer.getNodeValue(path);
        return value == null ? "" : value;
    }

    /**
     * The value as it is shown to an operator. The node store keeps no texts for values, so this
     * is the value as its node kind writes it (see getValueString).
     */
    public String getDisplayValueString() {
        return getValueString();
    }

    /**
     * Evaluates a node expression from this node: "$geo" and "$net" name the geographic and
     * network tree roots ("$sys", the system's location, is the geographic root), "$dbad" the
     * database's BACnet definitions ({@value #DBAD_PATH}), a first part "#name" the node of that
     * global reference name (see CoreDataSession.getNode), "/a/b" is absolute, "a/b" and ".." are
     * relative. The node comes as an object of its kind (see nodeAt).
     * @throws CoreExpressionException when the expression names no node
     */
    public CoreNode evalToNode(String expression) throws CoreExpressionException {
        String target;
        if (expression.equals("$geo") || expression.equals("$sys"))
            target = "/trees/geographic";
        else if (expression.equals("$net"))
            target = "/trees/network";
        else if (expression.equals("$dbad") || expression.startsWith("$dbad/"))
            target = DBAD_PATH + expression.substring("$dbad".length());
        else if (expression.startsWith("#")) {
            int slash = expression.indexOf('/');
            String name = slash < 0 ? expression : expression.substring(0, slash);
            try {
                target = session.getNode(name).getPath() + (slash < 0 ? "" : expression.substring(slash));
            } catch (CoreNotFoundException e) {
                throw new CoreExpressionException("No node for \"" + expression + "\" from " + path);
            }
        }
        else if (expression.startsWith("/"))
            target = expression;
        else
            target = (path.equals("/") ? "" : path) + "/" + expression;
        String normalized = normalize(target);
        if (normalized == null || (!normalized.equals("/") && CoreDatabaseServer.getNodeValue(normalized) == null))
            throw new CoreExpressionException("No node for \"" + expression + "\" from " + path);
        return ofItsKind(new CoreNode(session, normalized));
    }

    /** Where "$dbad" leads: the BACnet definitions of the database (e.g. its BACnetEventState list). */
    public static final String DBAD_PATH = "/defs/dbad";

    /** True when this node is the other node or lies below it. */
    boolean isSameOrBelow(String ancestorPath) {
        return ancestorPath.equals("/") || path.equals(ancestorPath) || path.startsWith(ancestorPath + "/");
    }

    private static String normalize(String target) {
        StringBuilder result = new StringBuilder();
        java.util.Deque<String> parts = new java.util.ArrayDeque<String>();
        for (String part : target.split("/")) {
            if (part.isEmpty() || part.equals("."))
                continue;
            if (part.equals("..")) {
                if (parts.isEmpty())
                    return null;
                parts.removeLast();
            } else {
                parts.addLast(part);
            }
        }
        for (String part : parts)
            result.append('/').append(part);
        return result.length() == 0 ? "/" : result.toString();
    }

    /** Hidden child holding a node's type number (see NodeType); a node without one has type 0. */
    static final String NODE_TYPE_CHILD = "~nodetype";
    /** Node categories whose nodes are equipment (CoreEquipmentNode), among them linked equipment (8192). */
    static final int EQUIPMENT_CATEGORIES = 1048576 | 2097152 | 8192;
    /** The node category of hardware devices (CoreHWDevice). */
    static final int DEVICE_CATEGORY = 4096;
    /** Tree types by the name below "/trees": geographic 1, network 2, groups 4, config (system) 8. */
    private static final String[] TREE_NAMES = {"geographic", "network", "groups", "config"};

    /** The node's type number, kept in its hidden child "~nodetype"; 0 when it has none. */
    public short getNodeType() {
        String value = path.equals("/") ? null : CoreDatabaseServer.getNodeValue(path + "/" + NODE_TYPE_CHILD);
        try {
            return value == null ? 0 : Short.parseShort(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the node's type has every bit of the category mask (see NodeType). */
    public boolean isInCategory(int category) {
        return NodeType.isInCategory(getNodeType(), category);
    }

    /** Whether the node's type has any bit of the mask (categories OR-ed together). */
    public boolean isInAnyCategory(int mask) {
        return NodeType.isInAnyCategory(getNodeType(), mask);
    }

    /** The tree the node lies in (1, 2, 4 or 8, see TREE_NAMES); 0 outside the trees. */
    public int getTreeType() {
        for (int i = 0; i < TREE_NAMES.length; i++) {
            if (isSameOrBelow("/trees/" + TREE_NAMES[i]))
                return 1 << i;
        }
        return 0;
    }

    /** Whether the node lies in one of the trees whose types are the bits of treeTypes. */
    public boolean isInTree(int treeTypes) {
        return (getTreeType() & treeTypes) != 0;
    }

    /** Whether the other node lies below this one (a node is no ancestor of itself). */
    public boolean isAncestorOf(CoreNode node) {
        return !node.path.equals(path) && node.isSameOrBelow(path);
    }

    /** The node's database id, which stays the same while the node exists. */
    public Long getDbidObject() {
        return CoreDatabaseServer.getDbid(path);
    }

    public boolean hasChild(String name) {
        return CoreDatabaseServer.getNodeValue((path.equals("/") ? "" : path) + "/" + name) != null;
    }

    /** The children whose types are in the category, in the store's order. */
    public List<CoreNode> getChildrenByCategory(int category) {
        List<CoreNode> children = new ArrayList<CoreNode>();
        for (String childPath : CoreDatabaseServer.getChildPaths(path)) {
            CoreNode child = nodeAt(childPath);
            if (child != null && child.isInCategory(category))
                children.add(child);
        }
        return children;
    }

    /**
     * @param resolveReferences whether reference children stand for the nodes they name; the store
     *                          has no reference nodes, so the children are the same either way
     */
    public List<CoreNode> getChildrenByCategory(int category, boolean resolveReferences) {
        return getChildrenByCategory(category);
    }

    /** The nodes in the order of their paths, as a new list. */
    public static <T extends CoreNode> List<T> sort(List<T> nodes) {
        List<T> sorted = new ArrayList<T>(nodes);
        sorted.sort(Comparator.comparing(CoreNode::getPath));
        return sorted;
    }

    /**
     * Evaluates a path ("/a/b" absolute, "a/b" and ".." relative) from this node, but stops at the
     * first equipment on the way down and returns it: what lies inside an equipment need not
     * exist. The path of this node itself gives this node.
     * @param badPaths expressions that named no node before; a failing expression is added. May be
     *                 null.
     * @throws CoreNotFoundException when a node on the way does not exist
     */
    public CoreNode evalToNodeStopAtEquipment(String expression, Set<String> badPaths) throws CoreNotFoundException {
        if (badPaths != null && badPaths.contains(expression))
            throw new CoreNotFoundException("No node for \"" + expression + "\" from " + path);
        String normalized = normalize(expression.startsWith("/") ? expression : (path.equals("/") ? "" : path) + "/" + expression);
        CoreNode found = normalized == null ? null : nodeAt("/");
        if (normalized != null && !normalized.equals("/")) {
            StringBuilder current = new StringBuilder();
            for (String part : normalized.substring(1).split("/")) {
                current.append('/').append(part);
                found = nodeAt(current.toString());
                if (found == null || found.isInAnyCategory(EQUIPMENT_CATEGORIES))
                    break;
            }
        }
        if (found == null) {
            if (badPaths != null)
                badPaths.add(expression);
            throw new CoreNotFoundException("No node for \"" + expression + "\" from " + path);
        }
        return found;
    }

    /**
     * The node at an absolute path as an object of its kind (CoreEquipmentNode, CoreHWDevice or
     * CoreNode), in this node's session; this node itself for its own path. Null when there is no
     * such node.
     */
    CoreNode nodeAt(String nodePath) {
        if (nodePath.equals(path))
            return this;
        if (!nodePath.equals("/") && CoreDatabaseServer.getNodeValue(nodePath) == null)
            return null;
        CoreNode plain = new CoreNode(session, nodePath);
        if (plain.isInAnyCategory(EQUIPMENT_CATEGORIES | CoreEquipmentNode.DEFINITION_CATEGORY)) {
            if (plain.getNodeType() == CoreBACnetEquipmentNode.NODE_TYPE_BACNET_EQUIPMENT)
                return new CoreBACnetEquipmentNode(session, nodePath);
            for (CoreNode above = plain.getParent(); above != null; above = above.getParent()) {
                if (above instanceof CoreCMnetHWDevice || above instanceof CoreCMnetNetwork)
                    return new CoreCMnetEquipmentNode(session, nodePath);
                if (above instanceof CoreBACnetHWDevice)
                    return new CoreBACnetEquipmentNode(session, nodePath);
                if (above instanceof CoreHWDevice || above instanceof CoreNetwork)
                    break;
            }
            return new CoreEquipmentNode(session, nodePath);
        }
        if (plain.getNodeType() == CoreReportNode.NODE_TYPE_REPORT)
            return new CoreReportNode(session, nodePath);
        if (plain.getNodeType() == CoreCcnGroup.NODE_TYPE_CCN_GROUP)
            return new CoreCcnGroup(session, nodePath);
        if (plain.isInCategory(DEVICE_CATEGORY)) {
            if (plain.hasChild(CoreBACnetHWDevice.DEVICE_ID_CHILD))
                return new CoreBACnetHWDevice(session, nodePath);
            if (plain.hasChild(CoreCcnHWDevice.CCN_ELEMENT_CHILD) || plain.getNodeType() == CoreCcnHWDevice.NODE_TYPE_CCN_DEVICE)
                return new CoreCcnHWDevice(session, nodePath);
            for (CoreNode above = plain.getParent(); above != null; above = above.getParent()) {
                if (above instanceof CoreNetwork)
                    return above instanceof CoreCMnetNetwork ? new CoreCMnetHWDevice(session, nodePath) : new CoreHWDevice(session, nodePath);
            }
            return new CoreHWDevice(session, nodePath);
        }
        if (plain.isInCategory(CoreObjectNode.OBJECT_CATEGORY))
            return plain.hasChild(CoreBACnetHWDevice.OBJECT_ID_CHILD) ? new CoreBACnetObjectNode(session, nodePath) : new CoreObjectNode(session, nodePath);
        if (plain.hasChild("~" + NETWORK_NUMBER.getKey()))
            return plain.getAttribute(MEDIA_TYPE, "").trim().equalsIgnoreCase(com.callazo.green.common.comm.MediaType.CMNET.name())
                    ? new CoreCMnetNetwork(session, nodePath) : new CoreBACnetNetwork(session, nodePath);
        if (plain.getNodeType() == CoreSiteNode.NODE_TYPE_SITE || plain.hasChild(CoreSiteNode.SITE_NUMBER_CHILD))
            return new CoreSiteNode(session, nodePath);
        if (plain.hasChild(RootNode.MOUNT_CHILD))
            return new RootNode(session, nodePath);
        if (CoreOctetStringNode.DATA_TYPE.equals(CoreDatabaseServer.getNodeValue(nodePath + "/" + CoreOctetStringNode.DATA_TYPE_CHILD)))
            return new CoreOctetStringNode(session, nodePath);
        if (nodePath.startsWith("/trees/") && nodePath.indexOf('/', "/trees/".length()) < 0)
            return new CoreTreeNode(session, nodePath);
        if (plain.hasChild(CoreStringNode.MAX_LENGTH_CHILD))
            return new CoreStringNode(session, nodePath);
        if (plain.getNodeType() != 0 && DataType.getDataType(plain.getNodeType()) == DataType.TIME)
            return new CoreTimeNode(session, nodePath);
        if (plain.getNodeType() != 0 && DataType.getDataType(plain.getNodeType()) == DataType.DATE)
            return new CoreDateNode(session, nodePath);
        return plain;
    }

    /** The node as an object of its kind (see nodeAt); the node itself when it already is one. */
    static CoreNode ofItsKind(CoreNode node) {
        if (node.getClass() != CoreNode.class)
            return node;
        CoreNode typed = new CoreNode(node.session, "/").nodeAt(node.path);
        return typed == null ? node : typed;
    }

    /** Hidden child naming the connection (its lookup string) of a connection point. */
    static final String CONNECTION_CHILD = "~connection";
    /** Where an attribute is kept: VALUE is the node's own value, any other the hidden child "~" + its key. */
    private String attributePath(NodeAttribute attribute) {
        if (attribute.equals(VALUE))
            return path;
        return (path.equals("/") ? "" : path) + "/~" + attribute.getKey();
    }

    /** The attribute as text; null when it is unset. */
    public String getAttribute(NodeAttribute attribute) {
        return getAttribute(attribute, null);
    }

    /** The attribute as text; the default when it is unset. */
    public String getAttribute(NodeAttribute attribute, String defaultValue) {
        if (attribute.equals(REFERENCE_NAME))
            return getReferenceName();
        String value = CoreDatabaseServer.getNodeValue(attributePath(attribute));
        return value == null ? defaultValue : value;
    }

    /** The attribute as a number; -1 when it is unset or no number. */
    public int getIntAttribute(NodeAttribute attribute) {
        return getIntAttribute(attribute, -1);
    }

    /** Whether the attribute is "true" (or "1"); false when it is unset. */
    public boolean getBooleanAttribute(NodeAttribute attribute) {
        String value = getAttribute(attribute, "false").trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /** Whether the attribute is "true" (or "1"); the default when it is unset. */
    public boolean getBooleanAttribute(NodeAttribute attribute, boolean defaultValue) {
        return hasAttribute(attribute) ? getBooleanAttribute(attribute) : defaultValue;
    }

    /** The attribute as a number; the default when it is unset or no number. */
    public int getIntAttribute(NodeAttribute attribute, int defaultValue) {
        String value = CoreDatabaseServer.getNodeValue(attributePath(attribute));
        try {
            return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The node an attribute names by its absolute path (such as DEFINITION), as an object of its kind.
     * @throws CoreNotFoundException when the attribute is unset or names no node
     */
    public CoreNode getCoreNodeAttribute(NodeAttribute attribute) throws CoreNotFoundException {
        String target = getAttribute(attribute, "").trim();
        CoreNode node = target.startsWith("/") ? nodeAt(target) : null;
        if (node == null)
            throw new CoreNotFoundException("Attribute " + attribute + " of " + path + " names no node: \"" + target + "\"");
        return node;
    }

    /** Sets an attribute that names a node (such as DEFINITION) to the node's path; null clears it to "". */
    public void setCoreNodeAttribute(NodeAttribute attribute, CoreNode node) {
        CoreDatabaseServer.putNode(attributePath(attribute), node == null ? "" : node.getPath());
        Operator.nodeChanged(this);
    }

    public void setIntAttribute(NodeAttribute attribute, int value) {
        CoreDatabaseServer.putNode(attributePath(attribute), String.valueOf(value));
    }

    /** Kept as "true" or "false". */
    public void setBooleanAttribute(NodeAttribute attribute, boolean value) {
        CoreDatabaseServer.putNode(attributePath(attribute), String.valueOf(value));
    }

    /**
     * Sets the node's value. The "password" child of an operator node (see Operator.OPERATOR_LIST)
     * keeps no value: what is written to it becomes the operator's password.
     */
    public void setValueString(String value) {
        if (Operator.isPasswordNode(this)) {
            Operator.setPasswordFromNode(this, value);
            value = "";
        }
        CoreDatabaseServer.putNode(path, value);
        session.audit("Changed", this, false, false);
        Operator.nodeChanged(this);
    }

    /**
     * The child of that name, as an object of its kind.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode getChild(String name) throws CoreNotFoundException {
        CoreNode child = name.isEmpty() || name.indexOf('/') >= 0 ? null : nodeAt((path.equals("/") ? "" : path) + "/" + name);
        if (child == null)
            throw new CoreNotFoundException("No child " + name + " of " + path);
        return child;
    }

    /**
     * Adds a row to a list node: a copy of the first child of the node its DEFINITION names (the
     * row template), or an empty child when it names none, under a reference name no child has
     * yet (the template's, else "node", numbered).
     * @throws CoreNotFoundException when the DEFINITION names no node or the template has no row
     */
    public CoreNode createNewChild() throws CoreNotFoundException {
        if (getAttribute(DEFINITION, "").trim().isEmpty())
            return createNewChild(makeUniqueRefName("node"));
        List<CoreNode> templates = getCoreNodeAttribute(DEFINITION).getChildren();
        if (templates.isEmpty())
            throw new CoreNotFoundException("The row template of " + path + " has no row");
        CoreNode template = templates.get(0);
        return template.clone(this, makeUniqueRefName(template.getReferenceName()));
    }

    /** Creates an empty child of that name, or gives the one there is. */
    public CoreNode createNewChild(String name) throws CoreNotFoundException {
        if (name.isEmpty() || name.indexOf('/') >= 0 || name.startsWith("~"))
            throw new CoreNotFoundException("Bad child name \"" + name + "\" for " + path);
        String childPath = (path.equals("/") ? "" : path) + "/" + name;
        if (CoreDatabaseServer.getNodeValue(childPath) == null) {
            CoreDatabaseServer.putNode(childPath, "");
            session.audit("Added", new CoreNode(session, childPath), true, false);
        }
        return nodeAt(childPath);
    }

    /** The parent node, as an object of its kind; null for the root. */
    public CoreNode getParent() {
        return path.equals("/") ? null : nodeAt(path.lastIndexOf('/') == 0 ? "/" : path.substring(0, path.lastIndexOf('/')));
    }

    /**
     * This node or the nearest node above it that is a hardware device.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findMyDevice() throws CoreNotFoundException {
        for (CoreNode node = ofItsKind(this); node != null; node = node.getParent()) {
            if (node instanceof CoreHWDevice)
                return node;
        }
        throw new CoreNotFoundException("No device at or above " + path);
    }

    /**
     * This node or the nearest node above it that is a connection point: a network node that names
     * its connection in the hidden child "~connection".
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findMyConnectionPoint() throws CoreNotFoundException {
        for (CoreNode node = ofItsKind(this); node != null; node = node.getParent()) {
            if (node.hasChild(CONNECTION_CHILD))
                return node;
        }
        throw new CoreNotFoundException("No connection point at or above " + path);
    }

    /**
     * This node or the nearest node above it that is equipment (or an equipment definition).
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findMyEquipment() throws CoreNotFoundException {
        for (CoreNode node = ofItsKind(this); node != null; node = node.getParent()) {
            if (node instanceof CoreEquipmentNode)
                return node;
        }
        throw new CoreNotFoundException("No equipment at or above " + path);
    }

    /**
     * Whether the parameters of the node's equipment can be read from the field: the equipment is
     * attached to a device (see CoreHWDevice) and its status (see
     * com.callazo.green.core.download.DeviceEquipmentStatus) is not disabled.
     * @throws CoreNotFoundException when the node lies in no equipment
     */
    public boolean canReadFromField() throws CoreNotFoundException {
        CoreEquipmentNode equipment = (CoreEquipmentNode) findMyEquipment();
        com.callazo.green.core.download.DeviceEquipmentStatus status = equipment.getStatus();
        return equipment.isAttachedToDevice() && (status == null || status.canRead());
    }

    /**
     * Whether the parameters of the node's equipment can be written to the field: it is attached to
     * a device and has no status that limits it.
     * @throws CoreNotFoundException when the node lies in no equipment
     */
    public boolean canWriteToField() throws CoreNotFoundException {
        CoreEquipmentNode equipment = (CoreEquipmentNode) findMyEquipment();
        return equipment.isAttachedToDevice() && equipment.getStatus() == null;
    }

    /**
     * Whether the database parameters of the node's equipment can be edited: its status allows
     * edits (no status does).
     * @throws CoreNotFoundException when the node lies in no equipment
     */
    public boolean canEditParameters() throws CoreNotFoundException {
        com.callazo.green.core.download.DeviceEquipmentStatus status = ((CoreEquipmentNode) findMyEquipment()).getStatus();
        return status == null || status.canEdit();
    }

    /** The same node reached through another session. */
    public CoreNode copyToOtherSession(CoreDataSession other) throws CoreNotFoundException {
        CoreNode copy = new CoreNode(other, "/").nodeAt(path);
        if (copy == null)
            throw new CoreNotFoundException("No node " + path);
        return copy;
    }

    // ---- node data of the web UI ----

    /**
     * What a node expression names: a node, and an attribute of it (null for the node's value).
     * The node store has no node methods, so method stays null.
     */
    public static class ExpInfo {
        /** The expression as given. */
        public String exp;
        public CoreNode node;
        public NodeAttribute attribute;
        public ExpMethod method;

        @Override
        public String toString() {
            return exp;
        }
    }

    /** A method a node expression may name instead of an attribute (see ExpInfo.method). */
    public interface ExpMethod {
        String getName();

        /** The data type of the method's result (see DataType). */
        short getDataType();
    }

    /**
     * The text an expression gives: the value of the node it names, or the attribute it names
     * after a dot ("a/b.value", "x.displayname"; see evalToExpInfo).
     * @throws CoreExpressionException when the expression names no node
     */
    public String eval(String expression) throws CoreExpressionException {
        ExpInfo info = evalToExpInfo(expression);
        return info.attribute == null ? info.node.getValueString() : info.node.getAttribute(info.attribute);
    }

    /**
     * Evaluates an expression that names a node, or an attribute of a node as "node.attribute"
     * (e.g. "../sensor.displayname", ".display-name" of this node); the part before the last '.'
     * after the last '/' is the node.
     * @throws CoreExpressionException when the expression names no node or no known attribute
     */
    public ExpInfo evalToExpInfo(String expression) throws CoreExpressionException {
        ExpInfo info = new ExpInfo();
        info.exp = expression;
        int slash = expression.lastIndexOf('/');
        int dot = expression.lastIndexOf('.');
        String nodePart = expression;
        if (dot > slash && (dot == 0 || expression.charAt(dot - 1) != '.') && dot + 1 < expression.length() && expression.charAt(dot + 1) != '.') {
            nodePart = expression.substring(0, dot);
            // an attribute may be written with hyphens (".display-name" is DISPLAY_NAME)
            info.attribute = NodeAttribute.lookup(expression.substring(dot + 1).replace("-", ""));
        }
        info.node = nodePart.isEmpty() ? this : evalToNode(nodePart);
        return info;
    }

    /** The children of the node the expression names (see evalToNode). */
    public List<CoreNode> evalToNodes(String expression) throws CoreExpressionException {
        return evalToNode(expression).getChildren();
    }

    /** The node's database id (see getDbidObject). */
    public long getDbid() {
        return getDbidObject();
    }

    /** The node's value as an unsigned number node. */
    public CoreUnsignedNode asUnsigned() {
        return new CoreUnsignedNode(session, path);
    }

    /** The node's value as a boolean node. */
    public CoreBooleanNode asBoolean() {
        return new CoreBooleanNode(session, path);
    }

    /** Whether the node has the attribute; REFERENCE_NAME and VALUE every node has. */
    public boolean hasAttribute(NodeAttribute attribute) {
        if (attribute.equals(REFERENCE_NAME) || attribute.equals(VALUE))
            return true;
        return CoreDatabaseServer.getNodeValue(attributePath(attribute)) != null;
    }

    /**
     * Sets the attribute; REFERENCE_NAME renames the node (see setReferenceName), VALUE is its value
     * (see setValueString), DISPLAY_NAME is its display name.
     */
    public void setAttribute(NodeAttribute attribute, String value) throws CJDataValueException {
        if (attribute.equals(VALUE)) {
            setValueString(value);
            return;
        }
        if (attribute.equals(REFERENCE_NAME)) {
            try {
                setReferenceName(value);
            } catch (IllegalArgumentException e) {
                throw new CJDataValueException(e.getMessage(), e);
            }
            return;
        }
        CoreDatabaseServer.putNode(attributePath(attribute), value);
        session.audit("Changed " + attribute + " of", this, false, false);
        Operator.nodeChanged(this);
    }

    /**
     * Fills the CMnet address of the node into info: the site (attribute "cmnetsite" of the node or
     * the nearest node above that has one), the gateway and module (the bus and element of the
     * device the node lies in, see CoreHWDevice.getSGMP) and the program (the node's attribute
     * "cmnetprogram"); 0 for what is not set.
     */
    public void getSGMP(CmnetAddressInfo info) {
        for (CoreNode node = this; node != null; node = node.getParent()) {
            if (node instanceof CoreHWDevice && node != this) {
                ((CoreHWDevice) node).getSGMP(info);
                break;
            }
        }
        info.gateway = info.bus;
        info.module = info.element;
        info.site = 0;
        for (CoreNode node = this; node != null; node = node.getParent()) {
            if (node.hasAttribute(CMNET_SITE)) {
                info.site = node.getIntAttribute(CMNET_SITE, 0);
                break;
            }
        }
        info.program = getIntAttribute(CMNET_PROGRAM, 0);
    }

    /**
     * The node of the tree (/trees/&lt;treeType&gt;, e.g. "network") that stands for the equipment
     * there: the first node, in path order, whose hidden child "~equipment" names the equipment's
     * path; null when the tree has none.
     */
    public static CoreNode findLogicalSourceTreeParent(CoreEquipmentNode equipment, String treeType) {
        String tree = "/trees/" + treeType;
        for (Map.Entry<String, String> e : CoreDatabaseServer.getNodesWithChild("~equipment").entrySet()) {
            if ((e.getKey().startsWith(tree + "/")) && e.getValue() != null && e.getValue().trim().equals(equipment.getPath()))
                return equipment.nodeAt(e.getKey());
        }
        return null;
    }

    private static final NodeAttribute CMNET_SITE = NodeAttribute.lookup("cmnetsite");
    private static final NodeAttribute CMNET_PROGRAM = NodeAttribute.lookup("cmnetprogram");

    public void setDisplayName(String name) {
        CoreDatabaseServer.putNode(attributePath(DISPLAY_NAME), name);
        session.audit("Changed " + DISPLAY_NAME + " of", this, false, false);
        Operator.nodeChanged(this);
    }

    /** The display name; the node store keeps one for every language. */
    public String getDisplayName(java.util.Locale locale) {
        return getDisplayName();
    }

    /**
     * Renames the node: it and every node below it move to the new name, keeping their database
     * ids.
     * Its callers check the name first (they call it without handling a checked exception).
     * @throws IllegalArgumentException when the name is no valid reference name or a sibling has it
     */
    public void setReferenceName(String name) {
        if (name.equals(getReferenceName()))
            return;
        if (path.equals("/"))
            throw new IllegalArgumentException("The root cannot be renamed");
        String parentPath = path.substring(0, path.lastIndexOf('/'));
        try {
            moveTo(parentPath.isEmpty() ? "/" : parentPath, name);
        } catch (CoreNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Moves the node and its nodes below to the name below the parent (both absolute). */
    void moveTo(String parentPath, String name) throws CoreNotFoundException {
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0 || name.startsWith("~"))
            throw new CoreNotFoundException("Bad reference name \"" + name + "\" for " + path);
        String newPath = (parentPath.equals("/") ? "" : parentPath) + "/" + name;
        if (CoreDatabaseServer.getNodeValue(newPath) != null)
            throw new CoreNotFoundException("A node " + newPath + " exists already");
        if (newPath.startsWith(path + "/"))
            throw new CoreNotFoundException("Cannot move " + path + " below itself");
        Map<String, String> moved = new LinkedHashMap<String, String>();
        moved.put(newPath, CoreDatabaseServer.getNodeValue(path));
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesBelow(path).entrySet())
            moved.put(newPath + entry.getKey().substring(path.length()), entry.getValue());
        CoreDatabaseServer.putNodes(moved);
        CoreDatabaseServer.removeNode(path);
        session.audit("Moved " + path + " to", new CoreNode(session, newPath), false, false);
        path = newPath;
    }

    /**
     * Copies the node and every node below it to a new child of parent named refName; the copies
     * get new database ids.
     * @throws CJRuntimeException when the parent has a child of that name or the name is bad:
     *                             callers make the name unique first (makeUniqueRefName)
     */
    public CoreNode clone(CoreNode parent, String refName) {
        if (refName == null || refName.isEmpty() || refName.indexOf('/') >= 0 || refName.startsWith("~"))
            throw new CJRuntimeException("Bad reference name \"" + refName + "\" for a copy of " + path);
        String newPath = (parent.path.equals("/") ? "" : parent.path) + "/" + refName;
        if (CoreDatabaseServer.getNodeValue(newPath) != null)
            throw new CJRuntimeException("A node " + newPath + " exists already");
        Map<String, String> copy = new LinkedHashMap<String, String>();
        copy.put(newPath, getValueString());
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesBelow(path).entrySet()) {
            if (!entry.getKey().endsWith("/~dbid"))
                copy.put(newPath + entry.getKey().substring(path.length()), entry.getValue());
        }
        CoreDatabaseServer.putNodes(copy);
        session.audit("Added", new CoreNode(session, newPath), true, false);
        return parent.nodeAt(newPath);
    }

    /** Creates an empty child of that name and node type, or gives the one there is. */
    public CoreNode createChild(short nodeType, String name) throws CoreNotFoundException {
        CoreNode child = createNewChild(name);
        CoreDatabaseServer.putNode(child.path + "/" + NODE_TYPE_CHILD, String.valueOf(nodeType));
        return nodeAt(child.path);
    }

    /**
     * Removes the node and every node below it from the store.
     * @throws CoreNodeDeletedException when the node is gone already
     * @throws CoreDatabaseException when the core database is not available
     */
    public void delete() throws CoreDatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CoreDatabaseException("The core database is not available");
        if (path.equals("/") || !CoreDatabaseServer.removeNode(path))
            throw new CoreNodeDeletedException("No node " + path + " to delete");
        session.audit("Deleted", this, false, true);
    }

    /** A reference name based on name that no child of this node has yet: name, name1, name2, ... */
    public String makeUniqueRefName(String name) {
        String base = name == null || name.isEmpty() ? "node" : name;
        if (!hasChild(base))
            return base;
        for (int i = 1; ; i++) {
            if (!hasChild(base + i))
                return base + i;
        }
    }

    /**
     * The child of that name.
     * @throws CoreIntegrityException when there is none: the caller expects the store to have it
     */
    public CoreNode getExpectedChild(String name) {
        try {
            return getChild(name);
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException("Expected node " + (path.equals("/") ? "" : path) + "/" + name + " not found", e);
        }
    }

    /**
     * The first child (in getSortedChildren order) whose attribute has the value.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode getChildByAttribute(NodeAttribute attribute, String value) throws CoreNotFoundException {
        for (CoreNode child : getSortedChildren()) {
            if (value.equals(child.getAttribute(attribute, null)))
                return child;
        }
        throw new CoreNotFoundException("No child of " + path + " with " + attribute + " \"" + value + "\"");
    }

    /**
     * @param resolveReferences whether reference children stand for the nodes they name; the store
     *                          has no reference nodes, so the child is the same either way
     */
    public CoreNode getChildByAttribute(NodeAttribute attribute, String value, boolean resolveReferences) throws CoreNotFoundException {
        return getChildByAttribute(attribute, value);
    }

    /** The children of the node type, in the store's order. */
    public List<CoreNode> getChildrenByType(short nodeType) {
        return getChildrenByType(new short[]{nodeType});
    }

    /** The children of any of the node types, in the store's order. */
    public List<CoreNode> getChildrenByType(short[] nodeTypes) {
        List<CoreNode> children = new ArrayList<CoreNode>();
        for (CoreNode child : getChildren()) {
            for (short type : nodeTypes) {
                if (child.getNodeType() == type) {
                    children.add(child);
                    break;
                }
            }
        }
        return children;
    }

    /**
     * The first child of the node type.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode getChildByType(short nodeType) throws CoreNotFoundException {
        List<CoreNode> children = getChildrenByType(nodeType);
        if (children.isEmpty())
            throw new CoreNotFoundException("No child of type " + nodeType + " below " + path);
        return children.get(0);
    }

    public boolean hasChildrenOfType(short nodeType) {
        return !getChildrenByType(nodeType).isEmpty();
    }

    /** The node's SORT attribute: its place among its siblings; 0 when it has none. */
    public int getSort() {
        return getIntAttribute(SORT, 0);
    }

    /** The children ordered by their SORT attribute, then by their paths. */
    public List<CoreNode> getSortedChildren() {
        List<CoreNode> children = getChildren();
        children.sort(Comparator.comparingInt(CoreNode::getSort).thenComparing(CoreNode::getPath));
        return children;
    }

    /** The display names of the node and its ancestors below the trees, separated by " / ". */
    public String getDisplayPath() {
        return getDisplayPath(Integer.MAX_VALUE);
    }

    /**
     * The display names of the node and at most levels - 1 of its ancestors (not the root, nor the
     * tree nodes "/trees/..."), outermost first, separated by " / ".
     */
    public String getDisplayPath(int levels) {
        java.util.LinkedList<String> names = new java.util.LinkedList<String>();
        for (CoreNode node = this; node != null && names.size() < levels; node = node.getParent()) {
            if (node.path.equals("/") || node.path.equals("/trees") || node.getParent() != null && node.getParent().path.equals("/trees"))
                break;
            names.addFirst(node.getDisplayName());
        }
        return String.join(" / ", names);
    }

    /**
     * The path from the other node to this one: "a/b" below it, "../x" beside it, "" for itself.
     */
    public String getRelativePath(CoreNode from) {
        String[] mine = path.equals("/") ? new String[0] : path.substring(1).split("/");
        String[] theirs = from.path.equals("/") ? new String[0] : from.path.substring(1).split("/");
        int common = 0;
        while (common < mine.length && common < theirs.length && mine[common].equals(theirs[common]))
            common++;
        StringBuilder relative = new StringBuilder();
        for (int i = common; i < theirs.length; i++)
            relative.append(relative.length() == 0 ? "" : "/").append("..");
        for (int i = common; i < mine.length; i++)
            relative.append(relative.length() == 0 ? "" : "/").append(mine[i]);
        return relative.toString();
    }

    /**
     * The nodes from the ancestor down to this node, both included.
     * @throws CoreExpressionException when the ancestor is not this node or above it
     */
    public List<CoreNode> getAncestryToNode(CoreNode ancestor) throws CoreExpressionException {
        if (!isSameOrBelow(ancestor.path))
            throw new CoreExpressionException(ancestor.path + " is not above " + path);
        java.util.LinkedList<CoreNode> ancestry = new java.util.LinkedList<CoreNode>();
        for (CoreNode node = ofItsKind(this); node != null; node = node.getParent()) {
            ancestry.addFirst(node);
            if (node.path.equals(ancestor.path))
                break;
        }
        return ancestry;
    }

    /**
     * This node or the nearest node above it whose type is in the category.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findAncestorOfCategory(int category) throws CoreNotFoundException {
        for (CoreNode node = ofItsKind(this); node != null; node = node.getParent()) {
            if (node.isInCategory(category))
                return node;
        }
        throw new CoreNotFoundException("No node of category " + category + " at or above " + path);
    }

    /**
     * This node or the nearest node above it that is in any of the categories.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findAncestorOfCategories(int[] categories) throws CoreNotFoundException {
        for (CoreNode node = ofItsKind(this); node != null; node = node.getParent()) {
            for (int category : categories) {
                if (node.isInCategory(category))
                    return node;
            }
        }
        throw new CoreNotFoundException("No node of categories " + java.util.Arrays.toString(categories) + " at or above " + path);
    }

    /**
     * The driver the node lies in: the equipment directly below a hardware device that holds it
     * (or is it); for a hardware device, its own driver (see CoreHWDevice.getDriver).
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findMyDriver() throws CoreNotFoundException {
        if (ofItsKind(this) instanceof CoreHWDevice) {
            try {
                return ((CoreHWDevice) ofItsKind(this)).getDriver();
            } catch (CoreIntegrityException e) {
                throw new CoreNotFoundException(e.getMessage());
            }
        }
        for (CoreNode node = ofItsKind(this); node != null; node = node.getParent()) {
            if (node instanceof CoreEquipmentNode && node.getParent() instanceof CoreHWDevice)
                return node;
        }
        throw new CoreNotFoundException("No driver at or above " + path);
    }

    /**
     * The device that controls the node: the CONTROL_DEVICE of its equipment when set, else the
     * device it lies in.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findMyControlDevice() throws CoreNotFoundException {
        CoreNode equipment = null;
        for (CoreNode node = ofItsKind(this); node != null && equipment == null; node = node.getParent()) {
            if (node instanceof CoreEquipmentNode)
                equipment = node;
        }
        if (equipment != null && equipment.hasAttribute(CONTROL_DEVICE) && !equipment.getAttribute(CONTROL_DEVICE).trim().isEmpty())
            return equipment.getCoreNodeAttribute(CONTROL_DEVICE);
        return findMyDevice();
    }

    /**
     * The node as it lies in the tree of that type (see getTreeType): the node itself when it lies
     * there, else the node its TARGET names when that lies there; null when neither does.
     */
    public CoreNode findInTree(int treeType) {
        if (isInTree(treeType))
            return ofItsKind(this);
        if (hasAttribute(TARGET)) {
            try {
                CoreNode target = getCoreNodeAttribute(TARGET);
                if (target.isInTree(treeType))
                    return target;
            } catch (CoreNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /** Whether a discovery found the node: it has a LAST_SCAN attribute. */
    public boolean isDiscovered() {
        return hasAttribute(LAST_SCAN);
    }

    /** Whether the node's value is known: it has a value that is not empty. */
    public boolean isKnown() {
        String value = CoreDatabaseServer.getNodeValue(path);
        return value != null && !value.isEmpty();
    }

    /** Whether the value is one of a list of states shown by their texts (its data type is enumerated). */
    public boolean hasDisplayValueString() {
        return DataType.getDataType(getNodeType()) == DataType.ENUMERATED;
    }

    /**
     * Makes sure the node's value is the latest. The node store holds every value as it is set, so
     * there is nothing to read; a session that uses a trend data session asks it for the node's
     * value at its time instead (see com.callazo.green.core.field.TrendDataSession). A node that
     * names the BACnet property it is read from (its "~propid") holds a device's value: a session
     * that reads from the field (see CoreDataSession.readsFromField) reads it now (see
     * com.callazo.green.core.field.FieldDataSession.readFromField); in any other its value is not
     * fresh.
     * @param mode how fresh the value must be; the store's values always are
     * @return whether the value is fresh: false when a device's value was not (or could not be) read
     * @throws CoreNodeDeletedException when the node is gone
     * @throws CoreDatabaseException when the core database is not available
     */
    public boolean makeFresh(int mode) throws CoreDatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CoreDatabaseException("The core database is not available");
        if (!path.equals("/") && CoreDatabaseServer.getNodeValue(path) == null)
            throw new CoreNodeDeletedException("Node " + path + " was deleted");
        if (session != null && session.hasTrendDataSession())
            session.getTrendDataSession().request(this);
        if (!hasAttribute(PROP_ID))
            return true;
        if (session == null || !session.readsFromField())
            return false;
        try {
            session.getFieldDataSession().readFromField(this);
            return true;
        } catch (com.callazo.green.common.CJException e) {
            return false;
        }
    }

    /** The BACnet property a node of a device's value is read from ("~propid"). */
    private static final NodeAttribute PROP_ID = NodeAttribute.lookup("propid");

    /**
     * The node's value is no longer waiting to be sent to its device: a node marked as not yet
     * downloaded ("~downloaded" false) is marked as downloaded, so that a value read from the
     * device replaces it.
     */
    public void setValueDownloadComplete() {
        if (hasAttribute(DOWNLOADED) && !getIsDownloaded())
            setBooleanAttribute(DOWNLOADED, true);
    }

    /** How the node's value is reached, read from its ACCESS attribute (method "" when unset), in the device it lies in. */
    public AccessSpecifier getAccess() {
        String device = "";
        try {
            CoreNode d = findMyDevice();
            device = d instanceof CoreHWDevice ? ((CoreHWDevice) d).getDeviceId() : "";
        } catch (CoreNotFoundException e) {
            // the node lies in no device: its equipment is not attached
        }
        return new com.callazo.green.core.access.AccessSpecifierImpl(getAccessString(), device.isEmpty() ? "8:-1" : device);
    }

    /**
     * The nodes below the node (not the node itself) whose types are in the category, depth first;
     * below a node found the walk goes on.
     * @param resolveReferences whether references stand for the nodes they name (see getChildrenByCategory)
     */
    public static List<CoreNode> findDescendantsOfCategory(CoreNode node, int category, boolean resolveReferences) {
        List<CoreNode> found = new ArrayList<CoreNode>();
        for (CoreNode child : node.getChildren()) {
            CoreNode c = ofItsKind(child);
            if (c.isInCategory(category))
                found.add(c);
            found.addAll(findDescendantsOfCategory(c, category, resolveReferences));
        }
        return found;
    }

    /** How the node's value is reached, e.g. "par" for a parameter (its ACCESS attribute); null when unset. */
    public String getAccessString() {
        return getAttribute(ACCESS, null);
    }

    private static final NodeAttribute READ_ONLY = NodeAttribute.lookup("readonly");

    /** Whether the node's value may not be changed ("~readonly" is true). */
    public boolean getIsReadOnly() {
        return getBooleanAttribute(READ_ONLY);
    }

    /**
     * As makeFresh(mode), waiting at most that long for the value.
     * @param wait how long to wait, in milliseconds; the store's values need no waiting, and a
     *             device's value is read at once
     * @return whether the value is fresh (see makeFresh(int))
     */
    public boolean makeFresh(int mode, long wait) throws CoreDatabaseException {
        return makeFresh(mode);
    }

    private static final NodeAttribute INVISIBLE = NodeAttribute.lookup("invisible");
    private static final NodeAttribute DOWNLOADED = NodeAttribute.lookup("downloaded");
    private static final NodeAttribute UPLOADED = NodeAttribute.lookup("uploaded");
    private static final NodeAttribute MARKED_FOR_DELETE = NodeAttribute.lookup("markedfordelete");
    private static final NodeAttribute NEWLY_CREATED = NodeAttribute.lookup("newlycreated");
    private static final NodeAttribute REQUIRES_CHANGE_REASON = NodeAttribute.lookup("requireschangereason");

    /** Whether the node is hidden from the trees ("~invisible" is true). */
    public boolean getIsInvisible() {
        return getBooleanAttribute(INVISIBLE);
    }

    /** Whether the node's value was sent to its device ("~downloaded" is true). */
    public boolean getIsDownloaded() {
        return getBooleanAttribute(DOWNLOADED);
    }

    /** Whether the node's value was read from its device ("~uploaded" is true). */
    public boolean getIsUploaded() {
        return getBooleanAttribute(UPLOADED);
    }

    /** Whether the node is to be deleted with the next download ("~markedfordelete" is true). */
    public boolean getMarkedForDelete() {
        return getBooleanAttribute(MARKED_FOR_DELETE);
    }

    /** Whether the node was made since the last download ("~newlycreated" is true). */
    public boolean getNewlyCreated() {
        return getBooleanAttribute(NEWLY_CREATED);
    }

    /**
     * Whether a change of the node needs a reason for the audit log: "~requireschangereason" is true
     * at the node or a node above it.
     */
    public boolean getRequiresChangeReason() {
        for (CoreNode node = this; node != null; node = node.getParent()) {
            if (node.getBooleanAttribute(REQUIRES_CHANGE_REASON))
                return true;
        }
        return false;
    }

    /** Whether the session's operator may see the node: it holds the node's PRIV_VIEW privilege there, when it has one. */
    public boolean hasViewPriv() {
        int privilege = getIntAttribute(PRIV_VIEW, -1);
        return privilege < 0 || getSession().getOperator().hasLocationPriv(this, privilege);
    }

    /** Whether the session's operator may change the node: it holds the node's PRIV_EDIT privilege there, when it has one. */
    public boolean hasEditPriv() {
        int privilege = getIntAttribute(PRIV_EDIT, -1);
        return privilege < 0 || getSession().getOperator().hasLocationPriv(this, privilege);
    }

    /** Whether the session's operator may change the attribute: one PRIV_EDIT guards all of a node's attributes. */
    public boolean hasEditPriv(NodeAttribute attribute) {
        return hasEditPriv();
    }

    /** Whether the session's operator holds the privilege at the node. */
    public boolean hasFuncPriv(int privilege) {
        return getSession().getOperator().hasLocationPriv(this, privilege);
    }

    /** The nodes of the list that their sessions' operators may see (see hasViewPriv), in the list's order. */
    public static List accessibleNodes(List nodes) {
        List<CoreNode> accessible = new ArrayList<CoreNode>();
        for (Object node : nodes) {
            if (((CoreNode) node).hasViewPriv())
                accessible.add((CoreNode) node);
        }
        return accessible;
    }

    public boolean hasChildren() {
        return !getChildren().isEmpty();
    }

    public boolean hasChildrenOfCategory(int category) {
        return !getChildrenByCategory(category).isEmpty();
    }

    /** Whether a child's attribute has the value. */
    public boolean hasChildByAttribute(NodeAttribute attribute, String value) {
        try {
            getChildByAttribute(attribute, value);
            return true;
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    public boolean isRootNode() {
        return path.equals("/");
    }

    /** Whether the node lies in equipment (is equipment or below it). */
    public boolean isInEquipment() {
        for (CoreNode node = ofItsKind(this); node != null; node = node.getParent()) {
            if (node instanceof CoreEquipmentNode)
                return true;
        }
        return false;
    }

    /** Orders the nodes (the list given, in place) by the text of their attribute; the list. */
    @SuppressWarnings("unchecked")
    public static List sortByAttribute(List nodes, NodeAttribute attribute) {
        nodes.sort(Comparator.comparing((Object node) -> ((CoreNode) node).getAttribute(attribute, "")));
        return nodes;
    }

    /** The privilege the attribute (PRIV_EDIT or PRIV_VIEW) asks for; 0 when none. */
    public int getPrivilegeRequired(NodeAttribute privilegeAttribute) {
        return Math.max(0, getIntAttribute(privilegeAttribute, 0));
    }

    /**
     * The node's definition (its DEFINITION), or when it has none that of the equipment it lies in.
     * @throws CoreNotFoundException when there is no definition
     */
    public CoreNode findMyDefNode() throws CoreNotFoundException {
        if (hasAttribute(DEFINITION))
            return getCoreNodeAttribute(DEFINITION);
        for (CoreNode node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof CoreEquipmentNode)
                return node.getCoreNodeAttribute(DEFINITION);
        }
        throw new CoreNotFoundException("No definition for " + path);
    }

    /**
     * This node or the nearest microblock (category 64) above it.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findMyMicroblock() throws CoreNotFoundException {
        return findAncestorOfCategory(BACnetMicroblockAdapter.MICROBLOCK_CATEGORY);
    }

    /**
     * This node or the nearest network above it.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findMyNetwork() throws CoreNotFoundException {
        for (CoreNode node = ofItsKind(this); node != null; node = node.getParent()) {
            if (node instanceof CoreNetwork)
                return node;
        }
        throw new CoreNotFoundException("No network at or above " + path);
    }

    /**
     * The nearest site above the node.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNode findMySite() throws CoreNotFoundException {
        for (CoreNode node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof CoreSiteNode)
                return node;
        }
        throw new CoreNotFoundException("No site above " + path);
    }

    /**
     * Sets what the expression names (see evalToExpInfo): a node's value or an attribute.
     * @throws CJDataValueException when the value cannot be set (a bad reference name)
     */
    public void evalAndSet(String expression, String value) throws CoreExpressionException, CJDataValueException {
        ExpInfo info = evalToExpInfo(expression);
        if (info.attribute == null || info.attribute.equals(VALUE))
            info.node.setValueString(value);
        else
            info.node.setAttribute(info.attribute, value);
    }

    /** What the expression names, as text (see evalToExpInfo); null when unset. */
    public String evalAndWait(String expression) throws CoreExpressionException {
        ExpInfo info = evalToExpInfo(expression);
        return info.attribute == null ? info.node.getValueString() : info.node.getAttribute(info.attribute);
    }

    /**
     * What the expression names as it is shown: the display name of the node a TARGET or
     * DEFINITION names when asked for, else its text (see evalAndWait).
     * @param resolve whether an attribute that names a node is shown by that node's display name
     */
    public String evalToDisplayValueString(String expression, boolean resolve) throws CoreExpressionException {
        ExpInfo info = evalToExpInfo(expression);
        if (resolve && info.attribute != null && (info.attribute.equals(TARGET) || info.attribute.equals(DEFINITION))) {
            try {
                return info.node.getCoreNodeAttribute(info.attribute).getDisplayName();
            } catch (CoreNotFoundException e) {
                return info.node.getAttribute(info.attribute);
            }
        }
        return evalAndWait(expression);
    }

    private static final NodeAttribute FIELD_STATUS = NodeAttribute.lookup("fieldstatus");

    /**
     * The state of the node's device as the field last reported it ("~fieldstatus", a number).
     * @throws CoreNotFoundException when none was reported
     */
    public FieldStatus getFieldStatus() throws CoreNotFoundException {
        int status = getIntAttribute(FIELD_STATUS, -1);
        if (status < 0)
            throw new CoreNotFoundException("No field status of " + path);
        return FieldStatus.forValue(status);
    }

    /** Nodes are the same when they are at the same path, whatever session they were reached through. */
    @Override
    public boolean equals(Object o) {
        return o instanceof CoreNode && ((CoreNode) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
