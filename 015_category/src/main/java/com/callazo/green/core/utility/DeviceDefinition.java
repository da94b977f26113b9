package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.Map;

/**
 * The definition of a kind of device (a node below /defs): its model name, the pattern of the
 * driver file names that fit it (attribute "driverpattern") and whether a user defined it
 * (attribute "userdefined"). A model no definition names has an unknown definition.
 */
public class DeviceDefinition {
    static final NodeAttribute DRIVER_PATTERN = NodeAttribute.lookup("driverpattern");
    static final NodeAttribute USER_DEFINED = NodeAttribute.lookup("userdefined");
    static final String DEFINITIONS_ROOT = "/defs";

    private final String path;
    private final String driverPattern;
    private final boolean userDefined;

    private DeviceDefinition(String path, String driverPattern, boolean userDefined) {
        this.path = path;
        this.driverPattern = driverPattern;
        this.userDefined = userDefined;
    }

    private static String attribute(String nodePath, NodeAttribute attribute) {
        String value = CoreDatabaseServer.getNodeValue(nodePath + "/~" + attribute.getKey());
        return value == null ? "" : value.trim();
    }

    /**
     * The definition at the path.
     * @throws CoreNotFoundException when there is no node at the path
     */
    public static DeviceDefinition getDefinitionByPath(String path) throws CoreNotFoundException {
        if (path == null || !CoreDatabaseServer.isDatabaseAvailable() || CoreDatabaseServer.getNodeValue(path) == null)
            throw new CoreNotFoundException("No device definition at " + path);
        return new DeviceDefinition(path, attribute(path, DRIVER_PATTERN), "true".equals(attribute(path, USER_DEFINED)));
    }

    /** The definition below /defs whose model name is the model; an unknown definition when none is. */
    public static DeviceDefinition getDefinitionForModelName(String model) {
        if (model != null && !model.isEmpty() && CoreDatabaseServer.isDatabaseAvailable()) {
            String suffix = "/~" + CoreNodeConstants.MODEL_NAME.getKey();
            for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesBelow(DEFINITIONS_ROOT).entrySet()) {
                if (entry.getKey().endsWith(suffix) && model.equals(entry.getValue().trim())) {
                    String definition = entry.getKey().substring(0, entry.getKey().length() - suffix.length());
                    return new DeviceDefinition(definition, attribute(definition, DRIVER_PATTERN), "true".equals(attribute(definition, USER_DEFINED)));
                }
            }
        }
        return new DeviceDefinition(null, "", false);
    }

    public boolean isKnown() {
        return path != null;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    /** The pattern of the driver file names that fit; "" when the definition names none. */
    public String getDriverPattern() {
        return driverPattern;
    }

    /** The definition's node. @throws CoreNotFoundException for an unknown definition, or one no longer in the database */
    public CoreNode getNode(CoreDataSession session) throws CoreNotFoundException {
        if (path == null)
            throw new CoreNotFoundException("An unknown device definition has no node");
        try {
            return session.getExpectedNode(path);
        } catch (CoreIntegrityException e) {
            throw new CoreNotFoundException("No device definition at " + path);
        }
    }
}
