package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A trend log of a microblock definition: where its buffer size, notification threshold and the
 * two switches are kept among the microblock's properties. Which definitions carry trend logs is
 * the library's knowledge, so the library registers them as it loads its definitions.
 */
public class TrendObject {
    private static final Map<String, List<TrendObject>> TREND_OBJECTS = new HashMap<String, List<TrendObject>>();

    private final Path bufferSize;
    private final Path notificationThreshold;
    private final Path useNotificationThreshold;
    private final Path logEnabled;

    /**
     * @param trendLogPath the path of the trend log node, for example
     *                     {@code DIR[@reference-name='trend_log']}; its values are the "value"
     *                     attributes of its children buffer_size, notification_threshold,
     *                     use_notification_threshold and log_enable
     */
    private TrendObject(String trendLogPath) {
        bufferSize = new PathInstance(trendLogPath + "/UINT[@reference-name='buffer_size']", "value");
        notificationThreshold = new PathInstance(trendLogPath + "/UINT[@reference-name='notification_threshold']", "value");
        useNotificationThreshold = new PathInstance(trendLogPath + "/BOOL[@reference-name='use_notification_threshold']", "value");
        logEnabled = new PathInstance(trendLogPath + "/BOOL[@reference-name='log_enable']", "value");
    }

    /**
     * Registers a trend log of a definition (called by the library as it loads definitions).
     */
    public static synchronized void addTrendObject(String definitionName, String trendLogPath) {
        List<TrendObject> list = TREND_OBJECTS.get(definitionName);
        if (list == null) {
            list = new ArrayList<TrendObject>();
            TREND_OBJECTS.put(definitionName, list);
        }
        list.add(new TrendObject(trendLogPath));
    }

    public static synchronized boolean isTrendMicroblock(String definitionName) {
        return TREND_OBJECTS.containsKey(definitionName);
    }

    /**
     * @return the trend logs of the definition; empty for one that has none.
     */
    public static synchronized List<TrendObject> getTrendObjects(String definitionName) {
        List<TrendObject> list = TREND_OBJECTS.get(definitionName);
        return list == null ? Collections.<TrendObject>emptyList() : new ArrayList<TrendObject>(list);
    }

    public Path getBufferSize() {
        return bufferSize;
    }

    public Path getNotificationThreshold() {
        return notificationThreshold;
    }

    public Path getUseNotificationThreshold() {
        return useNotificationThreshold;
    }

    public Path getLogEnabled() {
        return logEnabled;
    }
}
