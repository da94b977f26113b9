package com.callazo.green.web.cjx.data;

/**
 * The element and attribute names of a hierarchical dataset's XML, and the row actions a client
 * may send back (a row without an action is an update).
 */
public class HierarchicalDatasetDescriptor {

    /**
     * A name used in the dataset's XML; toString gives the name as written.
     */
    public static class Name {
        private final String name;

        Name(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A row action: added, deleted, or updated (also a row without an action).
     */
    public static final class ActionConstant extends Name {
        ActionConstant(String name) {
            super(name);
        }
    }

    // elements
    public static final Name DATASET_ELEMENT = new Name("HDS");
    public static final Name TABLE_ELEMENT = new Name("TABLE");
    public static final Name CLONE_ELEMENT = new Name("CLONE");
    public static final Name DATA_ELEMENT = new Name("DATA");
    public static final Name ROW_ELEMENT = new Name("ROW");
    public static final Name VALUE_ELEMENT = new Name("VALUE");

    // attributes
    public static final Name ID_ATTR = new Name("id");
    public static final Name CLONEID_ATTR = new Name("cloneid");
    public static final Name SELECTABLE_ATTR = new Name("selectable");
    public static final Name DELAYED_ATTR = new Name("delayed");
    public static final Name READONLY_ATTR = new Name("readonly");
    public static final Name SIBLING_ATTR = new Name("sibling");
    public static final Name RECURSE_ATTR = new Name("recurse");
    public static final Name CHANGED_ATTR = new Name("changed");
    public static final Name ACTION = new Name("action");

    // actions
    public static final ActionConstant ADD = new ActionConstant("added");
    public static final ActionConstant DELETE = new ActionConstant("deleted");
    public static final ActionConstant NONE = new ActionConstant("updated");
}
