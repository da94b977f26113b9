package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A node of the core's tree, known by its absolute path.
 */
public class CoreNode implements CoreNodeConstants {
    private final CoreDataSession session;
    private final String path;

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
        String value = CoreDatabaseServer.getNodeValue(path);
        return value == null ? "" : value;
    }

    /**
     * Evaluates a node expression from this node: "$geo" and "$net" name the geographic and
     * network tree roots, "/a/b" is absolute, "a/b" and ".." are relative.
     * @throws CoreExpressionException when the expression names no node
     */
    public CoreNode evalToNode(String expression) throws CoreExpressionException {
        String target;
        if (expression.equals("$geo"))
            target = "/trees/geographic";
        else if (expression.equals("$net"))
            target = "/trees/network";
        else if (expression.startsWith("/"))
            target = expression;
        else
            target = (path.equals("/") ? "" : path) + "/" + expression;
        String normalized = normalize(target);
        if (normalized == null || (!normalized.equals("/") && CoreDatabaseServer.getNodeValue(normalized) == null))
            throw new CoreExpressionException("No node for \"" + expression + "\" from " + path);
        return new CoreNode(session, normalized);
    }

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

    /** Whether the node's type has any of the category's bits (see NodeType). */
    public boolean isInCategory(int category) {
        return NodeType.isInCategory(getNodeType(), category);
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
                if (found == null || found.isInCategory(EQUIPMENT_CATEGORIES))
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
        if (plain.isInCategory(EQUIPMENT_CATEGORIES))
            return new CoreEquipmentNode(session, nodePath);
        if (plain.isInCategory(DEVICE_CATEGORY))
            return plain.hasChild(CoreBACnetHWDevice.DEVICE_ID_CHILD) ? new CoreBACnetHWDevice(session, nodePath) : new CoreHWDevice(session, nodePath);
        if (CoreOctetStringNode.DATA_TYPE.equals(CoreDatabaseServer.getNodeValue(nodePath + "/" + CoreOctetStringNode.DATA_TYPE_CHILD)))
            return new CoreOctetStringNode(session, nodePath);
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
    /** The names of the attributes by id (see CoreNodeConstants). */
    private static final String[] ATTRIBUTE_NAMES = {"value", "networknumber", "macaddress", "bbmdrouter"};

    /** Where an attribute is kept: VALUE is the node's own value, any other the hidden child "~" + its name. */
    private String attributePath(int attribute) {
        if (attribute == VALUE)
            return path;
        String name = attribute > 0 && attribute < ATTRIBUTE_NAMES.length ? ATTRIBUTE_NAMES[attribute] : "attr" + attribute;
        return (path.equals("/") ? "" : path) + "/~" + name;
    }

    /** The attribute as text; "" when it is unset. */
    public String getAttribute(int attribute) {
        return getAttribute(attribute, "");
    }

    /** The attribute as text; the default when it is unset. */
    public String getAttribute(int attribute, String defaultValue) {
        String value = CoreDatabaseServer.getNodeValue(attributePath(attribute));
        return value == null ? defaultValue : value;
    }

    /** The attribute as a number; -1 when it is unset or no number. */
    public int getIntAttribute(int attribute) {
        return getIntAttribute(attribute, -1);
    }

    /** Whether the attribute is "true" (or "1"); false when it is unset. */
    public boolean getBooleanAttribute(int attribute) {
        String value = getAttribute(attribute, "false").trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /** The attribute as a number; the default when it is unset or no number. */
    public int getIntAttribute(int attribute, int defaultValue) {
        String value = CoreDatabaseServer.getNodeValue(attributePath(attribute));
        try {
            return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setIntAttribute(int attribute, int value) {
        CoreDatabaseServer.putNode(attributePath(attribute), String.valueOf(value));
    }

    /** Kept as "true" or "false". */
    public void setBooleanAttribute(int attribute, boolean value) {
        CoreDatabaseServer.putNode(attributePath(attribute), String.valueOf(value));
    }

    public void setValueString(String value) {
        CoreDatabaseServer.putNode(path, value);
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

    /** Creates an empty child of that name, or gives the one there is. */
    public CoreNode createNewChild(String name) throws CoreNotFoundException {
        if (name.isEmpty() || name.indexOf('/') >= 0 || name.startsWith("~"))
            throw new CoreNotFoundException("Bad child name \"" + name + "\" for " + path);
        String childPath = (path.equals("/") ? "" : path) + "/" + name;
        if (CoreDatabaseServer.getNodeValue(childPath) == null)
            CoreDatabaseServer.putNode(childPath, "");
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

    /** The same node reached through another session. */
    public CoreNode copyToOtherSession(CoreDataSession other) throws CoreNotFoundException {
        CoreNode copy = new CoreNode(other, "/").nodeAt(path);
        if (copy == null)
            throw new CoreNotFoundException("No node " + path);
        return copy;
    }

    @Override
    public String toString() {
        return path;
    }
}
