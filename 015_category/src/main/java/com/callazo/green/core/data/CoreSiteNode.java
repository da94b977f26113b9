package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.Map;

/**
 * A site of the network tree: a node of the site type (105) or with a SITE_NUMBER. Its NAT_ADDRESS,
 * when set, is the address its devices are reached at through network address translation.
 */
public class CoreSiteNode extends CoreNode {
    static final short NODE_TYPE_SITE = 105;
    static final String SITE_NUMBER_CHILD = "~" + SITE_NUMBER.getKey();

    CoreSiteNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /** Whether the site's devices lie behind network address translation: it has a NAT_ADDRESS. */
    public boolean isNatEnabled() {
        return !getAttribute(NAT_ADDRESS, "").trim().isEmpty();
    }

    /** The id of the site's time zone (the value of its "timezone" child, e.g. "America/New_York"); null when it has none. */
    public String getTimeZone() {
        String tz = CoreDatabaseServer.getNodeValue(getPath() + "/timezone");
        return tz == null || tz.trim().isEmpty() ? null : tz.trim();
    }

    /**
     * Sets the id of the site's time zone (its "timezone" child, made when missing).
     * @param syncDevices whether the site's devices are to take the zone at once; the node store
     *                    keeps the zone only, and nothing asks for more
     */
    public void setTimeZone(String tzId, boolean syncDevices) {
        CoreDatabaseServer.putNode(getPath() + "/timezone", tzId == null ? "" : tzId);
    }

    /** Whether devices are reached through the site's NAT address (see isNatEnabled). */
    public boolean areDevicesBehindNat() {
        return isNatEnabled();
    }

    /** Whether no site has the number. */
    public static boolean isUniqueSiteNumber(CoreDataSession session, int siteNumber) {
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild(SITE_NUMBER_CHILD).entrySet()) {
            if (entry.getValue().trim().equals(String.valueOf(siteNumber)))
                return false;
        }
        return true;
    }
}
