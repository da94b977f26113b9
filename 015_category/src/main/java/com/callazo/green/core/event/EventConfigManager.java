package com.callazo.green.core.event;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The event settings at a location: the event points (see EventPointCache) at it or below it, the
 * category each raises its events in (the value of its child {@value #CATEGORY}, a reference name
 * among the event categories) and the sample texts of its alarm and of its return to normal (its
 * children {@value #ALARM_TEXT} and {@value #RETURN_TEXT}). A source is named by its path, its
 * dbid or its reference name.
 */
public class EventConfigManager {
    public static final String CATEGORY = "event_category";
    public static final String ALARM_TEXT = "alarm_text";
    public static final String RETURN_TEXT = "return_text";

    private final CoreNode location;

    EventConfigManager(CoreNode location) {
        this.location = location;
    }

    /** The sample text of the location's alarm; "" when it has none. */
    public String getAlarmText() {
        return value(location.getPath(), ALARM_TEXT);
    }

    /** The sample text of the location's return to normal; "" when it has none. */
    public String getReturnText() {
        return value(location.getPath(), RETURN_TEXT);
    }

    /**
     * The categories the sources (all at the location when none are named) raise their events in,
     * those among the types (all when none are named).
     */
    public Set<String> getEventTypes(Collection types, Collection sources) {
        Set<String> used = new LinkedHashSet<String>();
        for (String source : sources(sources)) {
            String category = value(source, CATEGORY);
            if (!category.isEmpty() && (types == null || types.isEmpty() || types.contains(category)))
                used.add(category);
        }
        return used;
    }

    /**
     * Sets the category of the sources (all at the location when none are named) to the one given,
     * where the user session's operator may change the source.
     * @return the paths of the sources the operator may not change (left as they are)
     * @throws CJException when the category is no event category
     */
    public Collection<String> setEventType(UserSession userSession, Collection sources, String category) throws CJException {
        if (category == null || !isCategory(category))
            throw new CJException("There is no event category " + category);
        List<String> refused = new ArrayList<String>();
        CoreDataSession session = CoreDataSession.open(userSession, 0);
        try {
            for (String source : sources(sources)) {
                CoreNode node = session.getNode(source);
                if (!node.hasEditPriv())
                    refused.add(source);
                else
                    CoreDatabaseServer.putNode(source + "/" + CATEGORY, category);
            }
        } finally {
            session.close();
        }
        return refused;
    }

    private boolean isCategory(String category) {
        try {
            return location.getSession().getNode("#eventcategories").hasChild(category);
        } catch (Exception e) {
            return false;
        }
    }

    /** The paths of the named sources at the location (or of all there). */
    private List<String> sources(Collection names) {
        String base = location.getPath();
        List<String> found = new ArrayList<String>();
        for (String path : EventPointCache.getInstance().getEventPoints()) {
            if (!(base.equals("/") || path.equals(base) || path.startsWith(base + "/")))
                continue;
            if (names == null || names.isEmpty() || names.contains(path)
                    || names.contains(path.substring(path.lastIndexOf('/') + 1))
                    || names.contains(String.valueOf(CoreDatabaseServer.getDbid(path))))
                found.add(path);
        }
        return found;
    }

    private static String value(String path, String child) {
        String value = CoreDatabaseServer.getNodeValue((path.equals("/") ? "" : path) + "/" + child);
        return value == null ? "" : value.trim();
    }
}
