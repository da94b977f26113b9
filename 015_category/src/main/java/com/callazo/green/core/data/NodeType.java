package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The core's node types. Each type has a number (a short), a name and a set of categories; a
 * category is a bit (or bits) of an int, so a type's categories are the OR of theirs. The table is
 * read from nodetypes.properties in the installation's resources directory:
 * <pre>
 * category.&lt;name&gt;=&lt;bit mask&gt;
 * type.&lt;number&gt;=&lt;name&gt;[,&lt;category name&gt;...]
 * datatype.&lt;number&gt;=&lt;data type number (see DataType)&gt;
 * </pre>
 * The file is read again when it changes; without it the table of the same name beside this class,
 * the core's own node types, is used.
 */
public class NodeType {
    public static final String TABLE_FILE_NAME = "nodetypes.properties";

    private static Table table;

    private NodeType() {
    }

    /** A node type name or number that is not in the table. */
    public static class NodeTypeException extends CJException {
        public NodeTypeException(String message) {
            super(message);
        }
    }

    /** A category name or number that is not in the table. */
    public static class CategoryTypeException extends CJException {
        public CategoryTypeException(String message) {
            super(message);
        }
    }

    /**
     * @param name a node type's name, or its number
     */
    public static short toNodeType(String name) throws NodeTypeException {
        Table t = getTable();
        Short type = t.typesByName.get(name);
        if (type != null)
            return type;
        try {
            short number = Short.parseShort(name);
            if (t.names.containsKey(number))
                return number;
        } catch (NumberFormatException ignored) {
        }
        throw new NodeTypeException("Unknown node type \"" + name + "\"");
    }

    /**
     * @param name a category's name, or its mask as a number
     */
    public static int toCategory(String name) throws CategoryTypeException {
        Integer category = getTable().categoriesByName.get(name);
        if (category != null)
            return category;
        try {
            int mask = Integer.parseInt(name);
            if (mask != 0)
                return mask;
        } catch (NumberFormatException ignored) {
        }
        throw new CategoryTypeException("Unknown category \"" + name + "\"");
    }

    /** The type's name; the number as text for a type not in the table. */
    public static String toString(short nodeType) {
        String name = getTable().names.get(nodeType);
        return name != null ? name : String.valueOf(nodeType);
    }

    /** Whether the node type has every bit of the category mask. */
    public static boolean isInCategory(int nodeType, int category) {
        if (nodeType < Short.MIN_VALUE || nodeType > Short.MAX_VALUE)
            return false;
        Integer categories = getTable().categories.get((short) nodeType);
        return categories != null && (categories & category) == category;
    }

    /** Whether the node type has any bit of the mask (categories OR-ed together). */
    public static boolean isInAnyCategory(int nodeType, int mask) {
        if (nodeType < Short.MIN_VALUE || nodeType > Short.MAX_VALUE)
            return false;
        Integer categories = getTable().categories.get((short) nodeType);
        return categories != null && (categories & mask) != 0;
    }

    /** The node types in the category, ascending. */
    public static short[] getNodeTypes(int category) {
        Table t = getTable();
        short[] result = new short[t.categories.size()];
        int count = 0;
        for (Map.Entry<Short, Integer> entry : t.categories.entrySet()) {
            if ((entry.getValue() & category) == category)
                result[count++] = entry.getKey();
        }
        return Arrays.copyOf(result, count);
    }

    /**
     * The data type of the node type's values (see DataType), from the table's line
     * "datatype.&lt;type number&gt;=&lt;data type number&gt;"; the default without one.
     */
    public static short getDataType(short nodeType, short defaultType) {
        Short dataType = getTable().dataTypes.get(nodeType);
        return dataType != null ? dataType : defaultType;
    }

    private static synchronized Table getTable() {
        File file = new File(CJProductDirectories.getResourcesDir(), TABLE_FILE_NAME);
        long stamp = file.isFile() ? file.lastModified() : -1;
        long length = file.isFile() ? file.length() : -1;
        if (table == null || !table.file.equals(file) || table.stamp != stamp || table.length != length)
            table = Table.read(file, stamp, length);
        return table;
    }

    private static class Table {
        final File file;
        final long stamp;
        final long length;
        final Map<String, Integer> categoriesByName = new HashMap<String, Integer>();
        final Map<String, Short> typesByName = new HashMap<String, Short>();
        final Map<Short, String> names = new TreeMap<Short, String>();
        final Map<Short, Integer> categories = new TreeMap<Short, Integer>();
        final Map<Short, Short> dataTypes = new HashMap<Short, Short>();

        private Table(File file, long stamp, long length) {
            this.file = file;
            this.stamp = stamp;
            this.length = length;
        }

        static Table read(File file, long stamp, long length) {
            Table t = new Table(file, stamp, length);
            Properties props = new Properties();
            try (InputStream in = stamp == -1 ? NodeType.class.getResourceAsStream(TABLE_FILE_NAME) : Files.newInputStream(file.toPath())) {
                props.load(in);
            } catch (IOException e) {
                throw new CJRuntimeException("Cannot read node types " + file, e);
            }
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("category."))
                    t.categoriesByName.put(key.substring("category.".length()), parseInt(file, key, props.getProperty(key)));
            }
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("datatype."))
                    t.dataTypes.put((short) parseInt(file, key, key.substring("datatype.".length())), (short) parseInt(file, key, props.getProperty(key)));
            }
            for (String key : props.stringPropertyNames()) {
                if (!key.startsWith("type."))
                    continue;
                short type = (short) parseInt(file, key, key.substring("type.".length()));
                String[] parts = props.getProperty(key).split(",");
                int mask = 0;
                for (int i = 1; i < parts.length; i++) {
                    Integer category = t.categoriesByName.get(parts[i].trim());
                    if (category == null)
                        throw new CJRuntimeException("Unknown category \"" + parts[i].trim() + "\" at " + key + " in " + file);
                    mask |= category;
                }
                String name = parts[0].trim();
                t.names.put(type, name);
                t.typesByName.put(name, type);
                t.categories.put(type, mask);
            }
            return t;
        }

        private static int parseInt(File file, String key, String value) {
            try {
                return Integer.decode(value.trim());
            } catch (NumberFormatException e) {
                throw new CJRuntimeException("Not a number at " + key + " in " + file + ": " + value);
            }
        }
    }
}
