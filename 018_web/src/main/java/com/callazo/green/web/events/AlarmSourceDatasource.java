package com.callazo.green.web.events;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.Map;

/**
 * The alarm sources a page names by id.
 */
public class AlarmSourceDatasource {

    /**
     * @param id an alarm source's id (its node's dbid)
     * @return the path of the source the id names; null when it names none
     */
    public static String getSourceByID(String id) {
        String dbid = id.trim();
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild("~dbid").entrySet()) {
            if (entry.getValue().trim().equals(dbid))
                return entry.getKey();
        }
        return null;
    }
}
