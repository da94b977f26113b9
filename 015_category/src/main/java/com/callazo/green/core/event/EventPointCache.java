package com.callazo.green.core.event;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The event points of the running core: the nodes that can raise events, those with an
 * "event_enable" child (the alarm settings of a point) or marked as an alarm source by a hidden
 * "~event_is_alarm_source" child that is true. The cache is built from the node store the first
 * time it is asked for, and again once the core was started on other data.
 */
public class EventPointCache {
    private static EventPointCache instance;

    private final File dataDir;
    private final List<String> eventPoints;

    private EventPointCache(File dataDir, List<String> eventPoints) {
        this.dataDir = dataDir;
        this.eventPoints = Collections.unmodifiableList(eventPoints);
    }

    /**
     * The cache of the running core's event points.
     * @throws com.callazo.green.common.CJRuntimeException when the core is not started
     */
    public static synchronized EventPointCache getInstance() {
        File dir = CoreDatabaseServer.getDataDir();
        if (instance == null || dir == null || !dir.equals(instance.dataDir)) {
            List<String> points = new ArrayList<String>();
            collect("/", points);
            instance = new EventPointCache(dir, points);
        }
        return instance;
    }

    private static void collect(String path, List<String> points) {
        List<String> children = CoreDatabaseServer.getChildPaths(path);
        String prefix = path.equals("/") ? "/" : path + "/";
        if (children.contains(prefix + "event_enable")
                || "true".equalsIgnoreCase(CoreDatabaseServer.getNodeValue(prefix + "~event_is_alarm_source")))
            points.add(path);
        for (String child : children)
            collect(child, points);
    }

    /** The paths of the event points, each before the points below it. */
    public List<String> getEventPoints() {
        return eventPoints;
    }
}
