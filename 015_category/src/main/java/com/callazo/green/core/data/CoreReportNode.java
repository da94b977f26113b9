package com.callazo.green.core.data;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A report: a node of type 35. Report definitions are below {@value #DEFINITIONS}, one per
 * report name; instances elsewhere name theirs in DEFINITION.
 * <p>
 * A definition is installed from a ".report" file: an XML properties document (see
 * java.util.Properties.loadFromXML) whose keys are node paths relative to the definition ("." for
 * the definition's own value) and whose values are the nodes' values.
 */
public class CoreReportNode extends CoreNode {
    /** The node type of reports. */
    static final short NODE_TYPE_REPORT = 35;
    /** Where report definitions are. */
    static final String DEFINITIONS = "/defs/reports";
    /** Where an uploaded report is unpacked before its definition is loaded. */
    public static final File REPORTS_DIR = new File(new File(CJProductDirectories.getBaseDir(), "temp"), "reports");

    private static final NodeAttribute TREND_GRAPH = NodeAttribute.lookup("trendgraph");

    CoreReportNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /** Where the files of installed reports are kept, one directory per report name. */
    public static File getInstallDir() {
        return new File(CJProductDirectories.getResourcesDir(), "reports");
    }

    /**
     * Installs the definition of a ".report" file as {@value #DEFINITIONS}/&lt;file name without
     * ".report"&gt;.
     * @throws CoreNodeAlreadyExistsException when a definition of that name exists
     * @throws CoreXmlParsingException         when the file is no XML properties document
     * @throws IOException                     when the file cannot be read
     */
    public static CoreNode loadDefinition(File file, CoreDataSession session) throws CoreNodeAlreadyExistsException, CoreXmlParsingException, IOException {
        String name = file.getName().endsWith(".report") ? file.getName().substring(0, file.getName().length() - ".report".length()) : file.getName();
        String path = DEFINITIONS + "/" + name;
        if (name.isEmpty() || name.contains("/") || name.startsWith("~"))
            throw new IOException("Bad report name \"" + name + "\"");
        if (CoreDatabaseServer.getNodeValue(path) != null)
            throw new CoreNodeAlreadyExistsException("Report " + name + " exists already");
        CoreDatabaseServer.putNodes(read(file, path));
        return session.getRoot().nodeAt(path);
    }

    /**
     * Replaces the definition's nodes below it by those of the ".report" file.
     * @throws CoreXmlParsingException when the file is no XML properties document
     * @throws IOException             when the file cannot be read
     */
    public void reloadDefinition(File file) throws CoreXmlParsingException, IOException {
        Map<String, String> nodes = read(file, getPath());
        for (String child : CoreDatabaseServer.getChildPaths(getPath())) {
            String name = child.substring(child.lastIndexOf('/') + 1);
            if (!name.equals("~dbid"))
                CoreDatabaseServer.removeNode(child);
        }
        CoreDatabaseServer.putNodes(nodes);
    }

    private static Map<String, String> read(File file, String path) throws CoreXmlParsingException, IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            props.loadFromXML(in);
        } catch (InvalidPropertiesFormatException e) {
            throw new CoreXmlParsingException("Report definition " + file + " cannot be parsed: " + e.getMessage(), e);
        }
        Map<String, String> nodes = new LinkedHashMap<String, String>();
        nodes.put(path, props.getProperty(".", ""));
        nodes.put(path + "/" + NODE_TYPE_CHILD, String.valueOf(NODE_TYPE_REPORT));
        for (String key : props.stringPropertyNames()) {
            if (key.equals(".") || key.startsWith("/") || key.equals("~dbid") || key.endsWith("/~dbid") || key.contains(".."))
                continue;
            nodes.put(path + "/" + key, props.getProperty(key));
        }
        return nodes;
    }

    /**
     * The definition of that name.
     * @throws CoreNotFoundException when there is none
     */
    public static CoreReportNode getDefinition(CoreDataSession session, String name) throws CoreNotFoundException {
        CoreNode node = name == null || name.contains("/") ? null : session.getRoot().nodeAt(DEFINITIONS + "/" + name);
        if (!(node instanceof CoreReportNode))
            throw new CoreNotFoundException("No report definition \"" + name + "\"");
        return (CoreReportNode) node;
    }

    /** The report definitions, in the store's order. */
    public static List<CoreNode> getAllDefinitions(CoreDataSession session) {
        List<CoreNode> definitions = new ArrayList<CoreNode>();
        if (CoreDatabaseServer.getNodeValue(DEFINITIONS) == null)
            return definitions;
        for (CoreNode child : session.getRoot().nodeAt(DEFINITIONS).getChildren()) {
            if (child instanceof CoreReportNode)
                definitions.add(child);
        }
        return definitions;
    }

    /**
     * Deletes the definition (with the user's operator in the audit log).
     * @throws CoreNodeDeletedException when it is gone already
     * @throws CoreDatabaseException when the core database is not available
     */
    public void deleteDefinition(com.callazo.green.core.ui.UserSession userSession) throws CoreDatabaseException {
        delete();
        AuditLog.logComment(userSession == null ? null : userSession.getOperator(), null, "Deleted report definition " + getReferenceName());
    }

    /**
     * The report's category: its child "category".
     * @throws CoreNotFoundException when it has none
     */
    public CoreNode getCategoryNode() throws CoreNotFoundException {
        return getChild("category");
    }

    /** Whether the report is a trend graph ("~trendgraph" is true). */
    public boolean isTrendGraph() {
        return getBooleanAttribute(TREND_GRAPH);
    }
}
