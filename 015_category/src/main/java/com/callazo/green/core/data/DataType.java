package com.callazo.green.core.data;

/**
 * The data types of node values, by number: what kind of value a node of a type holds (see
 * NodeType.getDataType, read from the node type table's "datatype.&lt;type&gt;" lines). A node type
 * without one holds a character string.
 */
public class DataType {
    /** Numbers the web UI picks its controls by: 1 boolean, 3 to 6 numbers, 7 octet string, 8 character string, 9 enumerated, 10 date, 11 time, 12 BACnet object id. */
    public static final short CHARACTER_STRING = 8;
    public static final short ENUMERATED = 9;
    public static final short DATE = 10;
    public static final short TIME = 11;

    private DataType() {
    }

    /** The data type of the node type's values. */
    public static short getDataType(short nodeType) {
        return NodeType.getDataType(nodeType, CHARACTER_STRING);
    }

    /** The data type of the node's value. */
    public static short getDataType(CoreNode node) {
        return getDataType(node.getNodeType());
    }
}
