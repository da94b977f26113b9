package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;

import java.util.List;
import java.util.Map;

/**
 * The common header (the status bar of the current equipment or device) of a browser session: the
 * collector of the location's header items, opened by the location's page (see open), polled with
 * the page's updates and told of the header's button presses. Leaving the location closes the
 * collector.
 */
public class CommonHeaderManager implements StatusUpdateManager {
    private static final CJTrace trace = new CJTrace(CommonHeaderManager.class);
    /** The key the session keeps its manager under. */
    static final String SESSION_KEY = "COMMON_HEADER_MANAGER";

    private final UserSession us;
    private volatile HeaderItemCollector collector;

    CommonHeaderManager(UserSession us) {
        this.us = us;
    }

    /**
     * Opens the common header of the location for the session (its manager made the first time):
     * the header of the equipment or device the location is at or under.
     * @param options the page's options ("buttonColor", "pagetype", "skipPM")
     * @throws CJException when the location is at or under no equipment or device
     */
    public static CommonHeaderManager open(UserSession us, CoreNode location, Map<String, String> options) throws CJException {
        CommonHeaderManager manager;
        synchronized (us) {
            manager = (CommonHeaderManager) us.get(SESSION_KEY);
            if (manager == null) {
                manager = new CommonHeaderManager(us);
                us.put(SESSION_KEY, manager);
            }
        }
        manager.openCollector(location, options);
        return manager;
    }

    synchronized void openCollector(CoreNode location, Map<String, String> options) throws CJException {
        closeCollector();
        HeaderItemCollector opened = new DiscoveryHeaderItemCollector(HeaderItemCollector.getEquipmentOrDevice(location), us);
        if (!opened.getIsValid()) {
            opened.close();
            throw new CJException("The common header of " + location.getPath() + " could not be opened");
        }
        opened.setOptions(options);
        collector = opened;
    }

    public boolean isCollectorValid() {
        HeaderItemCollector c = collector;
        return c != null && c.getIsValid();
    }

    /**
     * @return the header's items as a JSON array when they changed since the last call; null when
     *         not
     */
    public String getHeaderUpdates() {
        HeaderItemCollector c = collector;
        if (c == null || !c.process())
            return null;
        List<CommonHeaderInfo> items = c.getInfo();
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0)
                json.append(", ");
            json.append(items.get(i).toJSON());
        }
        return json.append("]").toString();
    }

    /**
     * The press of the header's button of the key (as the header's JSON names it).
     * @return the script the page runs for it (a popup of details); null for none
     * @throws CJException when the header has no collector or no button has the key
     */
    public String processButtonAction(String key) throws CJException {
        HeaderItemCollector c = collector;
        if (c == null)
            throw new CJException("The common header is closed");
        for (CommonHeaderButton.Type type : CommonHeaderButton.Type.values()) {
            if (type.getKey().equals(key)) {
                FollowUpAction action = c.processButtonAction(type);
                return action == null ? null : action.execute();
            }
        }
        throw new CJException("No common header button " + key);
    }

    public synchronized void closeCollector() {
        HeaderItemCollector c = collector;
        collector = null;
        if (c != null) {
            if (trace.verbose) trace.info("closing the common header's collector");
            c.close();
        }
    }
}
