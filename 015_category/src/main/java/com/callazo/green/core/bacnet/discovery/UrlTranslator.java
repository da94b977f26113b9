package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.List;
import java.util.Map;

/**
 * Rewrites the URLs of equipment (the URL attribute, hidden child "~url", of its nodes) that name
 * a BACnet object by its address into URLs that name the object's node in the database.
 * <ul>
 * <li>'bacnet:' format: "bacnet://&lt;device instance&gt;/&lt;object&gt;[/&lt;path below the object&gt;]",
 * the object as "type:instance" (the type as its number or short name, see RPUtility.parseObjectId),
 * e.g. "bacnet://1234/AV:3" or "bacnet://1234/2:3/present_value".</li>
 * <li>'exp:' format: "exp:" and the path of the node, e.g. "exp:/trees/network/net/dev/av3".</li>
 * </ul>
 * The referent is the node below the device (whose hidden child "~deviceid" is "8:instance") whose
 * hidden child "~objectid" is the object's "type:instance" (type as number), and below that the
 * node of the path given. A URL whose referent is not in the database stays as it is.
 */
public class UrlTranslator {
    static final String BACNET_PREFIX = "bacnet://";
    static final String EXP_PREFIX = "exp:";
    private static final String URL_CHILD = "~url";

    private UrlTranslator() {
    }

    /** Translates the 'bacnet:' URLs of the nodes of the equipment (the equipment's own included). */
    public static void fixupUrls(CoreEquipmentNode equipment) {
        String below = equipment.getPath() + "/";
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild(URL_CHILD).entrySet()) {
            if (!entry.getKey().equals(equipment.getPath()) && !entry.getKey().startsWith(below))
                continue;
            String translated = translate(entry.getValue());
            if (translated != null)
                CoreDatabaseServer.putNode(entry.getKey() + "/" + URL_CHILD, translated);
        }
    }

    /** Translates the URLs of every equipment the device runs, its driver included. */
    public static void fixupUrls(CoreHWDevice device) {
        for (CoreEquipmentNode equipment : device.getEquipment(true))
            fixupUrls(equipment);
    }

    /** Translates the URLs of the equipment of each device of the list (other nodes are passed over). */
    public static void fixupUrls(List devices) {
        for (Object device : devices) {
            if (device instanceof CoreHWDevice)
                fixupUrls((CoreHWDevice) device);
        }
    }

    /** The 'exp:' URL of a 'bacnet:' URL; null when it is no 'bacnet:' URL or its referent is not in the database. */
    static String translate(String url) {
        String u = url == null ? "" : url.trim();
        if (!u.regionMatches(true, 0, BACNET_PREFIX, 0, BACNET_PREFIX.length()))
            return null;
        String[] parts = u.substring(BACNET_PREFIX.length()).split("/", 3);
        if (parts.length < 2)
            return null;
        String objectId;
        try {
            int objid = RPUtility.parseObjectId(parts[1]);
            objectId = (objid >>> 22) + ":" + (objid & 0x3FFFFF);
            Integer.parseInt(parts[0].trim());
        } catch (CJException | NumberFormatException e) {
            return null;
        }
        String devicePath = null;
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild("~deviceid").entrySet()) {
            if (entry.getValue().trim().equals("8:" + parts[0].trim()))
                devicePath = entry.getKey();
        }
        if (devicePath == null)
            return null;
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild("~objectid").entrySet()) {
            if (!entry.getValue().trim().equals(objectId) || !entry.getKey().startsWith(devicePath + "/"))
                continue;
            String referent = parts.length > 2 && !parts[2].isEmpty() ? entry.getKey() + "/" + parts[2] : entry.getKey();
            return CoreDatabaseServer.getNodeValue(referent) == null ? null : EXP_PREFIX + referent;
        }
        return null;
    }
}
